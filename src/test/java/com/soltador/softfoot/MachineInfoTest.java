/*
 * Robolectric tests of the machine information screen opened for a new measurement. They cover
 * saving typed values, loading a library machine by QR code after the camera permission is
 * granted, and deleting a chosen photo. Each test sets a fresh report and machine on the shared
 * TksaApplication and waits until the machine card has counted the library machines before acting.
 * Metric units are set before each test, and the static formatter and photo state are cleared
 * after it.
 */
package com.soltador.softfoot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.objects.MachinePhoto;
import com.soltador.softfoot.objects.SoftFootMachine;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import static com.soltador.activity.MachineLibraryTest.scan;
import static com.soltador.activity.MachineLibraryTest.storeMachine;
import static com.soltador.activity.MachineLibraryTest.waitFor;
import static com.soltador.softfoot.ReportJobsTest.storeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The machine information screen of a measurement.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineInfoTest {

	/**
	 * The application holds the current measurement and machine that the screen reads and writes,
	 * so the tests check results on it.
	 */
	private final TksaApplication app = (TksaApplication) RuntimeEnvironment.getApplication();

	@Before
	public void metricUnits() {
		// Another test's formatter may still be bound to that test's application.
		ValueFormatter.teardown();
		// Metric units fix how the typed distance is turned into the stored value.
		ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
	}

	@After
	public void resetFormatter() {
		ValueFormatter.teardown();
	}

	@After
	public void forgetMachinePhoto() {
		// The photo being edited is held process-wide.
		MachinePhoto.setPhotoPath(null);
		// The static path and bitmap would otherwise carry an edited photo into the next test.
		MachinePhoto.setMachineBitmap(null);
	}

	/**
	 * Opens the screen as the measurement screen does, on its new machine and report.
	 */
	private MachineInfoActivity open(int libraryMachines) throws Exception {
		// A new report and machine are set before the screen starts, because it works on the
		// application's current objects.
		app.setMeasurement(new SoftFootReport());
		app.setMachine(new SoftFootMachine());
		// Opens the screen for the front side, not the reverse side.
		Intent intent = new Intent(app, MachineInfoActivity.class).putExtra(CommonMachineInfoActivity.ON_REVERSE_SIDE_KEY, false);
		MachineInfoActivity info = Robolectric.buildActivity(MachineInfoActivity.class, intent).setup().get();
		// The id card is a child fragment of MachineInfoFragment, so it is found through that
		// fragment's child manager.
		MachineIdCard card = (MachineIdCard) info.getSupportFragmentManager().findFragmentByTag("MachineInfoFragment")
				.getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
		// The library count loads after setup. Waiting until it equals the expected number makes
		// the later steps start from a loaded card.
		waitFor("the library machines", () -> card.getNumberOfMachinesInLibrary() == libraryMachines);
		return info;
	}

	private static void type(TextView field, String text) {
		// Focuses the field, sets the text and sends the IME Done action, as the keyboard would,
		// so the field's editor action handling takes in the value.
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void doneSavesTheNewMachineAndReturnsTheUpdatedDistances() throws Exception {
		storeMachine("Pump 1", null);
		MachineInfoActivity info = open(1);

		type(info.findViewById(R.id.machine_id_text), "Press 7");
		type(info.findViewById(R.id.distance_ctom), "400");
		// The up button acts as Done: it saves and finishes with a result.
		info.findViewById(R.id.toolbar_up).performClick();

		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		// The result extras report that the distances changed.
		assertTrue(CommonMachineInfoActivity.getUpdatedDistances(shadowOf(info).getResultIntent().getExtras()));
		try (Cursor saved = app.getContentResolver().query(MachinesProvider.MACHINES_URI, null,
				"machines.machineid = ?", new String[]{"Press 7"}, null)) {
			assertTrue(saved.moveToFirst());
			// With metric units, the 400 typed is stored as 0.4 in lengthCToMU, that is divided by
			// 1000.
			assertEquals(0.4, saved.getDouble(saved.getColumnIndex("lengthCToMU")), 1e-9);
			// The saved row carries the uuid of the application's current machine.
			assertEquals(app.getMachine().getMachineUuid(), saved.getString(saved.getColumnIndex("machineUuid")));
		}
	}

	@Test
	public void findingAMachineByQrAfterTheFirstCameraGrantLoadsIt() throws Exception {
		// storeMachine returns the library machine's uuid, which the wait below compares with the
		// current machine.
		String pump = storeMachine("Pump 1", "QR-PUMP");
		MachineInfoActivity info = open(1);

		// The next button first requests the camera permission. The request code is read back so
		// the grant can be answered with the same code.
		info.findViewById(R.id.toolbar_next).performClick();
		int requestCode = shadowOf(info).getLastRequestedPermission().requestCode;
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A grant result of 0 is PERMISSION_GRANTED. The shadow grant comes first, so any later
		// permission check also passes.
		info.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{0});
		scan(info, "QR-PUMP");

		// Loading the scanned machine is asynchronous. It is done when the application's current
		// machine has the library machine's uuid.
		waitFor("the library machine", () -> pump.equals(app.getMachine().getMachineUuid()));
		assertEquals("Pump 1", ((TextView) info.findViewById(R.id.machine_id_text)).getText().toString());
	}

	@Test
	public void aDeletedPhotoStaysDeletedWhenDone() throws Exception {
		MachineInfoActivity info = open(0);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View photoCard = (View) info.findViewById(R.id.machine_photo).getParent();
		photoCard.findViewById(R.id.select_photo_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(info).getNextStartedActivityForResult();
		// Stores an 80 by 60 image and returns it as a file URI in place of the picker's answer.
		Uri picture = Uri.fromFile(new File(ImageHelper.generateFullPath(info, storeImage(80, 60))));
		// Delivers the picture to the request that select photo started, as the chooser would.
		shadowOf(info).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertNotNull(app.getMachine().getPhotoData());

		// No undo: the bar hides by itself and the photo's file goes.
		photoCard.findViewById(R.id.delete_button).performClick();
		// Advancing the looper by five seconds lets the bar's timeout run, so the deletion goes
		// through before Done is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		info.findViewById(R.id.toolbar_up).performClick();

		assertTrue(info.isFinishing());
		// After Done, the machine has neither photo data nor a thumbnail.
		assertNull(app.getMachine().getPhotoData());
		assertNull(app.getMachine().getThumbnail());
	}
}
