/*
 * Loads one stored soft foot report for editing and writes the edits back through the reports and
 * machines content providers. runQueryLoader records the report id and starts two cursor loaders:
 * one reads the report together with its measurement and photo rows, the other reads the library
 * machine whose UUID is stored on the report row. Each finished load calls getAllDataFromDB, which
 * compares the report's machine id with the library machine's id and shows or hides a checkbox on
 * the data card. A correct result needs both loads done, since the report comes from one loader
 * and the machine fields from the other. updateReport applies the report and photo changes as one
 * batch, copies the photo onto the machine row, and logs the number of signed reports to Firebase
 * Analytics.
 */
package com.soltador.softfoot.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.view.cards.ReportDataCard;
import com.soltador.objects.ReportPicture;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.softfoot.R;
import com.soltador.softfoot.helper.FirebaseAnalyticsHelper;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.contract.SoftFootDetailsContract;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;

import java.util.ArrayList;
import java.util.List;


/**
 * fragment displayed to edit existing report
 */
public class EditReportFragment extends CommonEditReportFragment<SoftFootReport> implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids that tell the two queries apart in onCreateLoader and onLoadFinished.
     */
    private static final int REPORT_LOADER = 3423;
    private final int MACHINE_ID_LOADER = 3422;
    FirebaseAnalytics mFirebaseAnalytics;
    private SoftFootReport mReport;
    /**
     * Machine id and UUID read from the machines table by MACHINE_ID_LOADER; they stay null until
     * that loader delivers a row.
     */
    private String machineIDFromMachines = null;
    private String mMachineUUIDFromMachines = null;
    /**
     * Set in runQueryLoader; the MACHINE_ID_LOADER query and getAllDataFromDB read it, so it must
     * be set before those run.
     */
    private long mReportID;

    public static EditReportFragment newInstance(long reportId) {

        EditReportFragment f = new EditReportFragment();

        Bundle args = new Bundle();
        // Stored under the same key that runQueryLoader and onCreateLoader read back.
        args.putLong("ARG_REPORT_ID", reportId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onDestroy() {
        // Destroys whichever of the two loaders still exists; onLoadFinished may already have
        // destroyed them.
        super.onDestroy();
        // Ensure the loaders are destroyed (just in case they weren't already)
        if (getLoaderManager().getLoader(REPORT_LOADER) != null) {
            getLoaderManager().destroyLoader(REPORT_LOADER);
        }
        if (getLoaderManager().getLoader(MACHINE_ID_LOADER) != null) {
            getLoaderManager().destroyLoader(MACHINE_ID_LOADER);
        }
    }

    @Override
    protected void runQueryLoader(int loaderId, Bundle arguments) {
        // getLong returns 0 when the key is absent, so the queries would then look for report id
        // 0.
        mReportID = arguments.getLong("ARG_REPORT_ID");

        // Only the loader with the passed id is checked, yet both loaders are started or restarted
        // together.
        if (getLoaderManager().getLoader(loaderId) == null)
        {
            getLoaderManager().initLoader(REPORT_LOADER, arguments, this);
            getLoaderManager().initLoader(MACHINE_ID_LOADER,arguments,this);
        }
        else
        {
            // Restart the existing loaders
            getLoaderManager().restartLoader(REPORT_LOADER, arguments, this);
            getLoaderManager().restartLoader(MACHINE_ID_LOADER,arguments,this);
        }
    }


    /**
     * Builds one batch for the report row and its photo rows, but updates the machine row with a
     * separate direct call before the batch is applied.
     */
    @Override
    protected void updateReport(long reportId, ContentValues reportValues, List<ReportPicture> photosToInsert, List<ReportPicture> photosToDelete) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // First batch operation: overwrite the report row with every value the caller collected.
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId))
                .withValues(reportValues)
                .build());
        // String.valueOf turns an absent value into the text "null", which is then written to the
        // machine row.
        String Img_Path = String.valueOf(reportValues.get("photodata"));
        Log.d(TAG, "Image path " + Img_Path);
        // Thumbnail bytes are decoded to a Bitmap and re-encoded through ImageHelper before being
        // copied.
        Bitmap b = ImageHelper.getImage(reportValues.getAsByteArray("thumbnail"));
        ContentValues values = new ContentValues();
        values.put("photodata", Img_Path);
        values.put("thumbnail", ImageHelper.getBytes(b));

        // Looks up the report's machineUuid; the loop keeps the value of the last row, and mUUID
        // stays null when no row matches.
        Cursor cursorToGetMachineUUID = getActivity().getContentResolver().query(ReportsProvider.REPORTS_URI, CommonMeasurementDetailsContract.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(reportId)}, null);
        String mUUID = null;
        if (cursorToGetMachineUUID.moveToFirst()) {
            do {
                mUUID = cursorToGetMachineUUID.getString(cursorToGetMachineUUID.getColumnIndex("machineUuid"));

            } while (cursorToGetMachineUUID.moveToNext());

        }
        cursorToGetMachineUUID.close();

        // Runs immediately, outside the batch, so the machine row changes even if applyBatch later
        // fails.
        getActivity().getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, mUUID), values, null, null);


        Log.d(TAG, "ToBeInserted " + photosToInsert.size());
        // Each new photo is inserted with reportId added to its own values, linking it to this
        // report.
        for (int i = 0; i < photosToInsert.size(); i++) {

            ops.add(ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
                    .withValues(photosToInsert.get(i).getValues())
                    .withValue("reportId", reportId)
                    .build());
        }
        Log.d(TAG, "ToBeDeleted " + photosToDelete.size());
        for (int i = 0; i < photosToDelete.size(); i++) {

            // The ongoing measurement drops the photo too when it is this report.
            if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null
                    && ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getId() == reportId) {
                ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(photosToDelete.get(i).getPhotoIndex(), null);
            }

            // Deletes the photo row by its own id, not by report id.
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.PHOTOS_URI, photosToDelete.get(i).getId()))
                    .build());
        }
        // Failures are only printed; the caller gets no signal and the report update may not have
        // been applied.
        try {
            getActivity().getContentResolver().applyBatch(ReportsProvider.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Counts every report with a signature, not only this one.
        Cursor signedReportsCursor = getActivity().getContentResolver().query(ReportsProvider.REPORTS_URI, CommonMeasurementDetailsContract.ALL_COLUMNS, "signaturedata NOTNULL", null, null);

        Bundle bundle = new Bundle();
        // The count is logged as text under the helper's key.
        bundle.putString(FirebaseAnalyticsHelper.SIGNED_REPORT_COUNT, "" + signedReportsCursor.getCount());
        signedReportsCursor.close();
        mFirebaseAnalytics.logEvent("report_information", bundle);
    }


    // Loader Callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the cursor loader for the requested id; any other id returns null.
        Log.d(TAG, "@onCreateLoader " + id);
        switch (id) {
            case REPORT_LOADER:
                // Without the ARG_REPORT_ID key no loader is returned here and control falls
                // through into the machine case.
                if (args.containsKey("ARG_REPORT_ID")) {
                    long reportId = args.getLong("ARG_REPORT_ID");
                    // The per-report URI returns the report row followed by measurement and photo
                    // rows, which onLoadFinished tells apart by column.
                    return new CursorLoader(getActivity(),
                            ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId),
                            SoftFootDetailsContract.ALL_COLUMNS,
                            null,
                            null,
                            null);
                }
            case MACHINE_ID_LOADER:

                // Synchronous query on the calling thread, needed because the machine URI is keyed
                // by the report's machineUuid, not by report id.
                Cursor cursorFromReports = getContext().getContentResolver().query(ReportsProvider.REPORTS_URI, CommonMeasurementDetailsContract.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(mReportID)}, null);
                Log.d(TAG, "mReportId " + mReportID);
                Log.d(TAG, "Cursor " + DatabaseUtils.dumpCursorToString(cursorFromReports));
                String mUUID = null;
                if (cursorFromReports.moveToFirst()) {
                    do {
                        mUUID = cursorFromReports.getString(cursorFromReports.getColumnIndex("machineUuid"));
                        Log.d(TAG, "mUUID " + mUUID);

                    } while (cursorFromReports.moveToNext());

                }
                cursorFromReports.close();
                // Loads the library machine row addressed by that UUID.
                return new CursorLoader(getActivity(),
                        Uri.withAppendedPath(MachinesProvider.MACHINES_URI, mUUID),
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null);

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "@onLoadFinished " + loader.getId());
        switch (loader.getId()) {
            case REPORT_LOADER:
                //between load finished whether cursor will be null or not. It should not be null...
                if (data.moveToFirst()) {
                    // The first row is the report summary; later rows are its child rows.
                    SoftFootReport report = new SoftFootReport(data);
                    Log.d(TAG, "SoftFootTReport mUUID " + report.getMachine().getMachineUuid() + " report ID " + report.getId() + " MID " + report.getMachine().getMachineId());
                    // Pads extra photos with nulls up to max_extra_report_photos so photos can be
                    // placed by index; e.g. with a list of size 1 and a limit of 4, three nulls
                    // are appended.
                    if (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos)) {
                        do {

                            report.getExtraPhotos().add(null);
                        } while (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos));
                    }

                    // Remaining rows carry either a horizontalangle column (a measurement) or a
                    // photoIndex column (a photo); a row with both is handled by both branches.
                    if (data.moveToNext()) {
                        do {
                            if (data.getColumnIndex("horizontalangle") > -1) {
                                //if the measurement with this cursor happens to
                                //be the same as the as-found from the SoftfootReport Summary
                                //save it as as-found. If it matches the as-corrected, save it as as-corrected
                                long measurementId = data.getLong(data.getColumnIndex("_id"));
                                // A measurement row is kept only if its _id equals the as-found or
                                // as-corrected id stored on the report; other measurements are
                                // ignored.
                                if (measurementId == report.getAsFoundId()) {
                                    report.setResultAsFound(new SoftFootMeasurementResult(data));
                                    report.setAsFoundId(measurementId);
                                } else if (measurementId == report.getAsCorrectedId()) {
                                    report.setResultAsCorrected(new SoftFootMeasurementResult(data));
                                    report.setAsCorrectedId(measurementId);
                                }
                            }

                            if (data.getColumnIndex("photoIndex") > -1) {
                                ReportPicture photo = new ReportPicture(data);
                                // The photo goes into its own slot, so photoIndex must be below
                                // the padded list size.
                                report.getExtraPhotos().set(photo.getPhotoIndex(), photo);
                            }
                        }
                        while (data.moveToNext());
                    }


                    // Snapshot of the photos as loaded, built from new ReportPicture objects so
                    // later edits to the report's list do not change it.
                    originalListOfPhotos = new ArrayList<>(report.getExtraPhotos().size());
                    for (int i = 0; i < report.getExtraPhotos().size(); i++) {
                        if (report.getExtraPhotos().get(i) != null) {

                            originalListOfPhotos.add(
                                    new ReportPicture(
                                            report.getExtraPhotos().get(i).getId(),
                                            report.getExtraPhotos().get(i).getThumbnail(),
                                            report.getExtraPhotos().get(i).getPhotoData(),
                                            report.getExtraPhotos().get(i).getPhotoIndex()
                                    )
                            );
                        }
                    }


                    // Destroyed after the first delivery so later data changes do not rebuild the
                    // report and overwrite edits.
                    LoaderManager.getInstance(this).destroyLoader(REPORT_LOADER);

                    // The report must be stored first because getAllDataFromDB reads it through
                    // getReport.
                    setReport(report);
                    getAllDataFromDB(getReport());
                    updateCards(report);
                }


                break;
            case MACHINE_ID_LOADER:
                Log.d(TAG, "MACHINE_ID_LOADER");
                // An empty result leaves both machine fields unchanged and the loader alive.
                if (data.moveToFirst()) {
                    Log.d(TAG, "MACHINE_ID_LOADER inside if ");
                    Log.d(TAG, "Data from Machines Table " + DatabaseUtils.dumpCursorToString(data));

                    machineIDFromMachines = data.getString(data.getColumnIndex("machineid"));
                    mMachineUUIDFromMachines = data.getString(data.getColumnIndex("machineUuid"));
                    Log.d(TAG, "mID from Machines " + machineIDFromMachines);
                    Log.d(TAG, "mUUID from Machines " + mMachineUUIDFromMachines);
                    // Destroyed once its row has been read, like the report loader.
                    LoaderManager.getInstance(this).destroyLoader(MACHINE_ID_LOADER);

                }

                // Runs whether or not a machine row was found; if the report loader has not
                // finished yet, getReport is null and only an error is logged.
                getAllDataFromDB(getReport());


        }

    }

    private void setReport(SoftFootReport mReport) {
        this.mReport = mReport;
    }

    private SoftFootReport getReport() {
        return mReport;
    }

    /**
     * Re-reads the report row and decides whether the data card offers the library machine id. The
     * checkbox appears only when the report's machineUuid equals the loaded library UUID but the
     * machine ids differ.
     */
    private void getAllDataFromDB(SoftFootReport report) {
        if (report != null) {

            String mID = report.getMachine().getMachineId();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // These preference values are only logged; nothing below uses them.
            String prefSF_MID = sharedPreferences.getString("changedMID", null);
            String prefSF_UUID = sharedPreferences.getString("changedMID_UUID", null);
            Log.d(TAG, "SF MID " + prefSF_MID);
            Log.d(TAG, "SF UUID " + prefSF_UUID);


            // Reads the report by mReportID; the UUID found is only logged.
            Cursor cursorFromReports = getContext().getContentResolver().query(ReportsProvider.REPORTS_URI, CommonMeasurementDetailsContract.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(mReportID)}, null);
            Log.d(TAG, "mReportId " + mReportID);
            Log.d(TAG, "Cursor " + DatabaseUtils.dumpCursorToString(cursorFromReports));
            String mUUID_FromReports = null;
            if (cursorFromReports.moveToFirst()) {
                do {
                    mUUID_FromReports = cursorFromReports.getString(cursorFromReports.getColumnIndex("machineUuid"));
                    Log.d(TAG, "mUUID " + mUUID_FromReports);

                } while (cursorFromReports.moveToNext());

            }
            cursorFromReports.close();

            // Second query keyed by the loaded report's own id, supplying the values used in the
            // comparison.
            Cursor cursor = getContext().getContentResolver().query(ReportsProvider.REPORTS_URI, CommonMeasurementDetailsContract.ALL_COLUMNS, "_id = ?", new String[]{String.valueOf(report.getId())}, null);
            String mID_FromCursor = null;
            String mUUID_FromCursor = null;
            String reportID = null;
            ArrayList<String> reportIDS = new ArrayList<>();
            if (cursor.moveToFirst()) {
                Log.d(TAG, "Cursor data " + DatabaseUtils.dumpCursorToString(cursor));

                do {
                    mID_FromCursor = cursor.getString(cursor.getColumnIndex("machineid"));
                    mUUID_FromCursor = cursor.getString(cursor.getColumnIndex("machineUuid"));
                    reportID = cursor.getString(cursor.getColumnIndex("_id"));
                    Log.d(TAG, "MID FROM DB " + mID_FromCursor);
                    Log.d(TAG, "ReportID from DB " + reportID);
                    Log.d(TAG, "mUUID " + mUUID_FromCursor);

                    ReportDataCard dataCard = getCard(ReportDataCard.class);
                    // A report without a library machine (no machineUuid) or without a machine id
                    // matches no library machine.
                    if (mUUID_FromCursor != null && mUUID_FromCursor.equalsIgnoreCase(mMachineUUIDFromMachines)) {

                        // Example: report machineid "P-1" and library id "P-2" show the checkbox
                        // offering "P-2"; equal ids, ignoring case, hide it.
                        if (mID_FromCursor == null || !mID_FromCursor.equalsIgnoreCase(machineIDFromMachines)) {
                            Log.d(TAG, "Show checkbox");
                            dataCard.showCheckBox(machineIDFromMachines);


                        } else {

                            Log.d(TAG, "Show NO checkbox");
                            dataCard.hideCheckBox();

                        }
                    }
                    // Independently of the UUID match, collects the ids of report rows whose
                    // machine id differs from the library one.
                    if (mID_FromCursor == null || !mID_FromCursor.equalsIgnoreCase(machineIDFromMachines)) {
                        Log.d(TAG, "report id diff= " + reportID + " machine id updated= " + mID_FromCursor + " machine id need to update =  " + mID);
                        reportIDS.add(reportID);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            Log.e(TAG, "report null ");
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No cursor from either loader is kept after onLoadFinished, so a reset has nothing to
        // release.
        switch (loader.getId()) {
            case REPORT_LOADER:
            case MACHINE_ID_LOADER:
                break;
        }
    }

}
