/*
 * Specializes the shared machine library screen: it supplies the list, details and report
 * fragments and writes user edits back through the machines and reports content providers. On
 * large screens, selecting a machine exposes a start action that runs a loader for that machine's
 * row; when the row arrives it is wrapped in a SoftFootMachine and handed to passMachineAndFinish.
 * Scanned barcodes either become the shown machine's tag, rejected if any machine already holds
 * it, or are looked up to select the machine carrying that tag. Tolerance edits arrive either as
 * an activity result or through requestEditTolerance, and both update the machine row keyed by its
 * UUID.
 */
package com.soltador.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.activity.CommonMachineLibraryActivity;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.softfoot.R;
import com.soltador.softfoot.fragment.MachineDetailsFragment;
import com.soltador.softfoot.fragment.MachineListFragment;
import com.soltador.softfoot.fragment.ReportFragment;
import com.soltador.softfoot.fragment.ReportListFragment;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *     Implementation of the Machine Library.
 * </p>
 */
public class MachineLibraryActivity extends CommonMachineLibraryActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * <p>
     *     Log tag.
     * </p>
     */
    private static final String TAG = MachineLibraryActivity.class.getSimpleName();

    /**
     * <p>
     *     Id of the loader that loads the selected machine before starting a new alignment.
     * </p>
     */
    private static final int MACHINE_UUID_LOADER = 30001;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroys the start-alignment loader only if one was created; getLoader returns null when
        // the start action was never clicked.
        if(getLoaderManager().getLoader(MACHINE_UUID_LOADER) != null){
            getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle arguments;
        ContentValues values;

        // Results for request 837 are ignored; only 838 carries tolerance values to persist.
        if(requestCode == 837){
            //no action needed
        }
        else if(requestCode == 838){
            if(resultCode == Activity.RESULT_OK){
                arguments = data.getExtras();
                // The target row is whichever machine the details fragment currently shows.
                String uuid = getMachineDetailsFragment(null).getMachineUuid();
                int tolerancesIndex = arguments.getInt("index");
                double angleError = arguments.getDouble("ang_err");
                double offsetError = arguments.getDouble("offset_err");

                values = new ContentValues();
                values.put("toleranceIndex", tolerancesIndex);
                values.put("toleranceAngle", angleError);
                values.put("toleranceOffset", offsetError);

                // Writes only the three tolerance columns to the row addressed by the UUID
                // appended to MACHINES_URI.
                getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid), values, null, null);
            }
        }
        // The superclass still sees every result, including 837 and 838 and the report editor's
        // 17267.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * <p>
     *     Called when a machine is selected. This may be null if there's no machine selected. When the
     *     device has a big screen, this allows to enable/disable the "Start Align"
     *     button, which is displayed in the machine library list/details view.
     * </p>
     *
     * @param machineUUID machine UUID.
     */
    @Override
    public void onSelectedMachine(String machineUUID) {

        Log.d(TAG, "onSelectedMachine(" + machineUUID + ")");
        // Built once and used twice: captured by the click listener for the loader and passed to
        // changeContentTo.
        final Bundle args = new Bundle();
        args.putString("ARG_MACHINE_UUID", machineUUID);

        // With no selection or on a small screen the right action is cleared, so the start button
        // disappears.
        if(machineUUID != null && ! isSmallScreen){
            setRightAction(getString(R.string.StartNewAlignmentKey), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Loader<Cursor> loader = getLoaderManager().getLoader(MACHINE_UUID_LOADER);

                    // The first click creates the loader; later clicks restart it so it re-queries
                    // with this selection's arguments instead of delivering an earlier result.
                    if (loader == null || loader.isReset()) {
                        getLoaderManager().initLoader(MACHINE_UUID_LOADER, args, MachineLibraryActivity.this);
                    }
                    else {
                        getLoaderManager().restartLoader(MACHINE_UUID_LOADER, args, MachineLibraryActivity.this);
                    }
                }
            });
        }
        else{
            setRightAction(null, null);
        }

        /* toggle selected item. */
        getMachineListFragment(null).toggleSelected(machineUUID);

        /* machine detail activity. */
        changeContentTo(Types.MACHINE, true, true, args);
    }

    @Override
    protected void selectedPicture(String tempUUID, ContentValues cv) {

        // Stores the picture columns given in cv on the row of machine tempUUID.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, tempUUID), cv, null, null);
    }

    @Override
    protected void requestEditTolerance(Bundle arguments) {

        int index = 0;
        final String machineUUID = getMachineDetailsFragment(null).getMachineUuid();
        final String toleranceLevel = arguments.getString("speed");
        final double angleError = arguments.getDouble("ang_err");
        final double offsetError = arguments.getDouble("offset_err");
        final int couplingDistance = arguments.getInt("coupling");

        // Linear search: index counts the levels before the one whose rpm equals the "speed"
        // argument, so a match on the third level leaves index at 2.
        for(EditTolerancesFragment.ToleranceLevels tl : EditTolerancesFragment.ToleranceLevels.values()){

            if(tl.rpm.equals(toleranceLevel)){

                break;
            }
            index++;
        }

        // If nothing matched, the loop ran out with index equal to the number of levels, which is
        // stored as -1; with 4 levels and no match, 4 becomes -1. A null speed also ends here,
        // because equals(null) is false.
        index = index == EditTolerancesFragment.ToleranceLevels.values().length ? -1 : index;

        ContentValues cv = new ContentValues();
        cv.put("toleranceIndex", index);
        cv.put("toleranceAngle", angleError);
        cv.put("toleranceOffset", offsetError);
        // The coupling distance is stored in the couplingID column.
        cv.put("couplingID", couplingDistance);

        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUUID), cv, null, null);
    }

    @Override
    protected void requestAddBarCode(Barcode barcode){
        Cursor cursor;
        List<String> alreadyUsedCodes;
        ContentValues cv;
        String machineUUID;
        SharedPreferences settings;
        SkfAlertDialog dialog;

        // TextUtils.isEmpty is true for both null and "", so such scans change nothing.
        if(TextUtils.isEmpty(barcode.rawValue)){

            return;
        }

        // Collects every tag currently assigned to any machine, to enforce one machine per tag.
        cursor = getContentResolver().query(
            MachinesProvider.MACHINES_URI,
            new String[]{
                "tagUUID"
            },
            "tagUUID IS NOT NULL",
            null,
            null
        );

        alreadyUsedCodes = new ArrayList<>();

        if (cursor.moveToFirst()) {

            do {

                alreadyUsedCodes.add(cursor.getString(cursor.getColumnIndex("tagUUID")));
            }
            while (cursor.moveToNext());
        }

        // A code is written only when no machine already holds it; a rescan of the shown machine's
        // own tag also counts as used.
        if(alreadyUsedCodes.size() == 0 || ! alreadyUsedCodes.contains(barcode.rawValue)){

            alreadyUsedCodes.add(barcode.rawValue);
            machineUUID = getMachineDetailsFragment(null).getMachineUuid();

            cv = new ContentValues();
            cv.put("tagUUID", barcode.rawValue);

            // Assigns the tag to the machine currently shown in the details fragment.
            getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUUID), cv, null, null);

            //keeps a shared preference remembering that a machine QR code was added to the library
            settings = PreferenceManager.getDefaultSharedPreferences(this);

            // Set once and never cleared here, so it records that at least one code was ever
            // added.
            if (! settings.getBoolean("ElevenQRCodesInLibraryKey", false)) {
                settings.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
            }
        }
        else if(alreadyUsedCodes.contains(barcode.rawValue)){

            // Duplicate codes write nothing and only show this notice.
            dialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(com.soltador.common.R.string.MachineQRCodeAlreadyUsedKey))
                .setPositiveButton(getString(com.soltador.common.R.string.OkKey), null)
                .create();

            dialog.show();
        }

        // Closed after either branch, once the list is built.
        cursor.close();
    }

    @Override
    protected void deleteQrCodeFor(String machineUUID){
        ContentValues values = new ContentValues();
        // A SQL NULL tag drops the machine from the "tagUUID IS NOT NULL" query above, so the code
        // becomes free for another machine.
        values.putNull("tagUUID");

        // Both the URI and the where clause name the same machine UUID.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUUID), values,
            "machineUuid = ?",
            new String[]{machineUUID}
        );
    }

    @Override
    protected void requestFindBarCode(Barcode barcode) {
        Log.d(TAG, "requestFindBarCode(" + barcode.rawValue + ")");

        Cursor cursor;
        SoftFootMachine machine;
        SkfAlertDialog dialog;

        // Exact match on the scanned tag across all machine columns.
        cursor = getContentResolver().query(MachinesProvider.MACHINES_URI, MachineLibraryContract.ALL_COLUMNS,
            "tagUUID = ?",
            new String[]{ barcode.rawValue }, null
        );

        // Only the first matching row is used; requestAddBarCode refuses to give one code to two
        // machines.
        if(cursor.moveToFirst()){
            machine = new SoftFootMachine(cursor);

            // Goes through onSelectedMachine so a scan behaves exactly like tapping the machine in
            // the list.
            onSelectedMachine(machine.getMachineUuid());
        }
        else{
            dialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(com.soltador.common.R.string.MachineLibraryNoMachineFoundKey))
                .setPositiveButton(getString(com.soltador.common.R.string.OkKey), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

            dialog.show();
        }

        cursor.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader ret = null;

        // Other ids get null, so only MACHINE_UUID_LOADER may be started with this activity as
        // callbacks.
        if(id == MACHINE_UUID_LOADER){
            // The UUID comes from the ARG_MACHINE_UUID argument built in onSelectedMachine.
            ret = new CursorLoader(this,
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, args.getString("ARG_MACHINE_UUID")),
                MachineLibraryContract.ALL_COLUMNS,
                null, null, null
            );
        }
        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if(loader.getId() == MACHINE_UUID_LOADER){
            // An empty cursor, such as when the machine was deleted meanwhile, does nothing and
            // the screen stays open.
            if(data.moveToFirst()){

                passMachineAndFinish(new SoftFootMachine(data));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No cursor from the loader is kept, so there is nothing to release on reset.
        int id = loader.getId();
    }

    @Override
    protected CommonMachineListFragment getMachineListFragment(Bundle args) {
        CommonMachineListFragment fragment;

        /* Find the machine list. */
	    fragment = (MachineListFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineListFragment.TAG);

        // An existing list fragment is reused as found and args are not applied to it; only a new
        // one receives them.
        if (fragment == null) {

            fragment = MachineListFragment.newInstance(args);
        }

        return fragment;
    }

    @Override
    protected CommonReportListFragment getReportListFragment(Bundle args) {
        CommonReportListFragment fragment;

        /* Try to find the report list fragment. */
        fragment = (ReportListFragment) getSupportFragmentManager().findFragmentByTag(CommonReportListFragment.TAG);

        // An existing report list is reloaded only when args are given, so a null call just
        // fetches it.
        if ( fragment == null) {

            fragment = ReportListFragment.newInstance(args);
        }
        else if(args != null){

            fragment.loadArguments(args);
        }

        return fragment;
    }

    @Override
    protected CommonMachineDetailsFragment getMachineDetailsFragment(Bundle args) {

        /* find the machine library details fragment. */
        MachineDetailsFragment fragment = (MachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);

        // Unlike the lists, an existing details fragment gets loadArguments even when args is
        // null, as in the getMachineDetailsFragment(null) calls above.
        if (fragment == null) {

            fragment = MachineDetailsFragment.newInstance(args);
        }
        else{

            fragment.loadArguments(args);
        }

        return fragment;
    }

    @Override
    protected CommonReportFragment getReportDetailsFragment(Bundle args){
        ReportFragment fragment = (ReportFragment) getSupportFragmentManager().findFragmentByTag(
            CommonReportFragment.TAG);

        // Creating a new fragment reads ARG_REPORT_ID, so args must be non-null whenever no report
        // fragment is attached yet.
        if(fragment == null){

            fragment = ReportFragment.newInstance(args.getLong("ARG_REPORT_ID"));
        }
        else{

            fragment.loadArguments(args);
        }

        return fragment;
    }

    @Override
    protected Intent getMachineDetailIntent(Bundle args) {
        final Intent intent = new Intent(this, MachineLibraryDetailsActivity.class);
        return intent;
    }

    @Override
    protected Intent getReportDetailIntent(Bundle args){

        final Intent intent = new Intent(this, ReportActivity.class);
        // Copies ARG_REPORT_ID into EXTRA_REPORT_ID, the same extra key EditReportActivity uses.
        intent.putExtra("EXTRA_REPORT_ID", args.getLong("ARG_REPORT_ID"));

        return intent;
    }

    /**
     * <p>
     *      Start editing the report.
     * </p>
     *
     * @param isSigned the report has been signed or not.
     */
    @Override
    public void onEditReport(boolean isSigned) {
        // Called with null arguments, so it expects a report fragment to already be attached.
        final CommonReportFragment reportFragment = getReportDetailsFragment(null);

        if (isSigned) {

            // A signed report needs confirmation: the positive button first clears the signature,
            // then re-enters this method as unsigned to open the editor. Dismissing the dialog
            // leaves the report signed.
            SkfAlertDialog dialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.ReportEditingSignedReportKey))
                .setMessage(getString(R.string.ReportEditingSignedReportMsgKey))
                .setPositiveButton(getString(R.string.ReportEditReportKey), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeSignature(reportFragment.getReport().getId());
                        onEditReport(false);
                    }
                })
                .create();

            dialog.show();
        } else {
            // Request code 17267 is not matched in onActivityResult here, so its result reaches
            // only the superclass.
            EditReportActivity.startActivityForResult(this, 17267, reportFragment.getReport().getId());
        }
    }

    @Override
    public void onReportSelected(boolean isSigned, long reportID) {

        // Only unsigned reports are marked read on selection; signed ones keep their unread flag.
        if(! isSigned) {
            markReportAsRead(reportID);
        }
        super.onReportSelected(isSigned, reportID);
    }

    /**
     * <p>
     *      Marks a report as a read report.
     * </p>
     *
     * @param reportID report id.
     */
    private void markReportAsRead(long reportID){
        ContentValues cv = new ContentValues();
        // Clears the unread flag on the single report addressed by appending its ID to
        // REPORTS_URI.
        cv.put("unread", 0);

        getContentResolver().update(
            ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportID),
            cv,
            null,
            null
        );
    }

    /**
     * <p>
     *      Removes a signature from a report
     * </p>
     *
     * @param reportID the report id.
     */
    @Override
    protected void removeSignature(long reportID){
        ContentValues cv = new ContentValues();
        // Nulling both signature columns makes the report unsigned, and ignore_notifications is
        // set to true in the same update.
        cv.put("ignore_notifications", true);
        cv.putNull("signaturedate");
        cv.putNull("signaturedata");

        getContentResolver().update(
            ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportID),
            cv,
            null,
            null
        );
    }

    /**
     * No reaction to fragment option menus is needed here.
     */
    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment fragment) {

    }

    /**
     * Editing target values triggers nothing in this activity.
     */
    @Override
    public void onEditTargetValues() {

    }
}
