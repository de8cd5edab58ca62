/*
 * Robolectric tests that drive the machine library end to end. Rows are inserted straight through
 * MachinesProvider, the app starts on its grid, and each next screen is built from the intent the
 * previous one started. Results are passed back by hand with receiveResult, from details to
 * library and from library to grid. Loaders query off the main thread, so every check after an
 * action goes through waitFor, which idles the main looper until the condition holds.
 * ValueFormatter is reset around each test and set to metric, so typing 250 into a distance field
 * stores 0.25.
 */
package com.soltador.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soltador.common.R;
import com.soltador.common.activity.BarcodeReaderActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.BarcodeReaderFragment;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.common.view.AutoResettingEditText;
import com.soltador.common.view.SKFEditText;
import com.soltador.objects.Machine;
import com.soltador.softfoot.GridActivity;
import com.soltador.softfoot.GridTest;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The machine library, from the grid's library tile.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineLibraryTest {

	/**
	 * Set by openLibrary; the alignment test delivers the library's result to this activity.
	 */
	private GridActivity grid;
	/**
	 * Kept so the library's result can be returned against the grid's original request.
	 */
	private ShadowActivity.IntentForResult libraryStart;
	/**
	 * Static because details is static. It holds the intent of the latest details start, so the
	 * alignment test can return the details result to the library. Each call to details overwrites
	 * it.
	 */
	private static Intent detailsStart;

	@Before
	public void metricUnits() {
		// Another test's formatter may still be bound to that test's application.
		ValueFormatter.teardown();
		// Binds the formatter to this test's application after clearing any earlier binding.
		ValueFormatter.setUnit(RuntimeEnvironment.getApplication(), ValueFormatter.DisplayUnit.METRIC);
	}

	@After
	public void resetFormatter() {
		ValueFormatter.teardown();
	}

	// ------- helpers, also used by MachineInfoTest -------

	/**
	 * Idles the main looper until the condition holds (loaders query on background threads).
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 10 ms each, so roughly three seconds before giving up.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs pending main-thread work, so the final check sees it; a failure names
		// what was awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	public static String storeMachine(String machineId, String tag) {
		ContentValues values = new ContentValues();
		values.put("machineid", machineId);
		values.put("tagUUID", tag);
		// The provider returns the new row's uri, and its last segment is the uuid the tests later
		// compare with getMachineUuid. A null tag stores NULL.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MachinesProvider.MACHINES_URI, values).getLastPathSegment();
	}

	/**
	 * The machine's row, or null when it is deleted.
	 */
	public static ContentValues machineRow(String uuid) {
		// Try-with-resources closes the cursor; the uuid appended to the uri selects a single row.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid), null, null, null, null)) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	/**
	 * A 640x480 NV21 camera frame (the camera's default preview) showing the text as a QR code.
	 */
	public static byte[] qrFrame(String text) throws Exception {
		int width = 640, height = 480;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full-size luma plane followed by a quarter-size interleaved chroma plane: 640
		// × 480 × 3 / 2 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Filling with 128 leaves the chroma neutral; the luma part is overwritten below.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Centres the code in the frame; a 300 by 300 code sits at an offset of 170 across
				// and 90 down.
				int cx = x - (width - code.getWidth()) / 2, cy = y - (height - code.getHeight()) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				// Only the luma plane is drawn: dark modules get a low value, everything else a
				// high one.
				frame[y * width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return frame;
	}

	/**
	 * Runs the barcode reader started for a result, shows it the code through the camera and hands
	 * its result back to the activity that started it.
	 */
	public static void scan(Activity caller, String text) throws Exception {
		// Takes the next pending start and asserts it is the barcode reader.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(BarcodeReaderActivity.class.getName(), started.intent.getComponent().getClassName());
		// Registers a camera so Camera.open(0) succeeds under the shadow camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, started.intent).setup().get();
		BarcodeReaderFragment fragment = (BarcodeReaderFragment) reader.getSupportFragmentManager()
				.findFragmentByTag(BarcodeReaderFragment.TAG);
		SurfaceView preview = fragment.getView().findViewById(R.id.camera_preview);
		// There is no real surface, so the surface callback and one preview frame are fed to the
		// fragment by hand.
		fragment.surfaceCreated(preview.getHolder());
		fragment.onPreviewFrame(qrFrame(text), Camera.open(0));
		// A decoded code must finish the reader with RESULT_OK from that one frame.
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		Intent result = shadowOf(reader).getResultIntent();
		assertEquals(text, ((Barcode) result.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY)).rawValue);
		// Delivered against started.intent, so the caller sees the request it made.
		shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	/**
	 * Presses the positive button of the dialog on screen.
	 */
	public static void confirm() {
		latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button's handler posted, such as a delete or an update.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog latestAlertDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails when the latest dialog is not an AppCompat AlertDialog or has already been
		// dismissed.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return (AlertDialog) dialog;
	}

	/**
	 * Starts the app on its grid and opens the library from the library tile.
	 */
	private MachineLibraryActivity openLibrary(int machines) throws Exception {
		GridView tiles = GridTest.startGrid(3);
		grid = (GridActivity) tiles.getContext();
		// The tile's position is looked up by its id, so the test does not depend on the tile
		// order.
		tiles.performItemClick(null, GridTest.tileIds(tiles).indexOf((long) CommonReportGridFragment.ACTION_LIBRARY),
				CommonReportGridFragment.ACTION_LIBRARY);
		libraryStart = shadowOf(grid).getNextStartedActivityForResult();
		// Drops the same start from the plain started-activity queue, so later
		// getNextStartedActivity checks see only newer starts.
		shadowOf(grid).getNextStartedActivity();
		MachineLibraryActivity library = Robolectric.buildActivity(MachineLibraryActivity.class, libraryStart.intent).setup().get();
		// Waits until the list shows the expected number of rows; the lists here are short enough
		// for every row to be a child.
		waitFor("the machine list", () -> list(library).getChildCount() == machines);
		return library;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.list);
	}

	/**
	 * Matches by title text; returns null when no visible row has that id.
	 */
	private static View row(Activity activity, String machineId) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (machineId.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Opens the details screen the library started for a machine.
	 */
	private static MachineLibraryDetailsActivity details(Activity library, String uuid) throws Exception {
		// Stored in detailsStart as well, for the test that returns the details result to the
		// library.
		Intent started = detailsStart = shadowOf(library).getNextStartedActivityForResult().intent;
		assertEquals(MachineLibraryDetailsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(uuid, started.getStringExtra("ARG_MACHINE_UUID"));
		MachineLibraryDetailsActivity details = Robolectric.buildActivity(MachineLibraryDetailsActivity.class, started).setup().get();
		// The id field fills only after the machine has loaded, so an empty field means not ready.
		waitFor("the machine's details", () -> details.findViewById(R.id.machine_id_text) != null
				&& ((TextView) details.findViewById(R.id.machine_id_text)).length() > 0);
		return details;
	}

	/**
	 * Focus, text, then the done action, because the tests expect the fields to save or reject on
	 * that action.
	 */
	private static void type(TextView field, String text) {
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	// ------- one test per job -------

	@Test
	public void listFiltersAsYouTypeAndOpensTheDetails() throws Exception {
		String pump = storeMachine("Pump 1", null);
		storeMachine("Fan 2", null);
		MachineLibraryActivity library = openLibrary(2);
		// With machines present, the empty-list text stays hidden.
		assertEquals(((TextView) library.findViewById(R.id.no_machines_text)).getVisibility(), View.GONE);

		((SearchView) library.findViewById(R.id.search)).setQuery("um", false);
		waitFor("the filtered list", () -> list(library).getChildCount() == 1 && row(library, "Pump 1") != null);

		row(library, "Pump 1").findViewById(R.id.title).performClick();
		MachineLibraryDetailsActivity details = details(library, pump);
		assertEquals("Pump 1", ((TextView) details.findViewById(R.id.machine_id_text)).getText().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aLargeScreenShowsTheDetailsBesideTheListAndStartsTheAlignmentFromThere() throws Exception {
		String pump = storeMachine("Pump 1", null);
		MachineLibraryActivity library = openLibrary(1);
		assertEquals(View.VISIBLE, library.findViewById(R.id.no_machine_text).getVisibility());

		row(library, "Pump 1").findViewById(R.id.title).performClick();
		// On a large screen, no details activity starts; the details show in a pane of the
		// library.
		assertNull(shadowOf(library).getNextStartedActivity());
		waitFor("the details pane", () -> "Pump 1".equals(
				((TextView) library.findViewById(R.id.machine_id_text)).getText().toString()));

		// From the pane, the library itself finishes with the selected machine as a parcelable
		// extra.
		library.findViewById(R.id.right_action).performClick();
		waitFor("the library to close", library::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
		Machine machine = shadowOf(library).getResultIntent().getParcelableExtra("EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT");
		assertEquals(pump, machine.getMachineUuid());
	}

	@Test
	public void deleteAsksFirstAndTakesTheMachineOffTheList() throws Exception {
		String fan = storeMachine("Fan 2", null);
		storeMachine("Pump 1", null);
		MachineLibraryActivity library = openLibrary(2);

		row(library, "Fan 2").findViewById(R.id.delete).performClick();
		// Without confirming, nothing is deleted; the check then waits for the list and the
		// provider row.
		confirm();

		waitFor("the shorter list", () -> list(library).getChildCount() == 1);
		assertNull(row(library, "Fan 2"));
		// machineRow returns null once the provider has no row for the uuid.
		assertNull(machineRow(fan));
	}

	@Test
	public void aMachinesReportsAreListedAndOneOpens() throws Exception {
		String pump = storeMachine("Pump 1", null);
		SoftFootReport report = new SoftFootReport();
		report.setName("Check of pump 1");
		report.getMachine().setMachineUuid(pump);
		report.getMachine().setMachineId("Pump 1");
		// The report is linked to the library machine only through its uuid and id on the report's
		// machine.
		long reportId = new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(report);
		MachineLibraryActivity library = openLibrary(1);

		TextView reports = row(library, "Pump 1").findViewById(R.id.reports);
		// The row's reports label counts the machine's reports.
		assertEquals("1 report", reports.getText().toString());
		reports.performClick();
		waitFor("the report list", () -> library.findViewById(R.id.back) != null && list(library).getChildCount() == 1);
		assertEquals("Check of pump 1", ((TextView) list(library).getChildAt(0).findViewById(R.id.title)).getText().toString());

		// The report id is passed as the item id; the opened ReportActivity must carry the same
		// id.
		list(library).performItemClick(list(library).getChildAt(0), 0, reportId);
		Intent opened = shadowOf(library).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(reportId, opened.getLongExtra("EXTRA_REPORT_ID", -1));
	}

	@Test
	public void editingAMachineRefusesAnotherMachinesIdAndSavesTheRest() throws Exception {
		String pump = storeMachine("Pump 1", "QR-PUMP");
		storeMachine("Fan 2", null);
		MachineLibraryActivity library = openLibrary(2);
		row(library, "Pump 1").findViewById(R.id.title).performClick();
		MachineLibraryDetailsActivity details = details(library, pump);

		AutoResettingEditText machineId = details.findViewById(R.id.machine_id_text);
		// Another machine's id shows the exists hint and leaves the stored id unchanged; a free id
		// is saved at once.
		type(machineId, "Fan 2");
		assertEquals(details.getString(R.string.MachineIDHintExistsKey), ((TextView) details.findViewById(R.id.hint)).getText().toString());
		assertEquals("Pump 1", machineRow(pump).getAsString("machineid"));
		type(machineId, "Pump 3");
		assertEquals("Pump 3", machineRow(pump).getAsString("machineid"));
		// An ID can't be erased: blank text goes back to the saved one.
		type(machineId, " ");
		assertEquals("Pump 3", machineId.getText().toString());
		assertEquals("Pump 3", machineRow(pump).getAsString("machineid"));

		// The first-foot distance is typed first. Typing the coupling-to-unit distance afterwards
		// stores 0.25 and moves the stored total to 0.25 + 0.30 = 0.55, because the library keeps
		// the foot distance from the coupling.
		type((SKFEditText) details.findViewById(R.id.distance_mtof1), "300");
		type((SKFEditText) details.findViewById(R.id.distance_ctom), "250");
		assertEquals(0.25, machineRow(pump).getAsDouble("lengthCToMU"), 1e-9);
		assertEquals(0.55, machineRow(pump).getAsDouble("lengthCToMF1"), 1e-9);

		// The photo: the camera's picture becomes the machine's photo.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		details.findViewById(R.id.select_photo_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The picture comes back as a bitmap in the "data" extra; both the photo name and the
		// thumbnail bytes must then be stored.
		Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(details).receiveResult(chooser.intent, Activity.RESULT_OK, picture);
		assertNotNull(machineRow(pump).getAsString("photodata"));
		assertNotNull(machineRow(pump).getAsByteArray("thumbnail"));

		// The QR code: removing it asks first.
		details.findViewById(R.id.qr_code_row).performClick();
		confirm();
		assertNull(machineRow(pump).getAsString("tagUUID"));
		waitFor("the add label", () -> details.getString(R.string.AddQRCodeKey).equals(
				((TextView) details.findViewById(R.id.qr_code_select)).getText().toString()));
	}

	@Test
	public void qrCodesAttachFindAndAreRefusedWhenUsed() throws Exception {
		String pump = storeMachine("Pump 1", null);
		String fan = storeMachine("Fan 2", null);
		MachineLibraryActivity library = openLibrary(2);
		row(library, "Pump 1").findViewById(R.id.title).performClick();
		MachineLibraryDetailsActivity details = details(library, pump);

		// Attach: the first scan asks for the camera, the grant goes on to the reader.
		details.findViewById(R.id.qr_code_row).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The grant result 0 is PackageManager.PERMISSION_GRANTED, so the details screen goes on
		// to start the reader.
		details.onRequestPermissionsResult(shadowOf(details).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.CAMERA}, new int[]{0});
		scan(details, "QR-0001");
		assertEquals("QR-0001", machineRow(pump).getAsString("tagUUID"));

		// Find: scanning from the list selects the machine with that code.
		library.findViewById(R.id.qr_scan).performClick();
		scan(library, "QR-0001");
		// details checks that the started details carry the pump's uuid.
		details(library, pump);

		// Used: the same code can't go on another machine.
		library.findViewById(R.id.qr_scan).performClick();
		// A code that no machine carries shows the not-found dialog instead of opening details.
		scan(library, "QR-9999");
		assertEquals(library.getString(R.string.MachineLibraryNoMachineFoundKey),
				((TextView) latestAlertDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		row(library, "Fan 2").findViewById(R.id.title).performClick();
		MachineLibraryDetailsActivity fanDetails = details(library, fan);
		fanDetails.findViewById(R.id.qr_code_row).performClick();
		// The permission is already granted, so this tap starts the reader directly.
		scan(fanDetails, "QR-0001");
		assertEquals(fanDetails.getString(R.string.MachineQRCodeAlreadyUsedKey),
				((TextView) latestAlertDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// The refused code must not be written to the fan's row.
		assertNull(machineRow(fan).getAsString("tagUUID"));
	}

	@Test
	public void startingAnAlignmentHandsTheMachineToTheGrid() throws Exception {
		String pump = storeMachine("Pump 1", null);
		MachineLibraryActivity library = openLibrary(1);
		row(library, "Pump 1").findViewById(R.id.title).performClick();
		MachineLibraryDetailsActivity details = details(library, pump);

		details.findViewById(R.id.right_action).performClick();
		waitFor("the details to close", details::isFinishing);
		// The results are chained by hand, from details to library and then library to grid, as
		// the system would deliver them.
		shadowOf(library).receiveResult(detailsStart, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertTrue(library.isFinishing());
		shadowOf(grid).receiveResult(libraryStart.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());

		// The grid keeps the chosen machine on the application object as a SoftFootMachine, then
		// starts the measuring activity for a result.
		Machine machine = ((TksaApplication) RuntimeEnvironment.getApplication()).getMachine();
		assertTrue(machine instanceof SoftFootMachine);
		assertEquals(pump, machine.getMachineUuid());
		assertEquals("Pump 1", machine.getMachineId());
		Intent measure = shadowOf(grid).getNextStartedActivityForResult().intent;
		assertEquals("com.soltador.activity.MeasureActivity", measure.getComponent().getClassName());
	}
}
