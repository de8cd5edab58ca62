/*
 * Machine information screen built on the common base activity. It hosts one machine info
 * fragment, created from the application's current machine and the reverse-side flag. It handles
 * two scan results. Request 66 looks up a library machine by the scanned tag and loads its UUID
 * into the fragment. Request 63 assigns the scanned QR code to the current machine unless a
 * library machine already has it, and logs a Firebase Analytics event with a preference flag.
 */
package com.soltador.softfoot;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.softfoot.fragment.MachineInfoFragment;
import com.soltador.softfoot.helper.FirebaseAnalyticsHelper;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;

import java.util.ArrayList;
import java.util.List;

public class MachineInfoActivity extends CommonMachineInfoActivity
{
    /**
     * Obtained in onCreate and used only when a QR code is assigned for request 63.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The launched activity receives isOnReverseSide as the "reverse_side" extra.
     */
    public static void startActivityForResult(AppCompatActivity parent, Machine machine, View sharedElementView, int requestCode, boolean isOnReverseSide)
    {
        Intent machineInfoActivityIntent = new Intent(parent, MachineInfoActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("reverse_side", isOnReverseSide);
        machineInfoActivityIntent.putExtras(extras);
        // The options bundle with the "select_device" shared-element transition is passed only
        // when the SDK is below LOLLIPOP; otherwise the activity starts without options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            parent.startActivityForResult(
                    machineInfoActivityIntent, requestCode,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            parent, sharedElementView, "select_device").toBundle()
            );
        }
        else
        {
            parent.startActivityForResult(machineInfoActivityIntent, requestCode);
        }
    }

    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment fragment)
    {} // No action needed.

    @Override
    public void onEditTargetValues()
    {} // No action needed.

    @Override
    public void onEditThermalGrowthCompensation()
    {} // No action needed.

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A fragment is created only while the field is still null, from the application's current
        // machine and isOnReverseSide().
        if (mMachineInfoFragment == null)
        {
            // No fragment yet, create one.
            mMachineInfoFragment = MachineInfoFragment.newInstance(((TksaApplication)getApplication()).getMachine(), isOnReverseSide());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mMachineInfoFragment, "MachineInfoFragment")
                    .commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 66) //Machine from library
        {
            if (resultCode == RESULT_OK)
            {
                Barcode barcode = (Barcode) data.getParcelableExtra("EXTRA_BARCODE_KEY");
                ContentResolver resolver = this.getContentResolver();
                // Looks up library machines whose tagUUID equals the scanned raw value.
                Cursor cursor = resolver.query(MachinesProvider.MACHINES_URI,
                        MachineLibraryContract.ALL_COLUMNS, "tagUUID = ?",
                        new String[] { barcode.rawValue }, null);

                // Only the first matching row is used: its machine UUID is passed to the fragment
                // through loadArguments. With no match, a dialog reports that no machine was
                // found.
                if (cursor.moveToFirst())
                {
                    SoftFootMachine tmpMachine = new SoftFootMachine(cursor);

                    Bundle args = new Bundle();
                    args.putString("ARG_MACHINE_UUID", tmpMachine.getMachineUuid());
                    mMachineInfoFragment.loadArguments(args);
                }
                else
                {
                    new SkfAlertDialog
                        .Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.MachineLibraryNoMachineFoundKey))
                        .setPositiveButton(getString(R.string.OkKey), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                }
                // Closed after either branch, so the cursor is released whether or not a machine
                // matched.
                cursor.close();
            }
        }
        else if (requestCode == 63) //Select Qr code to machine
        {
            if (resultCode == RESULT_OK)
            {
               Barcode barcode = (Barcode) data.getParcelableExtra("EXTRA_BARCODE_KEY");

                // An empty or null scan returns before any query, so no cursor is opened.
                if(TextUtils.isEmpty(barcode.rawValue)) return;

                ContentResolver resolver = this.getContentResolver();
                Cursor cursor = resolver.query(MachinesProvider.MACHINES_URI,
                        MachineLibraryContract.ALL_COLUMNS, "tagUUID = ?",
                        new String[] { barcode.rawValue }, null);

                // Because the query filters on equality with the scanned value, this list is
                // non-empty only when some library machine already uses that code.
                List<String> qrCodes = new ArrayList<>();

                if (cursor.moveToFirst())
                {
                    do {
                        qrCodes.add(cursor.getString(cursor.getColumnIndex("tagUUID")));
                    }
                    while (cursor.moveToNext());
                }

                // For example, a scan of "ABC" when a library machine is tagged "ABC" gives
                // ["ABC"], so the dialog is shown and nothing is assigned.
                if(qrCodes.contains(barcode.rawValue)){
                    new SkfAlertDialog
                            .Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.MachineQRCodeAlreadyUsedKey))
                            .setPositiveButton(getString(R.string.OkKey), null)
                            .create()
                            .show();

                }else{
                    qrCodes.add(barcode.rawValue);
                    ((TksaApplication)getApplication()).getMachine().setRawTag(barcode.rawValue);
                    mMachineInfoFragment.setQrCode(barcode.rawValue);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                    // The event carries the flag's value before the update, as text: the first
                    // assignment logs "false" and sets the flag, and later ones log "true".
                    boolean ElevenQRCodesInLibrary = prefs.getBoolean("ElevenQRCodesInLibraryKey", false);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalyticsHelper.QR_CODES_COUNT, "" + ElevenQRCodesInLibrary);
                    mFirebaseAnalytics.logEvent("machine_information", bundle);

                    if (ElevenQRCodesInLibrary == false){
                        prefs.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
                    }
                }

                cursor.close();
           }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void deleteQrCodeFor(String equipment)
    {
        // Clears the QR code shown in the fragment by setting it to null.
        mMachineInfoFragment.setQrCode(null);
    }
}
