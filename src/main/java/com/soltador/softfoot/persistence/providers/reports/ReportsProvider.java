/*
 * Serves three SQLite tables through content URIs under one authority: reports map to
 * measurement_details, measurements to measurement_result and photos to photos, each in a
 * whole-table form and a numeric-id form. Each ContentProvider method picks the table from the
 * first path segment and the URI form from the matcher, then hands off to one private helper per
 * table and action. A single-report query joins the report row, its referenced result rows and its
 * photos into one MergeCursor. Writes stamp created_at or updated_at, strip _id and announce
 * changes through the ContentResolver. All calls share the database helper built in onCreate.
 */
package com.soltador.softfoot.persistence.providers.reports;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.contract.ReportPhotoContract;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.softfoot.persistence.contract.SoftFootResultContract;
import com.soltador.softfoot.persistence.helper.SoftFootDbHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Clients address it through MEASUREMENTS_URI, REPORTS_URI or PHOTOS_URI, optionally with a row id
 * appended. Putting the IGNORE_NOTIFICATIONS key into update values skips the change broadcast for
 * that call.
 */
public class ReportsProvider extends ContentProvider {

    /**
     * Log tag
     */
    private static final String TAG = ReportsProvider.class.getSimpleName();
    /**
     * Authority
     */
    public static final String AUTHORITY = "com.soltador.softfoot.persistence.providers.reports";
    /**
     * Constant string measurement table
     */
    public static final String MEASUREMENTS_STRING = "measurements";
    /**
     * Measurements uri
     */
    public static final String MEASUREMENTS_URI_STRING = "content://" + ReportsProvider.AUTHORITY + "/" + MEASUREMENTS_STRING;
    /**
     * Measurements uri
     */
    public static final Uri MEASUREMENTS_URI = Uri.parse(MEASUREMENTS_URI_STRING);
    /**
     * Constant string report table
     */
    public static final String REPORTS_STRING = "reports";
    /**
     * Reports uri
     */
    public static final String REPORTS_URI_STRING = "content://" + ReportsProvider.AUTHORITY + "/" + REPORTS_STRING;
    /**
     * Reports uri
     */
    public static final Uri REPORTS_URI = Uri.parse(REPORTS_URI_STRING);
    /**
     * Constant string photos table
     */
    public static final String PHOTOS_STRING = "photos";
    /**
     * PHotos uri
     */
    public static final String PHOTOS_URI_STRING = "content://" + ReportsProvider.AUTHORITY + "/" + PHOTOS_STRING;
    /**
     * Photos uri
     */
    public static final Uri PHOTOS_URI = Uri.parse(PHOTOS_URI_STRING);
    /**
     * MIME type for directory cursors
     */
    public static final String DIR_CURSOR = "vnd.android.cursor.dir/vnd." + AUTHORITY;
    /**
     * MIME type for single item cursors
     */
    public static final String ITEM_CURSOR = "vnd.android.cursor.item/vnd." + AUTHORITY;
    /**
     * Private constant indicating reports are requested
     */
    private static final int REPORTS = 1;
    /**
     * Report id
     */
    private static final int REPORT_ID = 2;
    /**
     * Private constant indicating measurements are requested
     */
    private static final int MEASUREMENTS = 3;
    /**
     * Measurement id
     */
    private static final int MEASUREMENT_ID = 4;
    /**
     * Private constant indicating photos are requested
     */
    private static final int PHOTOS = 5;
    /**
     * Photo id
     */
    private static final int PHOTO_ID = 6;

    /**
     * URI matcher
     */
    private static final UriMatcher uriMatcher;
    /**
     * ContentValues key that suppresses change notifications on update
     */
    public static final String IGNORE_NOTIFICATIONS = "ignore_notifications";

    static {
        // Each table gets a bare path and a "/#" path. "#" matches only a numeric segment, so
        // reports/12 yields REPORT_ID, while reports/abc yields NO_MATCH and later makes getType
        // throw.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, REPORTS_STRING, REPORTS);
        uriMatcher.addURI(AUTHORITY, REPORTS_STRING + "/#", REPORT_ID);
        uriMatcher.addURI(AUTHORITY, MEASUREMENTS_STRING, MEASUREMENTS);
        uriMatcher.addURI(AUTHORITY, MEASUREMENTS_STRING + "/#", MEASUREMENT_ID);
        uriMatcher.addURI(AUTHORITY, PHOTOS_STRING, PHOTOS);
        uriMatcher.addURI(AUTHORITY, PHOTOS_STRING + "/#", PHOTO_ID);
    }

    /**
     * Object that manipulate database
     */
    private SoftFootDbHelper dbHelper;

    /**
     * Local helper method to get a UTC timestamp
     *
     * @param source Local times to be converted to UTC
     * @return UTC timestamp
     * @throws ParseException
     */
    private static long getUtcTimestamp(Date source) throws ParseException {
        // A Date already holds milliseconds since the epoch in UTC
        return source.getTime();
    }



    /**
     * The framework calls this before query, insert, update or delete, so dbHelper is set for all
     * of them. Returning true reports a successful start.
     */
    @Override
    public boolean onCreate() {
        this.dbHelper = new SoftFootDbHelper(getContext());
        return true;
    }

    /**
     * Maps the matcher code to a MIME type: bare table paths give DIR_CURSOR and id paths give
     * ITEM_CURSOR. query, update and the delete helpers all branch on this result, so an unmatched
     * URI fails here with IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType(" + uri.toString() + ")");
        switch (uriMatcher.match(uri)) {
            case PHOTOS:
                return DIR_CURSOR;
            case MEASUREMENTS:
                return DIR_CURSOR;
            case REPORTS:
                return DIR_CURSOR;
            case PHOTO_ID:
                return ITEM_CURSOR;
            case MEASUREMENT_ID:
                return ITEM_CURSOR;
            case REPORT_ID:
                return ITEM_CURSOR;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Looks only at the first path segment, so reports and reports/9 both resolve to
     * REPORTS_STRING. An unknown first segment throws RuntimeException, and a URI with no path
     * segments makes get(0) fail with an index error.
     */
    private String resolveUriType(Uri uri) {
        List<String> paths = uri.getPathSegments();
        switch (paths.get(0)) {
            case REPORTS_STRING:
                return REPORTS_STRING;
            case MEASUREMENTS_STRING:
                return MEASUREMENTS_STRING;
            case PHOTOS_STRING:
                return PHOTOS_STRING;
            default:
                throw new RuntimeException("Bad update uri");
        }
    }

    /**
     * resolveUriType runs before getType, so an unknown first segment fails with its
     * RuntimeException first. Item URIs are served only for reports and measurements. A URI such
     * as photos/7 falls to the default branch, and null is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query(" + uri.toString() + ")");
        String uriType = resolveUriType(uri);
        Cursor cursor = null;
        if (getType(uri).equals(DIR_CURSOR)) {
            switch (uriType) {
                case MEASUREMENTS_STRING:
                    cursor = queryMeasurements(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case REPORTS_STRING:
                    cursor = queryReports(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case PHOTOS_STRING:
                    cursor = queryPhotos(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                default:
                    break;
            }
        } else if (getType(uri).equals(ITEM_CURSOR)) {
            switch (uriType) {
                case REPORTS_STRING:
                    cursor = queryReport(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                case MEASUREMENTS_STRING:
                    cursor = queryMeasurement(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                default:

                    break;
            }
        }
        return cursor;
    }

    /**
     * The reports list reads measurement_details with the caller's arguments unchanged.
     * setNotificationUri registers for descendant URIs as well, so a change notified on reports/5
     * also refreshes a cursor opened on reports.
     */
    private Cursor queryReports(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "queryReports(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("measurement_details", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Same pattern as queryReports, applied to measurement_result with the caller's arguments
     * passed straight through.
     */
    private Cursor queryMeasurements(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "queryMeasurements(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("measurement_result", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Same pattern again on the photos table, with no filtering by report unless the caller's
     * selection asks for it.
     */
    private Cursor queryPhotos(Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "queryPhotos(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("photos", projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Builds a report view from up to four cursors, in this order: the report row, the as-found
     * result, the as-corrected result, then the report's photos. The id comes from the URI, but a
     * caller-supplied selection or selectionArgs replaces the default "_id = ?" filter. Each of
     * the two is replaced independently.
     */
    private Cursor queryReport(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "queryReport(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        long reportId = ContentUris.parseId(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Cursor> cl = new ArrayList<>();
        selection = selection != null ? selection : "_id = ?";
        selectionArgs = selectionArgs != null ? selectionArgs : new String[]{Long.toString(reportId)};
        cl.add(db.query("measurement_details", projection, selection, selectionArgs, null, null, sortOrder));
        // The follow-up queries run only when the report query returns a row, and only the first
        // row's result ids are read. With no row, the merged cursor holds just the empty report
        // cursor.
        if (cl.get(0).moveToFirst()) {
            int cidx = cl.get(0).getColumnIndex("resultasfound");
            // getColumnIndex gives -1 when the caller's projection left out resultasfound, and a
            // NULL value means there is no as-found result. In either case that result is skipped,
            // which shifts the row positions of everything after it.
            if (cidx > -1 && !cl.get(0).isNull(cidx)) {
                long id = cl.get(0).getLong(cidx);
                selection = "_id = ?";
                selectionArgs = new String[]{Long.toString(id)};
                // Result lookups ignore the caller's projection and sort order. They always fetch
                // every column of the results contract.
                cl.add(db.query("measurement_result", SoftFootResultContract.ALL_COLUMNS, selection, selectionArgs, null, null, null));
            }
            cidx = cl.get(0).getColumnIndex("resultascorrected");
            if (cidx > -1 && !cl.get(0).isNull(cidx)) {
                long id = cl.get(0).getLong(cidx);
                selection = "_id = ?";
                selectionArgs = new String[]{Long.toString(id)};
                cl.add(db.query("measurement_result", SoftFootResultContract.ALL_COLUMNS, selection, selectionArgs, null, null, null));
            }
            selection = "reportId = ?";
            selectionArgs = new String[]{Long.toString(reportId)};
            // Photos are matched on the reportId from the URI, not from the row just read. For
            // example, reports/3 queried with selection "_id = 8" returns report 8 and its
            // results, but the photos of report 3.
            cl.add(db.query("photos", ReportPhotoContract.ALL_COLUMNS, selection, selectionArgs, null, null, null));
        }
        // Each part keeps its own columns. The MergeCursor exposes whichever part the current
        // position falls in, so readers must look up column indexes row by row. Example: one
        // report with both results and two photos gives 1 + 1 + 1 + 2 = 5 rows.
        Cursor cursor = new MergeCursor(cl.toArray(new Cursor[cl.size()]));
        // Every part is registered on the report item URI. deletePhoto also notifies that URI, so
        // removing a photo refreshes this merged view.
        for (int i = 0; i < cl.size(); i++) {
            cl.get(i).setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    private Cursor queryMeasurement(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "queryMeasurement(" + uri.toString() + ", projection, selection, selectionArgs, sortOrder)");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The caller's projection and sort order are replaced with all result columns sorted by
        // _id. A caller's own selection decides which rows are returned; without one, the id in
        // the URI selects the row.
        if (selection == null) {
            // When selection is null, any selectionArgs the caller passed are discarded along with
            // it.
            selection = "_id = ?";
            selectionArgs = new String[]{Long.toString(ContentUris.parseId(uri))};
        }
        Cursor cursor = db.query("measurement_result", SoftFootResultContract.ALL_COLUMNS, selection, selectionArgs, null, null, "_id");
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Routes on the last path segment, so only bare table URIs insert. An item URI such as
     * reports/5 ends in "5", returns null and writes nothing. The caller's ContentValues object is
     * modified in place: created_at is added when absent, and _id is removed so a supplied id
     * never reaches the insert.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert(" + uri.toString() + ")");
        String uriType = uri.getLastPathSegment();
        if (!values.containsKey("created_at")) {
            try {
                // created_at is stored as epoch milliseconds from Date.getTime, not as a formatted
                // string.
                values.put("created_at", getUtcTimestamp(new Date()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        switch (uriType) {
            case REPORTS_STRING:
                return insertReport(uri, values);
            case MEASUREMENTS_STRING:
                return insertMeasurement(uri, values);
            case PHOTOS_STRING:
                return insertPhoto(uri, values);
            default:
                return null;
        }
    }

    /**
     * insertOrThrow raises SQLException on a failed insert instead of returning -1, so constraint
     * errors reach the caller. On success the new row id is appended to REPORTS_URI, whatever URI
     * was passed in.
     */
    private Uri insertReport(Uri uri, ContentValues values) throws SQLException {
        Log.d(TAG, "insertReport(" + uri.toString() + ", values)");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(
                "measurement_details",
                null,
                values
        );
        Uri rowUri = ContentUris.withAppendedId(REPORTS_URI, rowId);
        return rowUri;
    }

    /**
     * Same as insertReport but targets measurement_result and returns an id under
     * MEASUREMENTS_URI.
     */
    private Uri insertMeasurement(Uri uri, ContentValues values) throws SQLException {
        Log.d(TAG, "insertMeasurement(" + uri.toString() + ", values)");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(
                "measurement_result",
                null,
                values
        );
        Uri rowUri = ContentUris.withAppendedId(MEASUREMENTS_URI, rowId);
        return rowUri;
    }

    /**
     * Same as insertReport but targets photos and returns an id under PHOTOS_URI.
     */
    private Uri insertPhoto(Uri uri, ContentValues values) throws SQLException {
        Log.d(TAG, "insertPhoto(" + uri.toString() + ", values)");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insertOrThrow(
                "photos",
                null,
                values
        );
        Uri rowUri = ContentUris.withAppendedId(PHOTOS_URI, rowId);
        return rowUri;
    }

    /**
     * Only item URIs are written; a directory URI throws RuntimeException. IGNORE_NOTIFICATIONS is
     * a flag, not a column, so it is removed before the values reach SQLite. Only its presence is
     * checked, never its value.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update(" + uri.toString() + ")");
        int result = 0;
        boolean ignoreNotifications = false;
        if (values.containsKey(IGNORE_NOTIFICATIONS)) {
            values.remove(IGNORE_NOTIFICATIONS);
            ignoreNotifications = true;
        }
        switch (getType(uri)) {
            case DIR_CURSOR:
                throw new RuntimeException("TODO: Implement this!");
            case ITEM_CURSOR:
                // updated_at is filled in only when the caller did not supply one, again as epoch
                // milliseconds.
                if (!values.containsKey("updated_at")) {
                    try {
                        values.put("updated_at", getUtcTimestamp(new Date()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                ContentUris.parseId(uri);
                switch (resolveUriType(uri)) {
                    case REPORTS_STRING:
                        result = updateReport(uri, values, selection, selectionArgs);
                        break;
                    case MEASUREMENTS_STRING:
                        result = updateMeasurement(uri, values, selection, selectionArgs);
                        break;
                    case PHOTOS_STRING:
                        result = updatePhoto(uri, values, selection, selectionArgs);
                        break;
                    default:
                        break;
                }
                break;
        }
        // The change is announced on the item URI only when at least one row changed and the
        // caller did not suppress it. Cursors opened on the table URI also hear it, because their
        // registrations cover descendants.
        if (result > 0 && !ignoreNotifications) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    /**
     * The row is always chosen by the id at the end of the URI, overwriting the caller's selection
     * and selectionArgs. The return value is the count SQLite reports, which is 0 when no row has
     * that id.
     */
    private int updateReport(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateReport(" + uri.toString() + ")");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        int result = 0;
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        if (getType(uri).equalsIgnoreCase(ITEM_CURSOR)) {
            String id = uri.getLastPathSegment();
            if (TextUtils.isEmpty(id)) {
                return 0;
            }
            selection = "_id = ?";
            selectionArgs = new String[]{id};
            result = dbHelper.getWritableDatabase().update(
                    "measurement_details",
                    values,
                    selection,
                    selectionArgs
            );
        }
        return result;
    }

    /**
     * Same pattern as updateReport, applied to measurement_result, with the id read through
     * parseId. The caller's selection is replaced.
     */
    private int updateMeasurement(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateMeasurement(" + uri.toString() + ")");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        long _id = ContentUris.parseId(uri);
        selection = "_id = ?";
        selectionArgs = new String[]{Long.toString(_id)};
        return db.update("measurement_result", values, selection, selectionArgs);
    }

    /**
     * Logs the values and returns 0 without touching the database. As a result, update on a photo
     * URI never sends a notification.
     */
    private int updatePhoto(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updatePhoto(" + uri.toString() + ")");
        Log.d(TAG, CommonDbHelper.dumpContentValuesToString(values));
        return 0;
    }

    /**
     * Dispatches on the first path segment. Each delete helper checks the directory or item form
     * itself and sends its own notifications, whereas update notifies from one place.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete(" + uri.toString() + ")");
        ContentValues values = new ContentValues();
        try {
            values.put("deleted_at", getUtcTimestamp(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        int result = 0;
        switch (resolveUriType(uri)) {
            case REPORTS_STRING:
                result = deleteReport(uri, selection, selectionArgs);
                break;
            case MEASUREMENTS_STRING:
                result = deleteMeasurement(uri, selection, selectionArgs);
                break;
            case PHOTOS_STRING:
                result = deletePhoto(uri, selection, selectionArgs);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Directory URIs throw RuntimeException. For an item, the report row is deleted first, and its
     * photos rows are removed only if that delete hit a row, so deleting a missing id leaves
     * photos untouched. The returned count covers report rows only, not the photos removed.
     */
    private int deleteReport(Uri uri, String selection, String[] selectionArgs) {
        if (getType(uri).equalsIgnoreCase(DIR_CURSOR)) {
            throw new RuntimeException("TODO: Implement this!");
        } else if (getType(uri).equalsIgnoreCase(ITEM_CURSOR)) {
            long id = ContentUris.parseId(uri);
            selection = "_id = ?";
            selectionArgs = new String[]{Long.toString(id)};
            int drows = dbHelper.getWritableDatabase().delete(
                    "measurement_details",
                    selection,
                    selectionArgs
            );
            if (drows > 0) {
                selection = "reportId = ?";
                selectionArgs = new String[]{Long.toString(id)};
                dbHelper.getWritableDatabase().delete(
                        "photos",
                        selection,
                        selectionArgs
                );
            }
            if (drows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return drows;
        }
        return 0;
    }

    /**
     * Removes one measurement_result row by the URI id and notifies that URI when the row existed.
     * Report rows that point to it through resultasfound or resultascorrected are not changed
     * here.
     */
    private int deleteMeasurement(Uri uri, String selection, String[] selectionArgs) {
        if (getType(uri).equalsIgnoreCase(ReportsProvider.DIR_CURSOR)) {
            throw new RuntimeException("TODO: Implement this!");
        } else if (getType(uri).equalsIgnoreCase(ITEM_CURSOR)) {
            long id = ContentUris.parseId(uri);
            selection = "_id = ?";
            selectionArgs = new String[]{Long.toString(id)};
            int drows = dbHelper.getWritableDatabase().delete(
                    "measurement_result",
                    selection,
                    selectionArgs
            );
            if (drows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return drows;
        }
        return 0;
    }

    /**
     * The owning reportId is read before the delete, because the row cannot be queried once it is
     * gone. After a successful delete, both the report item URI and the photo URI are notified,
     * which refreshes merged report cursors from queryReport.
     */
    private int deletePhoto(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "deletePhoto(" + uri.toString() + ")");
        int deletedRows = 0;
        if (getType(uri).equalsIgnoreCase(ReportsProvider.DIR_CURSOR)) {
            throw new RuntimeException("TODO: Implement this!");
        } else if (getType(uri).equalsIgnoreCase(ReportsProvider.ITEM_CURSOR)) {
            long id = ContentUris.parseId(uri);
            selection = "_id = ?";
            selectionArgs = new String[]{Long.toString(id)};
            Uri reportUri = null;
            Cursor cursor = dbHelper.getReadableDatabase().query(
                    "photos",
                    new String[]{"reportId"},
                    selection, selectionArgs, null, null, null);
            // If no photo has this id, reportUri stays null, the delete removes 0 rows and nothing
            // is notified.
            if (cursor.moveToFirst()) {
                int cidx = cursor.getColumnIndex("reportId");
                if (cidx > -1) {
                    long reportId = cursor.getLong(cidx);
                    reportUri = ContentUris.withAppendedId(REPORTS_URI, reportId);
                }
            }
            // The lookup cursor is closed before the write so it does not stay open.
            cursor.close();
            deletedRows = dbHelper.getWritableDatabase().delete(
                    "photos",
                    selection,
                    selectionArgs
            );
            if (deletedRows > 0 && reportUri != null) {
                getContext().getContentResolver().notifyChange(reportUri, null);
            }
        }
        if (deletedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deletedRows;
    }

    /**
     * Removes the file at the given path. A null path is ignored, and a failed delete is only
     * logged as a warning, never thrown.
     */
    private void deleteFile(String fullFileName) {
        if (fullFileName == null) {
            return;
        }
        File f = new File(fullFileName);
        if (!f.delete()) {
            Log.w(TAG, "Unable to delete " + fullFileName);
        }
    }
}
