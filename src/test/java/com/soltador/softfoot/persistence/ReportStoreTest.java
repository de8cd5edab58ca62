/*
 * Checks the SQLite schema and the reports and machines providers below any screen: the database
 * version and columns, the rows a report item returns and their order, deletes that take a
 * report's results and photos along, soft-deleted machines with their report counts, change
 * notifications, one migration step and the creation timestamp. Reports are written through the
 * same DAO-backed helper the app uses and read back through the content resolver, so each test
 * covers the write path and the provider's query together.
 */
package com.soltador.softfoot.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.soltador.objects.MeasurementResult;
import com.soltador.objects.ReportPicture;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.contract.MachineLibraryContract;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.helper.SoftFootDbHelper;
import com.soltador.softfoot.persistence.migrations.AddMachineUuidToDetails;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database and the two providers the home grid and the reports rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Each test method runs on a new instance of the class, so every test gets its own helper.
	 */
	private final ReportDBHelper reports = new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication()));

	/**
	 * The as-found result gets two measured values and an image path and the as-corrected result
	 * none, so reads can tell set values from unset ones; one photo is added as well.
	 */
	private static SoftFootReport report(String name) {
		SoftFootReport report = new SoftFootReport();
		report.setName(name);
		MeasurementResult asFound = new SoftFootMeasurementResult();
		asFound.setHorizontalAngle(0.0004);
		asFound.setVerticalOffset(0.00002);
		asFound.setImageData("/found.png");
		report.setResultAsFound(asFound);
		report.setResultAsCorrected(new SoftFootMeasurementResult());
		report.getExtraPhotos().add(new ReportPicture(null, "photo1.png", 0));
		return report;
	}

	/**
	 * Counts the rows matching a selection with one bound id and closes the cursor before
	 * returning.
	 */
	private int count(Uri uri, String selection, long id) {
		Cursor cursor = resolver.query(uri, null, selection, new String[] {String.valueOf(id)}, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void freshDatabaseIsAtVersion15WithAllColumns() {
		SQLiteDatabase db = new SoftFootDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Opening the helper on a fresh database runs its creation, which must leave the database
		// at version 15.
		assertEquals(15, db.getVersion());
		Cursor machines = db.rawQuery("SELECT * FROM machines", null);
		for (String column : MachineLibraryContract.ALL_COLUMNS) {
			assertTrue(column, machines.getColumnIndex(column) > -1);
		}
		// Added by the version 14 and 15 steps.
		assertTrue(machines.getColumnIndex("ndem_low_temperature") > -1);
		assertTrue(machines.getColumnIndex("lengthStoM") > -1);
		machines.close();
		for (String table : new String[] {"measurement_details", "measurement_result", "photos"}) {
			// Selecting the three timestamp columns throws if any of them is missing, so running
			// the query is the check.
			Cursor cursor = db.rawQuery("SELECT created_at, updated_at, deleted_at FROM " + table, null);
			cursor.close();
		}
	}

	@Test
	public void reportItemIsReportThenResultsThenPhotos() {
		SoftFootReport stored = report("Fan 2");
		long id = reports.insert(stored);
		assertTrue(id > 0);

		Cursor cursor = resolver.query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), null, null, null, null);
		// The item URI returns four rows for this report: the report, its as-found and
		// as-corrected results, then its one photo.
		assertEquals(4, cursor.getCount());
		cursor.moveToFirst();
		SoftFootReport read = new SoftFootReport(cursor);
		assertEquals("Fan 2", read.getName());
		// A newly stored report reads as unread.
		assertTrue(read.isUnread());
		assertNull("an unsaved machine has no uuid", read.getMachine().getMachineUuid());

		cursor.moveToNext();
		MeasurementResult asFound = new SoftFootMeasurementResult(cursor);
		// insert writes the result ids into the stored object, so they can be compared with the
		// rows read back.
		assertEquals(stored.getAsFoundId(), asFound.getId());
		assertEquals(0.0004, asFound.getHorizontalAngle(), 1e-9);
		assertEquals(0.00002, asFound.getVerticalOffset(), 1e-9);
		assertTrue("NULL is read as not measured", Double.isNaN(asFound.getHorizontalOffset()));
		assertEquals("/found.png", asFound.getImageData());

		cursor.moveToNext();
		assertEquals(stored.getAsCorrectedId(), new SoftFootMeasurementResult(cursor).getId());
		cursor.moveToNext();
		assertEquals("photo1.png", new ReportPicture(cursor).getPhotoData());
		cursor.close();
	}

	@Test
	public void deleteRemovesReportPhotosAndResults() {
		SoftFootReport stored = report("Gear 1");
		long id = reports.insert(stored);
		reports.delete(id);

		assertEquals(0, count(ReportsProvider.REPORTS_URI, "_id = ?", id));
		assertEquals(0, count(ReportsProvider.PHOTOS_URI, "reportId = ?", id));
		// The results live in their own table and are found by the ids insert wrote into the
		// report object.
		assertEquals(0, count(ReportsProvider.MEASUREMENTS_URI, "_id = ?", stored.getAsFoundId()));
		assertEquals(0, count(ReportsProvider.MEASUREMENTS_URI, "_id = ?", stored.getAsCorrectedId()));
	}

	@Test
	public void machinesCountReportsAndAreSoftDeleted() {
		SoftFootMachine machine = new SoftFootMachine();
		machine.setMachineId("Pump 9");
		machine.setLengthSToC(0.1);
		machine.setLengthCToM(0.2);
		machine.setLengthMToF1(0.3);
		// The provider's insert returns a URI whose last segment is the new machine's uuid.
		String uuid = resolver.insert(MachinesProvider.MACHINES_URI, machine.getValues()).getLastPathSegment();

		SoftFootReport report = report("on Pump 9");
		report.getMachine().setMachineUuid(uuid);
		reports.insert(report);
		// The second report has no machine, so the count below must be 1, not 2.
		reports.insert(report("on no machine"));

		Cursor list = resolver.query(MachinesProvider.MACHINES_URI, MachineLibraryContract.ALL_COLUMNS,
				"machines.machineUuid = ?", new String[] {uuid}, null);
		assertTrue(list.moveToFirst());
		assertEquals(1, list.getInt(list.getColumnIndex("number_of_reports")));
		SoftFootMachine read = new SoftFootMachine(list);
		assertEquals("Pump 9", read.getMachineId());
		assertEquals(0.3, read.getLengthMToF1(), 1e-9);
		list.close();

		Uri machineUri = Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid);
		// Deleting by the machine's URI hides it from provider queries.
		resolver.delete(machineUri, null, null);
		Cursor gone = resolver.query(machineUri, MachineLibraryContract.ALL_COLUMNS, null, null, null);
		assertFalse(gone.moveToFirst());
		gone.close();
		// Soft delete: the row stays, so the report keeps its machine reference.
		Cursor kept = new SoftFootDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT deleted_at FROM machines WHERE machineUuid = ?", new String[] {uuid});
		// The raw row is read past the provider: it still exists, with deleted_at set.
		assertTrue(kept.moveToFirst());
		assertFalse(kept.isNull(0));
		kept.close();
	}

	@Test
	public void machineUpdateTellsItsObserversOnceUnlessAskedNotTo() {
		Uri machineUri = Uri.withAppendedPath(MachinesProvider.MACHINES_URI,
				resolver.insert(MachinesProvider.MACHINES_URI, new SoftFootMachine().getValues()).getLastPathSegment());
		final AtomicInteger changes = new AtomicInteger();
		// false limits the observer to this exact machine URI, without its descendants.
		resolver.registerContentObserver(machineUri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes.incrementAndGet();
			}
		});
		ContentValues values = new ContentValues();
		values.put("machineid", "Pump 10");
		resolver.update(machineUri, values, null, null);
		// One update gives exactly one notification.
		assertEquals(1, changes.get());

		values.put("machineid", "Pump 11");
		// IGNORE_NOTIFICATIONS travels in the values; the update must still change one row yet
		// notify no one.
		values.put(MachinesProvider.IGNORE_NOTIFICATIONS, true);
		assertEquals(1, resolver.update(machineUri, values, null, null));
		assertEquals(1, changes.get());
	}

	@Test
	public void machineUuidStepIsTakenBackWithItsForeignKey() {
		// An in-memory database with only the tables and column the step touches.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE machines (machineUuid VARCHAR(36))");
		db.execSQL("CREATE TABLE measurement_details (_id INTEGER PRIMARY KEY)");
		AddMachineUuidToDetails step = new AddMachineUuidToDetails();
		// upgrade and downgrade return SQL for the caller to run, so the test executes each
		// itself.
		db.execSQL(step.upgrade(db, 6, 7));
		db.execSQL(step.downgrade(db, 7, 6));
		Cursor cursor = db.rawQuery("SELECT * FROM measurement_details", null);
		// -1 means the downgrade removed machineUuid again.
		assertEquals(-1, cursor.getColumnIndex("machineUuid"));
		cursor.close();
		db.close();
	}

	@Test
	public void reportReadBackKeepsTheMachinesExcellentOffsetTolerance() {
		SoftFootReport stored = report("Fan 4");
		// A tolerance of 0.00005 is compared with a 1e-12 delta, so any rounding in storage or
		// reading would fail the test.
		stored.getMachine().setExcellentOffsetTolerance(0.00005);
		long id = reports.insert(stored);

		Cursor cursor = resolver.query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), null, null, null, null);
		cursor.moveToFirst();
		assertEquals(0.00005, new SoftFootReport(cursor).getMachine().getExcellentOffsetTolerance(), 1e-12);
		cursor.close();
	}

	@Test
	public void reportStoredOutsideUtcIsStampedWithTheCurrentTime() {
		TimeZone zone = TimeZone.getDefault();
		// With the default zone two hours from UTC, a stamp taken in local time would land two
		// hours away from the clock readings and outside the window.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			long before = System.currentTimeMillis();
			long id = reports.insert(report("Pump 3"));
			long after = System.currentTimeMillis();

			Cursor cursor = resolver.query(ReportsProvider.REPORTS_URI, new String[] {"created_at"}, "_id = ?",
					new String[] {String.valueOf(id)}, null);
			assertTrue(cursor.moveToFirst());
			long createdAt = cursor.getLong(0);
			cursor.close();
			// created_at must lie between the clock readings taken around the insert, both as
			// epoch milliseconds.
			assertTrue(before + " <= " + createdAt + " <= " + after, before <= createdAt && createdAt <= after);
		} finally {
			// The default zone is shared by the whole JVM, so it is put back even when an
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
