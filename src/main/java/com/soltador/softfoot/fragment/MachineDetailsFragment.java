/*
 * Shows one library machine for editing and writes each changed field straight back to that
 * machine's row in the machines content provider. onStart attaches a listener to the distances
 * card and shows the placeholder. It then starts a loader over all machines for the machine id
 * card's list and, when the arguments carry ARG_MACHINE_UUID, a second loader for that one
 * machine. When that machine's row arrives its values fill the cards and the form replaces the
 * placeholder. Each edit callback builds ContentValues holding only the changed columns and passes
 * them to updateMachine, which targets the row named by getMachineUuid.
 */
package com.soltador.softfoot.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.GlobalValues;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;

public class MachineDetailsFragment extends CommonMachineDetailsFragment<SoftFootMachine> implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String TAG = MachineDetailsFragment.class.getSimpleName();

    private static final int COUPLING_A = 0;

    /**
     * Ids that route loader callbacks to the single-machine query or the full machine list.
     */
    private static final int MACHINE_UUID_LOADER = 10002;
    private static final int MACHINE_LIST_LOADER = 10003;

    public static MachineDetailsFragment newInstance(Bundle arguments)
    {
        MachineDetailsFragment fragment = new MachineDetailsFragment();

        // A null bundle is replaced by an empty one so getArguments is never null; loadArguments
        // then starts no single-machine loader.
        if(arguments == null)
            arguments = new Bundle();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void addCards()
    {
        // VerticalAdjustmentCard is not among the added cards, though loadMachine still calls its
        // update.
        addCardFragments(MachineIdCard.newInstance(), DistancesCard.newInstance(false), PhotoCard.newInstance());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        DistancesCard distancesCard = getCard(DistancesCard.class);

        // The listener is attached only if the card is found.
        if (distancesCard != null)
        {
            distancesCard.setListener(new DistancesCard.OnDistancesCardChangedListener()
            {
                @Override
                public void onNewDistanceStoC(double stc)
                {
                    ContentValues values = new ContentValues();
                    // The distance from S to C is stored as given.
                    values.put("lengthSUToC", stc);
                    updateMachine(values);
                }

                @Override
                public void onNewDistanceCtoM(double ctm)
                {
                    ContentValues values = new ContentValues();
                    DistancesCard distancesCard = getCard(DistancesCard.class);
                    values.put("lengthCToMU", ctm);
                    // Changing C to M also rewrites the combined length: with C to M 200 and M to
                    // F1 150, lengthCToMF1 becomes 350.
                    values.put("lengthCToMF1", ctm + distancesCard.getDistanceMtoF1());
                    updateMachine(values);
                }

                @Override
                public void onNewDistanceMtoF1(double mtf1)
                {
                    ContentValues values = new ContentValues();
                    DistancesCard distancesCard = getCard(DistancesCard.class);
                    // Only the sum lengthCToMF1 is written for this change; M to F1 itself gets no
                    // column here.
                    values.put("lengthCToMF1", distancesCard.getDistanceCtoM() + mtf1);
                    updateMachine(values);
                }

                @Override
                public void onNewDistanceF1toF2(double f1tf2)
                {
                    ContentValues values = new ContentValues();
                    // The F1 to F2 distance is stored as given.
                    values.put("lengthMF1ToMF2", f1tf2);
                    updateMachine(values);
                }

                @Override
                public void onCardClicked(DistancesCard card)
                {

                }

                @Override
                public void focusChanged(boolean hasFocus)
                {

                }
            });
        }

        // The placeholder stays until the machine row arrives in onLoadFinished.
        toggleActiveViewContent(ContentType.PLACEHOLDER);
        // The list loader needs no arguments; it queries every machine.
        runQueryLoader(MACHINE_LIST_LOADER, null);
        Bundle arguments = getArguments();
        loadArguments(arguments);
    }

    private void updateMachine(ContentValues values)
    {
        // Every edit goes to the row whose UUID getMachineUuid returns; no selection is used.
        getActivity().getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, getMachineUuid()), values, null, null);
    }

    @Override
    public void loadArguments(Bundle arguments)
    {
        // Without ARG_MACHINE_UUID no machine is loaded and the placeholder remains.
        if (arguments != null && arguments.containsKey("ARG_MACHINE_UUID"))
        {
            runQueryLoader(MACHINE_UUID_LOADER, arguments);
        }
    }

    @Override
    public void loadMachine(SoftFootMachine machine)
    {
        updateMachineIdCard(machine);
        updateDistancesCard(machine);
        updatePhotoCard(machine);
        updateVerticalAdjustmentCard(machine);
    }

    @Override
    protected void onMachineIdChanged(String newMachineID)
    {
        ContentValues values = new ContentValues();
        values.put("machineid", newMachineID);
        // Records the new id in global static fields, where code outside this fragment can read
        // it.
        GlobalValues.isMachineIDChanged=true;
        GlobalValues.newMachineID=newMachineID;
        updateMachine(values);
    }

    @Override
    protected void onGapDiameterChanged(double gapDiameter)
    {
        ContentValues values = new ContentValues();
        // The gap diameter is written to the usesGap column.
        values.put("usesGap", gapDiameter);
        updateMachine(values);
    }

    @Override
    protected void onDeletePhoto()
    {
        ContentValues values = new ContentValues();
        // Deleting the photo clears both the full image and its thumbnail.
        values.putNull("photodata");
        values.putNull("thumbnail");
        updateMachine(values);
    }

    @Override
    protected void onRequestEditTolerance(String qualityName)
    {

    }

    @Override
    protected void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod)
    {

    }

    @Override
    public void onDestroy()
    {
        // Destroys whichever of the two loaders still exists.
        super.onDestroy();
        // Ensure the loaders are destroyed (just in case they weren't already)
        if (getLoaderManager().getLoader(MACHINE_UUID_LOADER) != null)
        {
            getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
        }
        if (getLoaderManager().getLoader(MACHINE_LIST_LOADER) != null)
        {
            getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);
        }
    }

    @Override
    protected void runQueryLoader(int loaderId, Bundle arguments)
    {
        Loader loader = getLoaderManager().getLoader(loaderId);
        // A missing or reset loader is created with initLoader; an existing one is restarted so it
        // drops its old data and queries again with the new arguments.
        if (loader == null || loader.isReset())
        {
            getLoaderManager().initLoader(loaderId, arguments, this);
        }
        else
        {
            // Restart rather than init to reload data
            getLoaderManager().restartLoader(loaderId, arguments, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args)
    {
        switch (i)
        {
            case MACHINE_UUID_LOADER:
                // The arguments must carry ARG_MACHINE_UUID; loadArguments starts this loader only
                // when they do.
                return new CursorLoader(getActivity(),
                        Uri.withAppendedPath(MachinesProvider.MACHINES_URI, args.getString("ARG_MACHINE_UUID")),
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null);
            case MACHINE_LIST_LOADER:
                // No selection or sort order, so all machines are returned in the provider's
                // default order.
                return new CursorLoader(getActivity(),
                        MachinesProvider.MACHINES_URI,
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        switch (loader.getId())
        {
            case MACHINE_UUID_LOADER:
                // An empty cursor, such as for a UUID with no row, falls back to the placeholder.
                if (cursor.moveToFirst())
                {
                    loadMachine(new SoftFootMachine(cursor));
                    toggleActiveViewContent(ContentType.FORM);
                }
                else
                {
                    toggleActiveViewContent(ContentType.PLACEHOLDER);
                }
                break;
            case MACHINE_LIST_LOADER:
                MachineIdCard machineIdCard = getCard(MachineIdCard.class);
                if (machineIdCard != null)
                    machineIdCard.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId())
        {
            case MACHINE_UUID_LOADER:
                break;
            case MACHINE_LIST_LOADER:
                MachineIdCard machineIdCard = getCard(MachineIdCard.class);
                if (machineIdCard != null)
                    machineIdCard.swapCursor(null);
                break;
        }
    }
}
