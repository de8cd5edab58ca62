/*
 * Drives the report screens end to end under Robolectric: reports are stored straight through the
 * database helper, opened by tapping their tile on the home grid, then edited, given photos and a
 * signature, shared or viewed as PDF and deleted. Each outcome is checked on the screen and again
 * through the reports provider. Activities are built by hand from the intents the previous screen
 * recorded, and results go back with the recorded request, so each test follows the order a user
 * would. Loaders and image work run off the main thread, so most steps idle the main looper until
 * a condition holds. An after-test hook drains the loader pool so no load outlives its test.
 */
package com.soltador.softfoot;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.activity.EditReportActivity;
import com.soltador.activity.ReportActivity;
import com.soltador.common.activity.EditSignatureActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.object.ReduceBitmapSize;
import com.soltador.common.view.SignatureView;
import com.soltador.objects.Company;
import com.soltador.objects.MeasurementResult;
import com.soltador.objects.ReportPicture;
import com.soltador.softfoot.helper.ReportFragmentHelper;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.dao.SoftFootDetailsDAO;
import com.soltador.softfoot.persistence.helper.ReportDBHelper;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report jobs, each from the grid: open, edit, photos, sign, share as PDF, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

	/** Idles the main looper until the condition holds (loaders and inflation run on other threads). */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds, each idling the main looper and then sleeping 10 ms, so a condition
		// gets roughly three seconds of wall time plus the idled work before the test fails.
		for (int i = 0; i < 300; i++) {
			// The check comes right after idling, so a condition met by work just posted to the
			// main thread is seen at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The sleep gives background threads time to post their results before the next idle.
			Thread.sleep(10);
		}
		// Reached only when every round passes without the condition; fail throws, so the method
		// never returns normally from here.
		fail("timed out waiting for " + what);
	}

	/**
	 * Lets the loads that a test's screens started in the background (a report screen loads its
	 * report again once it is deleted) finish within the test: a result that lands in the next
	 * test reaches a screen whose provider is gone.
	 */
	@After
	public void finishLoads() throws Exception {
		// The androidx loaders run their background work on this static pool, so reading it by
		// reflection lets the hook see loads started by any screen; get takes null because the
		// field is static.
		Field field = Class.forName("androidx.loader.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
		// Done means no thread busy and nothing queued; checking only the active count would pass
		// while a queued load had not yet started.
		waitFor("the background loads", () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
		// One more idle delivers the results the finished loads posted to the main thread, so none
		// is left to arrive in the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog on show (its click is handled on the main looper). */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The latest dialog must be an androidx AlertDialog or the cast throws; this idle runs the
		// handler the click posted, so callers can check the database or the screen right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small image file in the app's files, as the app stores photos; returns its file name. */
	static String storeImage(int width, int height) {
		// Only the generated name is returned; callers that store results and signatures build the
		// full path again with generateFullPath, while machine and extra photos keep the bare
		// name.
		String name = ImageHelper.generateFilename();
		ImageHelper.storeImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
				ImageHelper.generateFullPath(RuntimeEnvironment.getApplication(), name));
		return name;
	}

	/** A report as a measurement leaves it: company, machine, distances, results, photos, signature. */
	static long storeFullReport() {
		SoftFootReport report = new SoftFootReport();
		report.setName("Pump 7");
		report.setCompany(new Company("ACME", "Jane"));
		report.setNotes("Checked after repair");
		report.setDisplayUnit(ValueFormatter.DisplayUnit.METRIC);
		report.getMachine().setMachineId("P-7");
		report.getMachine().setLengthSToC(0.1);
		report.getMachine().setLengthCToM(0.2);
		report.getMachine().setLengthMToF1(0.3);
		report.getMachine().setLengthF1ToF2(0.4);
		// The machine photo is stored by bare file name.
		report.getMachine().setPhotoData(storeImage(40, 30));
		MeasurementResult asFound = new SoftFootMeasurementResult();
		// Results and, further down, the signature are stored by full path instead.
		asFound.setImageData(ImageHelper.generateFullPath(RuntimeEnvironment.getApplication(), storeImage(50, 20)));
		report.setResultAsFound(asFound);
		MeasurementResult asCorrected = new SoftFootMeasurementResult();
		asCorrected.setImageData(ImageHelper.generateFullPath(RuntimeEnvironment.getApplication(), storeImage(50, 20)));
		report.setResultAsCorrected(asCorrected);
		report.getExtraPhotos().add(new ReportPicture(null, storeImage(30, 30), 0));
		report.setSignatureFile(ImageHelper.generateFullPath(RuntimeEnvironment.getApplication(), storeImage(60, 20)));
		report.setSignatureDate(new Date());
		// Inserts below the UI and returns the new row id, which the tests use both to find the
		// tile and to query the provider.
		return new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(report);
	}

	/** Taps the report's tile on the grid and starts the report screen it asks for. */
	static ReportActivity openFromGrid(long id) throws Exception {
		// tileIds lists the ids in adapter order, so indexOf gives the tile's position, or -1 when
		// the report is not on the grid.
		GridView grid = GridTest.startGrid(4);
		int position = GridTest.tileIds(grid).indexOf(id);
		// performItemClick needs a view for the position, so one is built from the adapter rather
		// than taken from laid-out children.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, id);
		// The grid's activity only records the intent; the report screen is built from it by hand
		// next.
		Intent intent = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		final ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		// The sheet counts as ready only once the report is loaded and its image view generated,
		// both of which happen off the main thread.
		waitFor("the report sheet", () -> fragment(activity).getReport() != null && fragment(activity).isImageViewGenerated());
		return activity;
	}

	static CommonReportFragment fragment(Activity activity) {
		// The activity must be a ReportActivity; the fragment is found by its tag and is null
		// until the activity has added it.
		return (CommonReportFragment) ((ReportActivity) activity).getSupportFragmentManager().findFragmentByTag(CommonReportFragment.TAG);
	}

	static String text(View sheet, int id) {
		return ((TextView) sheet.findViewById(id)).getText().toString();
	}

	/**
	 * The caller must close the cursor.
	 */
	static Cursor row(long id, String... columns) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ReportsProvider.REPORTS_URI,
				columns, "_id = ?", new String[] {String.valueOf(id)}, null);
		// When no row matches, moveToFirst leaves the cursor before the first row, so only
		// getCount is meaningful, as the delete test uses it.
		c.moveToFirst();
		return c;
	}

	@Test
	public void openShowsTheReportSheetAndStoresItsThumbnail() throws Exception {
		long id = storeFullReport();
		ReportActivity activity = openFromGrid(id);

		View sheet = activity.findViewById(R.id.report_view);
		assertEquals("ACME", text(sheet, R.id.company));
		assertEquals("Jane", text(sheet, R.id.operator));
		assertEquals("P-7", text(sheet, R.id.machine_id));
		assertEquals("Checked after repair", text(sheet, R.id.notes));
		assertFalse(text(sheet, R.id.date).isEmpty());
		// The stored lengths 0.1 and 0.4 are expected back as text starting 100 and 400 under the
		// metric unit, so only the leading digits are checked and any unit suffix is left out.
		assertTrue(text(sheet, R.id.length_stoc).startsWith("100"));
		assertTrue(text(sheet, R.id.length_f2).startsWith("400"));
		assertNotNull(((ImageView) sheet.findViewById(R.id.result_found_image)).getDrawable());
		assertNotNull(((ImageView) sheet.findViewById(R.id.result_corrected_image)).getDrawable());
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.machine_photo).getVisibility());
		// A BitmapDrawable, not just any drawable, shows that the signature file was decoded into
		// the view.
		assertTrue(((ImageView) sheet.findViewById(R.id.signature_image)).getDrawable() instanceof BitmapDrawable);
		assertFalse(text(sheet, R.id.signature_date).isEmpty());
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.report_extra_photos_page).getVisibility());
		assertEquals("Pump 7", ((TextView) activity.findViewById(R.id.title)).getText().toString());

		// Opening the report is expected to mark it read and store a thumbnail of the sheet, both
		// checked in the provider's row.
		Cursor c = row(id, "unread", "thumbnail");
		assertEquals(0, c.getInt(0));
		assertNotNull(c.getBlob(1));
		c.close();
	}

	/** Starts the activity that the given activity asked for, as Android would. */
	static <A extends Activity> A startNext(Activity from, Class<A> type) {
		// Takes the next recorded start, so each call consumes one intent; the class name check
		// fails the test if a different screen was asked for.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, as Android would for a newly started screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished activity back to the activity that started it for it. */
	static void returnResult(Activity from, Activity to) {
		// Consumes the pending request, so it must still be queued; edit only peeks at it, which
		// leaves it here to be found.
		ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
		// The request's own intent goes back with the result, so the receiving activity matches it
		// to the request code it used.
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Opens the report editor from the report screen's toolbar. */
	static EditReportActivity edit(ReportActivity report) throws Exception {
		// The tests use this helper only on reports without a signature; on a signed report the
		// same click first shows a warning, as the signed-edit test handles by hand.
		report.findViewById(R.id.right_action).performClick();
		// Peeked, not taken, so returnResult can later find the same request.
		ShadowActivity.IntentForResult request = shadowOf(report).peekNextStartedActivityForResult();
		assertEquals(12234, request.requestCode);
		final EditReportActivity editor = Robolectric.buildActivity(EditReportActivity.class, request.intent).setup().get();
		// The cards are filled after creation; a non-empty name field marks them done, so every
		// report given here must have a name.
		waitFor("the editor's cards", () -> ((EditText) editor.findViewById(R.id.report_name_input)).getText().length() > 0);
		return editor;
	}

	@Test
	public void editASignedReportAfterTheWarningSavesTheNewValues() throws Exception {
		long id = storeFullReport();
		ReportActivity report = openFromGrid(id);

		// The full report carries a signature, so the click shows a warning dialog instead of
		// starting the editor at once.
		report.findViewById(R.id.right_action).performClick();
		// The report is signed: editing first asks, then removes the signature.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		confirm();
		Cursor signed = row(id, "signaturedata");
		assertTrue(signed.isNull(0));
		signed.close();

		// Peeked so that returnResult can take the same request once the editor finishes.
		ShadowActivity.IntentForResult request = shadowOf(report).peekNextStartedActivityForResult();
		final EditReportActivity editor = Robolectric.buildActivity(EditReportActivity.class, request.intent).setup().get();
		waitFor("the editor's cards", () -> ((EditText) editor.findViewById(R.id.report_name_input)).getText().length() > 0);
		assertEquals("ACME", ((EditText) editor.findViewById(R.id.company_name_input)).getText().toString());
		((EditText) editor.findViewById(R.id.report_name_input)).setText("Pump 8");
		((EditText) editor.findViewById(R.id.company_name_input)).setText("Globex");
		((EditText) editor.findViewById(R.id.operator_name_input)).setText("Joe");
		((EditText) editor.findViewById(R.id.notes_input)).setText("Shimmed the back feet");
		// Done saves and finishes the editor; the edits reach the report screen only once its
		// result is handed back.
		editor.findViewById(R.id.done_button).performClick();
		assertTrue(editor.isFinishing());

		returnResult(editor, report);
		final View sheet = report.findViewById(R.id.report_view);
		// The report screen reloads after the result, so the company text is polled until it
		// changes.
		waitFor("the new values on the report", () -> "Globex".equals(text(sheet, R.id.company)));
		assertEquals("Joe", text(sheet, R.id.operator));
		assertEquals("Shimmed the back feet", text(sheet, R.id.notes));
		assertEquals("Pump 8", ((TextView) report.findViewById(R.id.title)).getText().toString());

		// A fresh grid shows the renamed tile, so the rename reached the provider the grid reads.
		GridView grid = GridTest.startGrid(4);
		View tile = grid.getAdapter().getView(GridTest.tileIds(grid).indexOf(id), null, grid);
		assertEquals("Pump 8", ((TextView) tile.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void photosFromTheChooserAreStoredAndARemovedOneComesBackWithUndo() throws Exception {
		// Both permissions are granted before the editor opens, the state in which the chooser
		// below is expected.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		SoftFootReport plain = new SoftFootReport();
		plain.setName("Fan 2");
		String oldPhoto = storeImage(30, 30);
		plain.getExtraPhotos().add(new ReportPicture(null, oldPhoto, 0));
		long id = new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(plain);
		EditReportActivity editor = edit(openFromGrid(id));
		// The same file URI is returned as the picked picture for both the machine photo and the
		// new extra photo.
		Uri picture = Uri.fromFile(new File(ImageHelper.generateFullPath(editor, storeImage(80, 60))));

		// Machine photo: the chooser offers the gallery and the camera; the gallery returns a picture.
		View photoCard = (View) editor.findViewById(R.id.machine_photo).getParent();
		// The photo button starts a chooser for result: its main intent picks content and its
		// first extra intent is the camera.
		photoCard.findViewById(R.id.select_photo_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
				((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
		// Returning the picture's URI sets the machine photo, which the now visible delete button
		// confirms.
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(View.VISIBLE, photoCard.findViewById(R.id.delete_button).getVisibility());

		// The stored extra photo is removed; the bar hides by itself and its file goes.
		ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.photos_grid)).getChildAt(0);
		// The first row holds the first slots; deleting in slot 0 removes the photo stored with
		// the report.
		row.getChildAt(0).findViewById(R.id.delete_button).performClick();
		// Five seconds of looper time let the undo bar time out, after which the photo's file is
		// expected to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(new File(ImageHelper.generateFullPath(editor, oldPhoto)).exists());

		// A new extra photo in the second slot.
		row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.photos_grid)).getChildAt(0);
		// Slot 1 is used so the stored photo row can show that the new photo keeps the slot it was
		// added in.
		row.getChildAt(1).findViewById(R.id.select_photo_button).performClick();
		chooser = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(12345 + 1, chooser.requestCode); // extra photo, slot 1
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));

		// Removing the machine photo offers undo; undo brings it back.
		photoCard.findViewById(R.id.delete_button).performClick();
		// The removal shows at once: the select button is back while the undo bar is still up.
		assertEquals(View.VISIBLE, photoCard.findViewById(R.id.select_photo_button).getVisibility());
		Dialog undoBar = ShadowDialog.getLatestDialog();
		assertTrue(undoBar.isShowing());
		// The undo button is found by its text inside the bar's window.
		findText(undoBar.getWindow().getDecorView(), "Undo").performClick();
		assertFalse(undoBar.isShowing());
		assertEquals(View.VISIBLE, photoCard.findViewById(R.id.delete_button).getVisibility());

		// Done saves the report; the row's photo name must point at an existing file and a
		// thumbnail must be stored.
		editor.findViewById(R.id.done_button).performClick();
		Cursor c = row(id, "photodata", "thumbnail");
		assertTrue(new File(ImageHelper.generateFullPath(editor, c.getString(0))).exists());
		assertNotNull(c.getBlob(1));
		c.close();
		Cursor photos = RuntimeEnvironment.getApplication().getContentResolver().query(ReportsProvider.PHOTOS_URI,
				new String[] {"photoIndex", "photoData"}, "reportId = ?", new String[] {String.valueOf(id)}, null);
		// Only the new photo remains, at index 1: the removed slot 0 photo is not stored again and
		// the new one does not move down to 0.
		assertEquals(1, photos.getCount());
		photos.moveToFirst();
		assertEquals(1, photos.getInt(0));
		assertTrue(new File(ImageHelper.generateFullPath(editor, photos.getString(1))).exists());
		photos.close();
	}

	@Test
	public void removingAnOldReportsPhotosKeepsTheSlotsAndTheOngoingMeasurementsPhotos() throws Exception {
		SoftFootReport ongoing = new SoftFootReport();
		ongoing.getExtraPhotos().add(new ReportPicture(null, storeImage(30, 30), 0));
		((TksaApplication) RuntimeEnvironment.getApplication()).setMeasurement(ongoing);
		SoftFootReport old = new SoftFootReport();
		old.setName("Fan 7");
		String stuck = storeImage(30, 30);
		old.getExtraPhotos().add(new ReportPicture(null, stuck, 0));
		old.getExtraPhotos().add(new ReportPicture(null, storeImage(30, 30), 1));
		long id = new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(old);
		EditReportActivity editor = edit(openFromGrid(id));
		// The first photo's file can't be deleted: a folder with something in it stands in its place.
		File file = new File(ImageHelper.generateFullPath(editor, stuck));
		// Deleting the file and making a non-empty folder under the same name makes any later
		// delete of that path fail.
		assertTrue(file.delete() && new File(file, "busy").mkdirs());

		ViewGroup grid = editor.findViewById(R.id.photos_grid);
		// Each pass deletes the photo in one slot of the first row, slot 0 then slot 1, and idles
		// five seconds so each undo bar times out.
		for (int slot = 0; slot < 2; slot++) {
			((ViewGroup) grid.getChildAt(0)).getChildAt(slot).findViewById(R.id.delete_button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		// Removing photos leaves the grid at its full size.
		assertEquals(2, grid.getChildCount()); // six slots, three a row
		editor.findViewById(R.id.done_button).performClick();
		Cursor photos = RuntimeEnvironment.getApplication().getContentResolver().query(ReportsProvider.PHOTOS_URI,
				null, "reportId = ?", new String[] {String.valueOf(id)}, null);
		// No photo rows remain, even though one photo's file could not be deleted.
		assertEquals(0, photos.getCount());
		photos.close();
		// The ongoing measurement's photo entry is still there after the stored report's photos
		// were removed.
		assertNotNull(ongoing.getExtraPhotos().get(0));
	}

	/**
	 * Depth-first search of the view tree that returns the first TextView whose text equals the
	 * given string, or null when none does.
	 */
	static View findText(View root, String text) {
		// contentEquals compares the characters of whatever CharSequence the view holds, so styled
		// text matches too.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Sends a whole gesture: the first pair is the down point, each later pair a move, and the
	 * last pair is repeated for the up; for 10,10,40,30,80,15 that is down at (10,10) at time t,
	 * moves to (40,30) at t+2 and (80,15) at t+4, and up at (80,15) at t+6, so pairs must come in
	 * even numbers.
	 */
	static void stroke(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	@Test
	public void theSignatureDrawnIsStoredAndShownWithItsDate() throws Exception {
		SoftFootReport plain = new SoftFootReport();
		plain.setName("Fan 3");
		long id = new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(plain);
		ReportActivity report = openFromGrid(id);
		EditReportActivity editor = edit(report);

		// The signature card is the parent of the line view, and the click goes to that card's own
		// parent.
		View card = (View) editor.findViewById(R.id.line).getParent();
		((View) card.getParent()).performClick();
		// startNext fails the test if the click asked for any screen other than the signature pad.
		EditSignatureActivity pad = startNext(editor, EditSignatureActivity.class);
		SignatureView signature = pad.findViewById(R.id.signature);
		assertFalse(signature.hasUserSigned());
		// One stroke is enough for the pad to count as signed.
		stroke(signature, 10, 10, 40, 30, 80, 15);
		assertTrue(signature.hasUserSigned());
		pad.findViewById(R.id.done_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		// The result intent carries the drawn bitmap back to the editor.
		assertNotNull(EditSignatureActivity.getBitmap(shadowOf(pad).getResultIntent()));

		returnResult(pad, editor);
		// The editor fills in the signature date as soon as the pad's result arrives, before
		// anything is saved.
		assertFalse(((TextView) editor.findViewById(R.id.date)).getText().toString().isEmpty());
		editor.findViewById(R.id.done_button).performClick();
		Cursor c = row(id, "signaturedata", "signaturedate");
		// Signature data is stored as a full file path, so File can test it directly.
		assertTrue(new File(c.getString(0)).exists());
		assertFalse(c.isNull(1));
		c.close();

		returnResult(editor, report);
		final View sheet = report.findViewById(R.id.report_view);
		// The report screen reloads after the editor's result, so the date is polled.
		waitFor("the signature on the report", () -> !text(sheet, R.id.signature_date).isEmpty());
		assertNotNull(((ImageView) sheet.findViewById(R.id.signature_image)).getDrawable());
	}

	@Test
	@Config(shadows = HostPdfDocument.class)
	public void shareAndShowWriteTheReportAsPdfAndHandItOnThroughTheFileProvider() throws Exception {
		long id = storeFullReport();
		ReportActivity report = openFromGrid(id);

		// The share intent is checked for a PDF type and a content URI from the app's file
		// provider rather than a file URI.
		shadowOf(report).clickMenuItem(1); // Share as PDF
		Intent send = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.soltador.softfoot.provider", stream.getAuthority());

		// The file is written whole before the intent hands it on.
		File pdf = new File(new File(Environment.getExternalStorageDirectory(), "tksa11"), stream.getLastPathSegment());
		// The URI's last segment names the file inside the tksa11 folder of external storage, and
		// a non-empty file there shows the PDF was written before the intent went out.
		assertTrue(pdf.length() > 0);
		// US-ASCII keeps the PDF's text structure readable; non-ASCII bytes decode to replacement
		// characters, but the keys checked below still match.
		String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
		assertTrue(content.startsWith("%PDF"));
		// Page 1 and the extra photos page, each as large as the sheet's page.
		assertTrue(content, content.contains("/Count 2"));
		// 794 is the expected page width; the height is left open.
		assertTrue(content, content.contains("/MediaBox [0 0 794 "));

		// View as PDF opens a viewer on the file written anew.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfViewer");
		IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
		pdfs.addDataType("application/pdf");
		// Registers an activity for viewing PDFs in the package manager, the state in which View
		// as PDF is expected to start one.
		shadowOf(report.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(report.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
		// Deleting the file first shows that viewing writes it again rather than reusing the
		// shared one.
		assertTrue(pdf.delete());
		shadowOf(report).clickMenuItem(2); // View as PDF
		Intent view = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(stream, view.getData());
		assertTrue(pdf.length() > 0);

		// A file where the folder should be: no PDF can be written, so nothing is handed on.
		File folder = pdf.getParentFile();
		// Replacing the folder with a plain file leaves nowhere to write the PDF.
		assertTrue(pdf.delete() && folder.delete() && folder.createNewFile());
		shadowOf(report).clickMenuItem(2);
		shadowOf(report).clickMenuItem(1);
		// Earlier starts were already taken, so null here means neither menu item started
		// anything.
		assertNull(shadowOf(report).getNextStartedActivity());
	}

	@Test
	public void deleteFromTheGridAndFromTheReportScreen() throws Exception {
		long first = storeFullReport();
		long second = storeFullReport();
		// The ongoing measurement carries the first report's id, so deleting that report is
		// expected to clear it from the application.
		SoftFootReport ongoing = new SoftFootReport();
		ongoing.setId(first);
		((TksaApplication) RuntimeEnvironment.getApplication()).setMeasurement(ongoing);

		// On the grid: a long press on the tile asks, then deletes.
		GridView grid = GridTest.startGrid(5);
		int position = GridTest.tileIds(grid).indexOf(first);
		// The listener is called directly with the report's position and id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), position, first);
		confirm();
		final GridView shown = grid;
		// The tile goes only after the grid reloads, so its ids are polled.
		waitFor("the tile to go", () -> !GridTest.tileIds(shown).contains(first));
		assertEquals(0, row(first, "_id").getCount());
		assertNull(((TksaApplication) RuntimeEnvironment.getApplication()).getOngoingMeasurement());

		// On the report screen: the menu's delete asks, deletes and closes the screen.
		ReportActivity report = openFromGrid(second);
		// Delete asks first; confirming deletes the row and finishes the report screen.
		shadowOf(report).clickMenuItem(3); // Delete report
		confirm();
		assertTrue(report.isFinishing());
		assertEquals(0, row(second, "_id").getCount());
	}

	@Test
	public void aReportThatArrivesAfterTheSheetIsLaidOutIsShownAndCanBeShared() throws Exception {
		// The screen is opened on id 999, for which nothing is stored.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("EXTRA_REPORT_ID", 999L);
		final ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		final ViewGroup sheet = activity.findViewById(R.id.report_view);
		// No such report yet: the sheet is laid out, but no preview and no thumbnail are made.
		waitFor("the sheet's layout", () -> sheet.getChildCount() > 0);
		// Fifty idle-and-sleep rounds, about half a second, give the load for the missing report
		// time to settle before the asserts.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(fragment(activity).isImageViewGenerated());
		assertNull(fragment(activity).getReportHelper());

		// The item URI's first row is the report itself, which the SoftFootReport constructor
		// reads.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, storeFullReport()), null, null, null, null);
		c.moveToFirst();
		// A report set by hand on a sheet that is already laid out must still build the preview
		// and the helper.
		fragment(activity).setReport(new SoftFootReport(c));
		c.close();
		waitFor("the preview", () -> fragment(activity).isImageViewGenerated());
		assertEquals("ACME", text(sheet, R.id.company));
		assertNotNull(fragment(activity).getReportHelper());
	}

	@Test
	public void aReportSheetFilledAgainForAReportWithoutSerialsOrResultsClearsThem() throws Exception {
		ReportActivity activity = openFromGrid(storeFullReport());
		View sheet = activity.findViewById(R.id.report_view);
		// The loaded report is changed in memory only; the helper fills the sheet from the object,
		// not from the database.
		SoftFootReport measured = (SoftFootReport) fragment(activity).getReport();
		measured.setSerialDeviceUnitS("S-1042");
		measured.setSerialDeviceUnitM("M-2077");
		// One helper fills the same sheet twice, so the second fill must clear what the first one
		// set.
		ReportFragmentHelper helper = new ReportFragmentHelper();
		helper.attachReportData(sheet, measured);
		assertEquals("S-1042", text(sheet, R.id.serial_no_unit_s));
		assertNotNull(((ImageView) sheet.findViewById(R.id.result_found_image)).getDrawable());

		SoftFootReport plain = new SoftFootReport();
		plain.setName("Fan 5");
		// The plain report has no serials and no result images.
		helper.attachReportData(sheet, plain);
		assertEquals("", text(sheet, R.id.serial_no_unit_s));
		assertEquals("", text(sheet, R.id.serial_no_unit_m));
		// An image view cleared with setImageBitmap(null) keeps its BitmapDrawable, without a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.result_found_image)).getDrawable()).getBitmap());
	}

	@Test
	public void aPhotoTakenWhileTheEditorIsRecreatedIsStillAdded() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		SoftFootReport plain = new SoftFootReport();
		plain.setName("Fan 6");
		ReportActivity report = openFromGrid(new ReportDBHelper(new SoftFootDetailsDAO(RuntimeEnvironment.getApplication())).insert(plain));
		report.findViewById(R.id.right_action).performClick();
		ActivityController<EditReportActivity> controller = Robolectric.buildActivity(EditReportActivity.class,
				shadowOf(report).peekNextStartedActivityForResult().intent).setup();
		waitFor("the editor's cards", () -> ((EditText) controller.get().findViewById(R.id.report_name_input)).getText().length() > 0);

		((View) controller.get().findViewById(R.id.machine_photo).getParent()).findViewById(R.id.select_photo_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The camera is the chooser's first extra intent, and its EXTRA_OUTPUT is the file the
		// camera is to write.
		Uri output = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes its picture while the editor is recreated behind it.
		new File(output.getPath()).getParentFile().mkdirs();
		// The picture is written before the editor is rebuilt, as with a camera that finishes
		// while the editor is in the background.
		ImageHelper.storeImage(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), output.getPath());
		// recreate destroys the editor and builds a new instance, so the result below reaches an
		// instance that never started the camera.
		controller.recreate();
		EditReportActivity editor = controller.get();
		waitFor("the editor's cards", () -> ((EditText) editor.findViewById(R.id.report_name_input)).getText().length() > 0);

		// The result carries no intent, so the picture can only be found at the output path.
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		View photoCard = (View) editor.findViewById(R.id.machine_photo).getParent();
		assertEquals(View.VISIBLE, photoCard.findViewById(R.id.delete_button).getVisibility());
	}

	@Test
	public void aPickedPhotoIsDecodedReduced() {
		// A 2000 by 1200 image is expected back between 256 and 512 pixels wide, so the decoder
		// scales it down rather than loading the full size.
		String name = storeImage(2000, 1200);
		Bitmap reduced = ReduceBitmapSize.decodeFile(
				new File(ImageHelper.generateFullPath(RuntimeEnvironment.getApplication(), name)));
		assertTrue(reduced.getWidth() + "x" + reduced.getHeight(), reduced.getWidth() <= 512 && reduced.getWidth() >= 256);
		// A missing file gives null rather than an exception.
		assertNull(ReduceBitmapSize.decodeFile(new File("/no/such/file.png")));
	}
}
