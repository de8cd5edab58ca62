/*
 * Runs end-to-end scenarios of a demo soft foot measurement, each on a fresh MeasureRun. They
 * cover starting a measurement, the eight readings and their result, saving through the reports
 * provider, a correction pass, leaving and resuming, rotation, pausing during a reading, and the
 * sensor status. Results are checked against byRule, which uses the readings the calculation
 * itself holds, so the checks do not depend on the values the demo units produce. Native graphics
 * mode uses real graphics rather than shadows, so the screens draw actual bitmaps.
 */
package com.soltador.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.soltador.calculation.SoftFootCalculation;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.activity.ShowInfoActivity;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;
import com.soltador.common.measurement.state.NotMeasuringState;
import com.soltador.common.view.statusviews.SelectHardwareRow;
import com.soltador.common.view.statusviews.SerialNumberRow;
import com.soltador.objects.IMeasurementResult;
import com.soltador.objects.MeasurementResult;
import com.soltador.softfoot.GridActivity;
import com.soltador.softfoot.R;
import com.soltador.softfoot.measurement.AssistanceActivity;
import com.soltador.softfoot.objects.SoftFootMeasurementResult;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.softfoot.persistence.providers.reports.ReportsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The soft foot measurement from the home grid, in demo mode, to a saved report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {

	/**
	 * Created anew for every test, so no screen or field carries over from another test.
	 */
	private MeasureRun run;

	/**
	 * Each test gets its own service binding, permissions and metric formatter through the
	 * MeasureRun constructor.
	 */
	@Before
	public void host() {
		run = new MeasureRun();
	}

	/** Closes the measurement screen, which stops its background filter thread. */
	@After
	public void closeScreen() {
		// Skipped when no screen was opened or a test already destroyed it through returnToGrid.
		if (run.measure != null && !run.measure.isDestroyed()) {
			run.measureController.pause().stop().destroy();
		}
	}

	/**
	 * The frame distortion of each foot by the rule, from the readings the calculation holds (pairs
	 * FL, BR, FR, BL, loose then tightened): 2 (F1-F2) [(S_T - S_L) - (M_T - M_L)] / (S-C + C-M +
	 * 2 * 0.009), returned as FL, FR, BL, BR.
	 */
	private static double[] byRule(SoftFootCalculation readings) {
		// Metres from the typed millimetres: F1-F2 of 400 gives a base of 0.4, and S-C 150 plus
		// C-M 250 plus 0.018 gives 0.418.
		double base = 0.4, separation = 0.15 + 0.25 + 0.018;
		double[] pair = new double[4];
		for (int i = 0; i < 4; i++) {
			// Readings come in pairs per foot, index 2i loose and 2i+1 tightened, so i = 0
			// compares positions 0 and 1.
			double s = readings.getStationaryPos(2 * i + 1) - readings.getStationaryPos(2 * i);
			double m = readings.getMovablePos(2 * i + 1) - readings.getMovablePos(2 * i);
			// For example, if the stationary unit moved 0.001 more than the movable one: 2 * 0.4 *
			// 0.001 / 0.418 ≈ 0.001914.
			pair[i] = 2 * base * (s - m) / separation;
		}
		// The pair order FL, BR, FR, BL becomes FL, FR, BL, BR by taking pair 0, 2, 3, then 1.
		return new double[]{pair[0], pair[2], pair[3], pair[1]};
	}

	/** The feet as the result stores them: FL, FR, BL, BR. */
	private static double[] feet(IMeasurementResult stored) {
		MeasurementResult result = (MeasurementResult) stored;
		// The stored result keeps the four feet in its angle and offset fields, in this order.
		return new double[]{result.getHorizontalAngle(), result.getHorizontalOffset(), result.getVerticalAngle(), result.getVerticalOffset()};
	}

	private static void assertFeet(double[] expected, IMeasurementResult result) {
		double[] actual = feet(result);
		for (int i = 0; i < 4; i++) {
			// The failure message names the foot's index; a tolerance of 1e-6 allows for rounding.
			assertEquals("foot " + i, expected[i], actual[i], 1e-6);
		}
	}

	@Test
	public void newMeasurementFromTheGridAsksForTheFirstFoot() {
		// A prior report in the application, which the new measurement must replace rather than
		// reuse.
		SoftFootReport previous = new SoftFootReport();
		run.app.setMeasurement(previous);

		run.startNewMeasurement();

		SoftFootReport report = (SoftFootReport) run.app.getOngoingMeasurement();
		assertNotSame(previous, report);
		// These serials come from the demo units chosen during device selection.
		assertEquals("Demo 1", report.getSerialDeviceUnitS());
		assertEquals("Demo 2", report.getSerialDeviceUnitM());
		// The 150 and 400 mm typed on the information screen are held in metres.
		assertEquals(0.15, report.getMachine().getLengthSToC(), 1e-9);
		assertEquals(0.4, report.getMachine().getLengthF1ToF2(), 1e-9);
	}

	@Test
	public void eightReadingsGiveTheAsFoundResult() {
		run.startNewMeasurement();

		run.takeEightReadings(R.string.NavResultAsFoundKey);

		// The expected values come from the readings stored in the calculation after the pass.
		double[] expected = byRule((SoftFootCalculation) run.manager().getCalculations());
		// Rules out a match where both the rule and the result are all zero.
		assertTrue("the demo has soft foot", Math.abs(expected[0]) + Math.abs(expected[1]) + Math.abs(expected[2]) + Math.abs(expected[3]) > 1e-5);
		assertFeet(expected, run.app.getOngoingMeasurement().getResultAsFound());
		// Once the as-found result shows, both remeasure and adjust are offered.
		run.waitFor("Remeasure and Adjust", () -> run.usable(R.id.remeasure_button) && run.usable(R.id.align_button));
	}

	@Test
	public void doneSavesTheReportAndTheGridShowsIt() {
		// Set before the measurement starts, because a new report takes the company and operator
		// from the settings when it is created.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("company", "Acme").putString("operator", "Ann").commit();
		run.startNewMeasurement();
		run.takeEightReadings(R.string.NavResultAsFoundKey);
		// Kept to compare with what the provider stores.
		double[] found = feet(run.app.getOngoingMeasurement().getResultAsFound());

		run.tap(R.id.done_button);

		assertEquals(Activity.RESULT_OK, shadowOf(run.measure).getResultCode());
		// Read before returnToGrid, because afterwards the application no longer holds the
		// measurement.
		long id = run.app.getOngoingMeasurement().getId();
		run.returnToGrid();
		assertNull("the measurement is over", run.app.getOngoingMeasurement());
		// The grid lists the saved report under its id, and the resume tile is gone because
		// nothing is ongoing.
		run.waitFor("the report's tile", () -> run.tilePosition(id) >= 0);
		assertEquals(-1, run.tilePosition(CommonReportGridFragment.ACTION_RESUME_MEASUREMENT));

		// The report URI with the id yields the report row first and the as-found result row next,
		// each parsed by its own constructor.
		try (Cursor rows = run.app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), null, null, null, null)) {
			assertTrue(rows.moveToFirst());
			SoftFootReport stored = new SoftFootReport(rows);
			assertEquals("Demo 1", stored.getSerialDeviceUnitS());
			assertEquals("Demo 2", stored.getSerialDeviceUnitM());
			assertEquals("Acme", stored.getCompany().getCompany());
			assertEquals("Ann", stored.getCompany().getOperator());
			assertEquals(0.25, stored.getMachine().getLengthCToM(), 1e-6);
			assertTrue(rows.moveToNext());
			SoftFootMeasurementResult asFound = new SoftFootMeasurementResult(rows);
			assertFeet(found, asFound);
			assertNotNull("the result image", asFound.getImageData());
		}

		// Tapping the saved report's tile opens ReportActivity; the test waits for the serial
		// field to be filled instead of reading it once.
		run.tapTile(id);
		Intent opened = shadowOf(run.grid).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), opened.getComponent().getClassName());
		Activity report = Robolectric.buildActivity(ReportActivity.class, opened).setup().get();
		run.waitFor("the report's serial numbers", () -> {
			TextView serial = report.findViewById(R.id.serial_no_unit_s);
			return serial != null && "Demo 1".contentEquals(serial.getText());
		});
	}

	@Test
	public void correctionPassEndsInTheAsCorrectedResult() {
		run.startNewMeasurement();
		run.takeEightReadings(R.string.NavResultAsFoundKey);
		double[] found = feet(run.app.getOngoingMeasurement().getResultAsFound());

		// Adjust leads to the shim correction step, whose assistance screen shows the expected
		// label in its fourth row.
		run.tap(R.id.align_button);
		run.waitFor("the shim correction", () -> run.title().equals(run.measure.getString(R.string.NavCorrectionShimKey)));
		run.tap(R.id.assistance_button);
		Intent assistance = run.nextStarted(AssistanceActivity.class);
		Activity help = Robolectric.buildActivity(AssistanceActivity.class, assistance).setup().get();
		assertEquals(help.getString(R.string.AssistanceRowFourTypeKey), ((TextView) help.findViewById(R.id.row_four_type)).getText().toString());

		// Remeasure runs a second pass of eight readings that ends at the as-corrected result.
		run.tap(R.id.remeasure_button);
		run.takeEightReadings(R.string.NavResultAsCorrectedKey);

		SoftFootReport report = (SoftFootReport) run.app.getOngoingMeasurement();
		// The calculation now holds the second pass, so the rule applies to it, while the as-found
		// result must still match the first pass.
		assertFeet(byRule((SoftFootCalculation) run.manager().getCalculations()), report.getResultAsCorrected());
		assertFeet(found, report.getResultAsFound());
		run.tap(R.id.done_button);
		try (Cursor rows = run.app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, report.getId()), null, null, null, null)) {
			// One report row plus one row for each result.
			assertEquals("report, as found, as corrected", 3, rows.getCount());
		}
	}

	@Test
	public void backKeepsTheMeasurementAndResumeReturnsToTheStep() {
		run.startNewMeasurement();
		// Two readings, foot one loose and tightened, leave the screen at foot two loose.
		run.tap(R.id.record_button);
		run.waitForStep(R.string.NavMeasurePos1Key, R.string.MeasureTightenedKey);
		run.tap(R.id.record_button);
		run.waitForStep(R.string.NavMeasurePos2Key, R.string.MeasureLooseKey);
		SoftFootReport report = (SoftFootReport) run.app.getOngoingMeasurement();
		SoftFootCalculation before = (SoftFootCalculation) run.manager().getCalculations();
		// Two of the stored readings are noted to compare after resuming.
		double firstS = before.getStationaryPos(0), secondM = before.getMovablePos(1);

		// Back closes the screen with RESULT_CANCELED, but the application keeps the very same
		// report instance.
		run.measure.onBackPressed();
		run.waitFor("the screen to close", () -> run.measure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(run.measure).getResultCode());
		run.returnToGrid();
		assertTrue(run.app.getOngoingMeasurement() == report);
		// A dynamic shortcut is published for the kept measurement, and it targets the grid.
		Intent shortcut = run.app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
		assertEquals(GridActivity.class.getName(), shortcut.getComponent().getClassName());

		// The shortcut opens the grid, which shows the resume tile and resumes the measurement.
		run.startGrid(shortcut);
		assertTrue(run.tilePosition(CommonReportGridFragment.ACTION_RESUME_MEASUREMENT) >= 0);
		run.openStartedMeasurement();
		run.waitForStep(R.string.NavMeasurePos2Key, R.string.MeasureLooseKey);
		SoftFootCalculation after = (SoftFootCalculation) run.manager().getCalculations();
		// The restored calculation is at state 2 and holds both noted readings exactly.
		assertEquals(2, after.getMeasureState());
		assertEquals(firstS, after.getStationaryPos(0), 1e-12);
		assertEquals(secondM, after.getMovablePos(1), 1e-12);
		assertTrue(run.app.getOngoingMeasurement() == report);
	}

	@Test
	public void resumeOnTheResultShowsItAndDoneSavesTheReport() {
		run.startNewMeasurement();
		run.takeEightReadings(R.string.NavResultAsFoundKey);
		// Back from the result screen also keeps the measurement ongoing.
		run.measure.onBackPressed();
		run.waitFor("the screen to close", () -> run.measure.isFinishing());
		run.returnToGrid();

		// The GL thread restores the result and posts the screen's update to the UI thread.
		run.startGrid();
		// The resumed screen must show the result again with done usable before done is tapped.
		run.openMeasurementFromTile(CommonReportGridFragment.ACTION_RESUME_MEASUREMENT);
		run.waitFor("the result again", () -> run.title().equals(run.measure.getString(R.string.NavResultAsFoundKey))
				&& run.usable(R.id.done_button));
		run.tap(R.id.done_button);

		assertEquals(Activity.RESULT_OK, shadowOf(run.measure).getResultCode());
		long id = run.app.getOngoingMeasurement().getId();
		try (Cursor rows = run.app.getContentResolver().query(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, id), null, null, null, null)) {
			// Only the report and as-found rows, because no correction pass was run.
			assertEquals("report, as found", 2, rows.getCount());
		}
	}

	@Test
	public void recreatedScreenDuringDeviceSelectionKeepsRunning() {
		run.startGrid();
		run.openMeasurementFromTile(CommonReportGridFragment.ACTION_NEW_MEASUREMENT);
		// Consumes the first screen's selection start, so the next check sees only the one from
		// the recreated screen.
		run.nextStarted(SelectDeviceActivity.class);

		// Rotated while the device selection is open: there is no step yet, and the screen restores that.
		run.recreateMeasure();

		// The new screen starts the device selection again; after half a second the manager is
		// still not measuring and the screen stays open.
		run.nextStarted(SelectDeviceActivity.class);
		run.frames(500);
		assertTrue(run.manager().getCurrentMeasureState() instanceof NotMeasuringState);
		assertFalse(run.measure.isFinishing());
	}

	@Test
	public void pauseDuringARecordingLetsRecordAgain() {
		run.startNewMeasurement();

		// Pausing and resuming while the first reading is being recorded must still let a second
		// tap record it and move on to tightened.
		run.tap(R.id.record_button);
		run.measureController.pause().resume();
		run.tap(R.id.record_button);

		run.waitForStep(R.string.NavMeasurePos1Key, R.string.MeasureTightenedKey);
	}

	@Test
	public void statusButtonOpensTheSensorStatus() {
		run.startNewMeasurement();

		// The status fragment is found by its tag; the wait lasts until it is visible and the
		// movable unit's battery reads 50 %, and the other fields are then checked directly.
		run.tap(R.id.sensor_status_button);
		run.waitFor("the sensor status", () -> {
			AbstractSensorStatusFragment status = (AbstractSensorStatusFragment) run.measure.getSupportFragmentManager()
					.findFragmentByTag(AbstractSensorStatusFragment.TAG);
			return status != null && status.isVisible() && status.getView().findViewById(R.id.battery_m) != null
					&& "50 %".contentEquals(((TextView) status.getView().findViewById(R.id.battery_m)).getText());
		});
		AbstractSensorStatusFragment status = (AbstractSensorStatusFragment) run.measure.getSupportFragmentManager()
				.findFragmentByTag(AbstractSensorStatusFragment.TAG);
		assertEquals(run.measure.getString(R.string.SensorStatusConnectedKey), text(status, R.id.connection_status));
		assertEquals("no warning is on", run.measure.getString(R.string.SetupOKSensorStatusKey), text(status, R.id.warning_text));
		assertEquals("Demo 1", text(status, R.id.serial_s));
		assertEquals("Demo 2", text(status, R.id.serial_m));
		// The detector value is a decimal with either a point or a comma as separator.
		assertTrue(text(status, R.id.detector_unit_s).matches("-?\\d+[.,]\\d+"));
		assertTrue(text(status, R.id.rotation_unit_m).length() > 0);

		// The serial number row starts the info screen and the hardware row starts the device
		// selection, both through the measurement screen.
		status.getChildFragmentManager().findFragmentByTag(SerialNumberRow.TAG).getView().performClick();
		run.nextStarted(ShowInfoActivity.class);
		status.getChildFragmentManager().findFragmentByTag(SelectHardwareRow.TAG).getView().performClick();
		run.nextStarted(SelectDeviceActivity.class);
	}

	private static String text(AbstractSensorStatusFragment status, int id) {
		// Reads, by id, a text view inside the status fragment's view.
		return ((TextView) status.getView().findViewById(id)).getText().toString();
	}
}
