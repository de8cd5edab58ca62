/*
 * Exposes the machines table through an Android content provider, routing each URI to a query,
 * insert, update or soft delete on the SQLite database from the helper built in onCreate. getType
 * classifies the URI through the static matcher, and resolveUriType takes the first path segment
 * as the table name; query and update branch on both. Item URIs end with a machineUuid, which the
 * item query, update and delete use as their key in place of the caller's selection. Deletions
 * only stamp deleted_at, and both queries skip stamped rows. Writes notify content observers so
 * that cursors registered through setNotificationUri can reload.
 */
package com.soltador.softfoot.persistence.providers.machines;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.persistence.providers.CommonProvider;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.helper.SoftFootDbHelper;
import com.soltador.utilities.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class MachinesProvider extends CommonProvider {

	public static final String MACHINES_STRING = "machines";
	public static final String AUTHORITY = "com.soltador.softfoot.persistence.providers.machines";

	public static final String MACHINES_URI_STRING = "content://" + AUTHORITY + "/" + MACHINES_STRING;
	public static final Uri MACHINES_URI = Uri.parse(MACHINES_URI_STRING);

	/**
	 * MIME types returned by getType: the directory type covers the whole table and the item type
	 * a single machine; query and update compare against these strings.
	 */
	public static final String DIR_CURSOR = "vnd.android.cursor.dir/vnd." + AUTHORITY;
	public static final String ITEM_CURSOR = "vnd.android.cursor.item/vnd." + AUTHORITY;

	private static final String TAG = MachinesProvider.class.getSimpleName();

	/**
	 * Match codes for the table URI, a numeric last segment and any other single segment; getType
	 * maps both item codes to ITEM_CURSOR, so they are handled alike.
	 */
	private static final int MACHINES = 1;
	private static final int MACHINE_ID = 2;
	private static final int MACHINE_KEY = 3;

	/**
	 * Marker key a caller may put in the ContentValues passed to update; update removes it before
	 * writing and then skips the change notification.
	 */
	public static final String IGNORE_NOTIFICATIONS = "ignore_notifications";

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, MACHINES_STRING, MACHINES);
		uriMatcher.addURI(AUTHORITY, MACHINES_STRING + "/#", MACHINE_ID);
		uriMatcher.addURI(AUTHORITY, MACHINES_STRING + "/*", MACHINE_KEY);
	}

	/**
	 * Set in onCreate, which the framework calls before the other provider methods, so every
	 * database access goes through it.
	 */
	private SoftFootDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new SoftFootDbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {

		Log.d(TAG, "getType(" + uri.toString() + ")");

		// For example, a path of machines yields MACHINES and machines/abc yields MACHINE_KEY; any
		// other path yields NO_MATCH and falls through to the exception.
		int uriType = uriMatcher.match(uri);

		switch (uriType) {
			case MACHINES:
				return DIR_CURSOR;

			case MACHINE_ID:
			case MACHINE_KEY:
				return ITEM_CURSOR;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

	}

	/**
	 * Returns the table name from the first path segment, so both machines and machines/<uuid>
	 * resolve to machines; any other first segment throws, and a URI with no path segments fails
	 * in get(0).
	 */
	private String resolveUriType(Uri uri) {
		String uriTypeString = uri.getPathSegments().get(0);

		switch (uriTypeString) {
			case MACHINES_STRING:
				return MACHINES_STRING;
			default:
				break;
		}

		throw new RuntimeException("Bad uri type");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
		String sortOrder) {

		Log.d(TAG, "query(" + uri.toString() + ")");

		// Resolving the table first means a URI outside machines throws before getType is
		// consulted.
		String uriType = resolveUriType(uri);
		Cursor cursor = null;

		// The directory type selects the grouped list query and the item type the single-row
		// lookup; if neither branch assigns a cursor, null is returned.
		if (getType(uri).equals(DIR_CURSOR)) {

			// Identify table by uriType
			switch (uriType) {

				case MACHINES_STRING:
					cursor =
						queryMachines(uri, projection, selection, selectionArgs, sortOrder);
					break;

				default:
					break;
			}
		} else if (getType(uri).equals(ITEM_CURSOR)) {
			// Identify table by uriType
			switch (uriType) {

				case MACHINES_STRING:
					cursor =
						queryMachine(uri, projection, selection, selectionArgs, sortOrder);
					break;

				default:
					break;
			}
		}

		return cursor;
	}

	private Cursor queryMachines(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {

		Log.d(TAG, "queryMachines(" + uri.toString() + ", projection, selection, selectionArgs, "
			+ "sortOrder)");

		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		// A null projection falls back to every contract column, and each name is then qualified
		// with machines. because the joined table also has a machineUuid column.
		if (projection == null) {
			projection = MachineLibraryContract.ALL_COLUMNS;
		}

		String[] columns = new String[projection.length];

		for (int i = 0; i < projection.length; i++) {
			columns[i] =
				"machines" + "." + projection[i];
		}

		// count over the joined column counts only non-null values, so with the LEFT JOIN a
		// machine without measurement rows gets number_of_reports 0, while one with three such
		// rows gets 3.
		String columnList =
			TextUtils.join(", ", columns) + ", "
				+ "count(" + "measurement_details.machineUuid"
				+ ") as " + "number_of_reports";

		// Rows soft-deleted by deleteMachine carry a deleted_at value and are excluded here.
		String deletedDateClause = "machines"
			+ "."
			+ "deleted_at"
			+ " IS NULL";

		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ");
		sb.append(columnList);
		sb.append("\n");
		sb.append("FROM ");
		sb.append("machines");
		sb.append("\n");
		sb.append("LEFT JOIN ");
		sb.append("measurement_details");
		sb.append("\n");
		sb.append("ON ");
		sb.append("machines");
		sb.append(".");
		sb.append("machineUuid");
		sb.append(" = ");
		sb.append("measurement_details");
		sb.append(".");
		sb.append("machineUuid");
		sb.append("\n");
		sb.append("WHERE ");
		sb.append(deletedDateClause);
		sb.append("\n");

		// A caller selection is ANDed after the deleted filter, and its ? placeholders bind to
		// selectionArgs in rawQuery; its column names are not qualified, so a name both tables
		// share must be prefixed by the caller.
		if (selection != null) {
			sb.append("AND ");
			sb.append(selection);
			sb.append("\n");
		}

		// Grouping by machineUuid collapses the joined measurement rows back to one row per
		// machine for the count.
		sb.append("GROUP BY ");
		sb.append("machines");
		sb.append(".");
		sb.append("machineUuid");
		sb.append("\n");

		// sortOrder is prefixed with machines., so it must begin with a machines column name; for
		// example, created_at DESC becomes machines.created_at DESC.
		if (!TextUtils.isEmpty(sortOrder)) {
			sb.append("ORDER BY ");
			sb.append("machines");
			sb.append(".");
			sb.append(sortOrder);
		}

		final Cursor cursor = sqLiteDatabase.rawQuery(sb.toString(), selectionArgs);

		// Registering the request URI lets a notifyChange on that URI mark this cursor for reload.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	private Cursor queryMachine(final Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {

		Log.d(TAG, "queryMachine(" + uri.toString() + ", projection, selection, selectionArgs, "
			+ "sortOrder)");

		// The last segment is taken as the machineUuid, and an empty one returns null; selection,
		// selectionArgs and sortOrder are replaced by a fixed key filter and newest-first order.
		String inputuuid = uri.getLastPathSegment();
		Cursor mCursor;
		if (!TextUtils.isEmpty(inputuuid)) {
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
			mCursor =
				sqLiteDatabase.query("machines", projection,
					"machineUuid" + " = ? "
						+ " AND " + "deleted_at" + " IS NULL", new
						String[]{inputuuid}, null, null, "created_at"
						+ " DESC");

			if (mCursor != null) {
				mCursor.setNotificationUri(getContext().getContentResolver(), uri);
			}

			return mCursor;
		}

		return null;
	}

	@Override
	public Uri insert(final Uri uri, ContentValues contentValues) {
		Log.d(TAG, "insert(" + uri.toString() + ")");

		String uriType = uri.getLastPathSegment();

		Uri result = null;

		// created_at is filled from getUtcTimestamp of the current time only when absent; if that
		// throws ParseException, the trace is printed and the row is inserted without it.
		if (!contentValues.containsKey("created_at")) {
			try {
				contentValues.put("created_at",
					getUtcTimestamp(new Date()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// _id is dropped so SQLite assigns the row id itself.
		if (contentValues.containsKey("_id")) {
			contentValues.remove("_id");
		}

		// The last path segment picks the table, so inserts go to the directory URI ending in
		// machines; other URIs return null.
		switch (uriType) {
			case MACHINES_STRING:
				result = insertMachine(uri, contentValues);
				break;
		}

		return result;
	}

	private Uri insertMachine(final Uri uri, ContentValues contentValues) throws SQLException {

		Log.d(TAG, "insertMachine(" + uri.toString() + ", values)");

		// A missing or empty machineUuid gets a random UUID, which becomes the key in the returned
		// item URI.
		if (!contentValues.containsKey("machineUuid") || TextUtils
			.isEmpty(contentValues.getAsString("machineUuid"))) {
			contentValues
				.put("machineUuid", UUID.randomUUID().toString());
		}

		SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

		long row =
			sqLiteDatabase.insert("machines",
				null, contentValues);
		Log.e(TAG, "row: " + row);

		// A failed insert (row is -1) returns null instead of an item URI.
		if (row == -1L) {
			return null;
		}

		// The result is MACHINES_URI with the uuid appended as the last segment, the form that
		// queryMachine, updateMachine and deleteMachine read back.
		Uri outputUri = Uri.withAppendedPath(MACHINES_URI, contentValues.getAsString
			("machineUuid"));

		// Observers of the table URI are notified so list cursors refresh.
		if (row > 0L) {
			getContext().getContentResolver().notifyChange(
				MachinesProvider.MACHINES_URI,
				null);
		}

		return outputUri;
	}

	@Override
	public int update(final Uri uri, ContentValues contentValues, String selection,
		String[] selectionArgs) {

		Log.d(TAG, "update(" + uri.toString() + ")");

		boolean ignoreNotifications = false;

		// The flag is removed before the write so it is not treated as a column.
		if (contentValues.containsKey(IGNORE_NOTIFICATIONS)) {
			contentValues.remove(IGNORE_NOTIFICATIONS);
			ignoreNotifications = true;
		}

		// A NO_MATCH URI throws from getType here; only the item type reaches a write.
		String uriType = getType(uri);

		int row = 0;

		switch (uriType) {

			case ITEM_CURSOR: {
				// updated_at is stamped unless given, and created_at and _id are stripped so an
				// update cannot change them.
				if (!contentValues.containsKey("updated_at")) {
					try {
						contentValues.put("updated_at",
							getUtcTimestamp(new Date()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				if (contentValues.containsKey("created_at")) {
					contentValues.remove("created_at");
				}

				if (contentValues.containsKey("_id")) {
					contentValues.remove("_id");
				}

				String table = resolveUriType(uri);

				switch (table) {

					case MACHINES_STRING:
						row = updateMachine(uri, contentValues, selection, selectionArgs);
						break;
				}

				break;
			}

			case DIR_CURSOR: {
				throw new RuntimeException("TODO: Implement this!");
			}
		}

		// Observers are told here only, so the flag suppresses the notification.
		if (row > 0 && !ignoreNotifications) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return row;
	}

	private int updateMachine(final Uri uri, ContentValues contentValues,
		String selection, String[] selectionArgs) {

		Log.d(TAG, "updateMachine(" + uri.toString() + ")");

		Log.d(TAG, CommonDbHelper.dumpContentValuesToString(contentValues));

		// Removing machineUuid keeps the key fixed; the row is chosen by the URI's last segment,
		// and selection and selectionArgs are not used.
		if (contentValues.containsKey("machineUuid")) {
			contentValues.remove("machineUuid");
		}

		String machineuuid = uri.getLastPathSegment();

		// An empty segment writes nothing and returns 0, so update sends no notification.
		if (!TextUtils.isEmpty(machineuuid)) {

			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

			int row =
				sqLiteDatabase.update("machines", contentValues,
					"machineUuid"
						+ " = ?",
					new String[]{machineuuid});

			return row;
		}

		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "delete(" + uri.toString() + ")");

		int row = 0;

		// As in query, an unknown first segment throws here; selection and selectionArgs are
		// passed on, but the row is picked by the URI.
		String uriType = resolveUriType(uri);

		switch (uriType) {

			case MACHINES_STRING:
				row = deleteMachine(uri, selection, selectionArgs);
				break;

		}

		return row;
	}

	// Soft delete: marks the machine row with a deletion timestamp instead of removing it
	private int deleteMachine(Uri uri, String selection, String[] selectionArgs) {

		Log.d(TAG, "deleteMachine(" + uri.toString() + ")");

		int row = 0;

		// The only value written is deleted_at; the update also matches rows already marked, so a
		// repeat delete refreshes the timestamp and still counts them.
		ContentValues contentValues = new ContentValues();

		try {
			contentValues.put("deleted_at",
				getUtcTimestamp(new Date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (contentValues.containsKey("machineUuid")) {
			contentValues.remove("machineUuid");
		}

		String inputuuid = uri.getLastPathSegment();

		// Without a uuid segment nothing is marked and 0 is returned.
		if (!TextUtils.isEmpty(inputuuid)) {

			Log.d(TAG, CommonDbHelper.dumpContentValuesToString(contentValues));

			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
			row =
				sqLiteDatabase.update("machines", contentValues,
					"machineUuid"
						+ " = ?",
					new String[]{inputuuid});

			if (row > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}

		return row;
	}

}
