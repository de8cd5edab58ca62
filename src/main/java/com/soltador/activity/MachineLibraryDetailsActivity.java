/*
 * Shows the details of a single machine from the library and writes the user's edits straight to
 * the machines content provider, keyed by the machine UUID that the details fragment currently on
 * screen reports. Tolerance edits, chosen pictures, QR tag codes and the read flag of reports are
 * each stored with a ContentResolver update. Starting a measurement loads the machine row through
 * a CursorLoader. The finished load hands a SoftFootMachine back to the caller as the activity
 * result and closes the activity. The list, intent and report-detail hooks of the base class are
 * answered with null or left empty.
 */
package com.soltador.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.activity.CommonMachineLibraryDetailsActivity;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.softfoot.fragment.MachineDetailsFragment;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class MachineLibraryDetailsActivity extends CommonMachineLibraryDetailsActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id shared by startMeasurementFor, which starts the loader, and the loader callbacks,
     * which act only on this id.
     */
    private static final int MACHINE_UUID_LOADER = 30001;

    private static final String TAG = MachineLibraryDetailsActivity.class.getSimpleName();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 837 is ignored here
        if (requestCode != 837) {
            if (requestCode == 838) {
                // Only a successful 838 result is stored; a cancelled one changes nothing.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();

                    CommonMachineDetailsFragment machineDetailsFragment = (CommonMachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);

                    if (machineDetailsFragment != null) {
                        // The row to update is whichever machine the details fragment currently
                        // shows; if no fragment is found or its UUID is empty, the result is
                        // discarded.
                        String machineUuid = machineDetailsFragment.getMachineUuid();

                        if (!TextUtils.isEmpty(machineUuid)) {
                            // The extras "index", "ang_err" and "offset_err" map one-to-one onto
                            // the toleranceIndex, toleranceAngle and toleranceOffset columns.
                            int toleranceIndex = bundle.getInt("index");
                            double toleranceAngle = bundle.getDouble("ang_err");
                            double toleranceOffset = bundle.getDouble("offset_err");

                            ContentValues values = new ContentValues();
                            values.put("toleranceIndex", toleranceIndex);
                            values.put("toleranceAngle", toleranceAngle);
                            values.put("toleranceOffset", toleranceOffset);
                            getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), values, null, null);
                        }
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void selectedPicture(String machineUUID, ContentValues imagePathValues) {
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUUID), imagePathValues, null, null);
    }

    @Override
    protected void requestEditTolerance(Bundle bundle) {
        CommonMachineDetailsFragment machineDetailsFragment = (CommonMachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);

        String machineUuid = machineDetailsFragment.getMachineUuid();

        String speed = bundle.getString("speed");
        double toleranceAngle = bundle.getDouble("ang_err");
        double toleranceOffset = bundle.getDouble("offset_err");
        int couplingId = bundle.getInt("coupling");

        // Stays -1 when no tolerance level's rpm equals the requested speed, and -1 is then what
        // gets stored.
        int toleranceIndex = -1;

        // Linear search for the level whose rpm string equals speed; for example, if it matches
        // the third enum constant, toleranceIndex becomes 2 and the loop stops.
        for (int i = 0; i < EditTolerancesFragment.ToleranceLevels.values().length; i++) {
            if (EditTolerancesFragment.ToleranceLevels.values()[i].rpm.equals(speed)) {
                toleranceIndex = i;
                break;
            }
        }

        ContentValues values = new ContentValues();
        values.put("toleranceIndex", toleranceIndex);
        values.put("toleranceAngle", toleranceAngle);
        values.put("toleranceOffset", toleranceOffset);
        values.put("couplingID", couplingId);
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), values, null, null);
    }

    @Override
    protected void requestAddBarCode(Barcode barCode) {
        if (TextUtils.isEmpty(barCode.rawValue)) {
            return;
        }

        // Collects every tag code already assigned to any machine, so a scanned code can be
        // checked for uniqueness across the whole library.
        Cursor cursor = getContentResolver().query(MachinesProvider.MACHINES_URI,
                new String[]{"tagUUID"},
                "tagUUID IS NOT NULL", null, null);

        List<String> tagUuids = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                tagUuids.add(cursor.getString(cursor.getColumnIndex("tagUUID")));
            } while (cursor.moveToNext());
        }

        // A code not yet used by any machine is written to the current machine's tagUUID column; a
        // duplicate instead raises the alert below and nothing is stored.
        if (tagUuids.size() == 0 || !tagUuids.contains(barCode.rawValue)) {
            tagUuids.add(barCode.rawValue);

            CommonMachineDetailsFragment machineDetailsFragment = getMachineDetailsFragment(null);

            String machineUuid = machineDetailsFragment.getMachineUuid();
            ContentValues values = new ContentValues();
            values.put("tagUUID", barCode.rawValue);
            getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), values, null, null);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MachineLibraryDetailsActivity.this);
            // Sets a boolean preference once, after a code has been stored; later stores leave it
            // as it is.
            if (!sharedPreferences.getBoolean("ElevenQRCodesInLibraryKey", false)) {
                sharedPreferences.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
            }
        } else if (tagUuids.contains(barCode.rawValue)) {
            String message = getString(com.soltador.common.R.string.MachineQRCodeAlreadyUsedKey);

            new SkfAlertDialog.Builder(this, com.soltador.softfoot.R.style.AppCompatAlertDialogStyle)
                    .setTitle(message)
                    .setPositiveButton(getString(com.soltador.common.R.string.OkKey), null)
                    .create()
                    .show();
        }
        // The cursor is closed only after both branches, because tagUuids was built from it first;
        // an empty raw value returns early, before any query.
        cursor.close();
    }

    @Override
    protected void requestFindBarCode(Barcode barCode) {
        Log.d(TAG, "requestFindBarCode(" + barCode.rawValue + ")");
    }

    @Override
    protected void deleteQrCodeFor(String machineUuid) {
        ContentValues values = new ContentValues();
        values.putNull("tagUUID");

        // The row is addressed by the UUID in the URI path and also by the machineUuid selection;
        // clearing tagUUID frees that code for use by another machine.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), values,
                "machineUuid = ?",
                new String[]{machineUuid});
    }

    @Override
    protected CommonMachineDetailsFragment getMachineDetailsFragment(Bundle arguments) {
        // Reuses the details fragment already registered under the shared tag and reloads it with
        // the new arguments. Otherwise it builds a fresh one, which this method only returns and
        // does not add to the fragment manager.
        MachineDetailsFragment machineDetailsFragment = (MachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);
        if (machineDetailsFragment == null) {
            machineDetailsFragment = MachineDetailsFragment.newInstance(arguments);
        } else {
            machineDetailsFragment.loadArguments(arguments);
        }

        return machineDetailsFragment;
    }

    @Override
    protected void startMeasurementFor(String machineUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_MACHINE_UUID", machineUuid);

        // restartLoader is used when a live loader already exists, because initLoader would hand
        // back that loader with its old UUID argument instead of querying the new machine.
        Loader<Cursor> cursorLoader = getLoaderManager().getLoader(MACHINE_UUID_LOADER);
        if (cursorLoader != null && !cursorLoader.isReset()) {
            getLoaderManager().restartLoader(MACHINE_UUID_LOADER, bundle, this);
        } else {
            getLoaderManager().initLoader(MACHINE_UUID_LOADER, bundle, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;

        if (id == MACHINE_UUID_LOADER) {
            // Queries every contract column for the one machine whose UUID is appended to the
            // machines URI; any other id gets a null loader.
            cursorLoader = new CursorLoader(this, Uri.withAppendedPath(MachinesProvider.MACHINES_URI,
                    args.getString("ARG_MACHINE_UUID")), MachineLibraryContract.ALL_COLUMNS,
                    null, null, null);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == MACHINE_UUID_LOADER) {
            // If the cursor is empty, nothing is returned and the activity stays open.
            if (cursor.moveToFirst()) {
                SoftFootMachine softFootMachine = new SoftFootMachine(cursor);

                Intent intent = new Intent();
                intent.putExtra("EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT", softFootMachine);
                // The first row, wrapped in a SoftFootMachine, becomes the RESULT_OK payload for
                // whoever started this activity for a result.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to release
    }

    @Override
    public void onEditTargetValues() {
    }

    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment fragment) {
    }

    /**
     * This activity shows one machine only, so it supplies no report list, machine list, detail
     * intents or report details fragment, and returns null for each.
     */
    @Override
    protected CommonReportListFragment getReportListFragment(Bundle arguments) {
        return null;
    }

    @Override
    protected CommonMachineListFragment getMachineListFragment(Bundle arguments) {
        return null;
    }

    @Override
    protected Intent getMachineDetailIntent(Context context) {
        return null;
    }

    @Override
    protected Intent getReportDetailIntent(Context context) {
        return null;
    }

    @Override
    protected CommonReportFragment getReportDetailsFragment(Bundle arguments) {
        return null;
    }

    @Override
    public void onSelectedMachine(String machineUUID) {
        Log.d(TAG, "onSelectedMachine(" + machineUUID + ")");
    }

    @Override
    public void onReportSelected(boolean zeroState, long reportId) {
        // A real report (not the zero state) is marked read before the base class handles the
        // selection.
        if (!zeroState) {
            markReportAsRead(reportId);
        }
        super.onReportSelected(zeroState, reportId);
    }

    private void markReportAsRead(long reportId) {
        ContentValues values = new ContentValues();
        // Clearing unread on the report's row, addressed by its id, is the only change made here.
        values.put("unread", 0);
        getContentResolver().update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }
}
