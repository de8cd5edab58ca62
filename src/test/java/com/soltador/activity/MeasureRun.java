/*
 * Drives the app's real screens under Robolectric through a demo soft foot measurement and gives
 * each test the pieces it asserts on. The constructor sets up the host once: a created
 * SensorService whose binder answers every bind, the needed permissions, and a metric formatter. A
 * test then goes from the grid to a tile, the measurement screen, the device selection, the
 * machine information and the feet. Each activity the screen starts is taken from its shadow,
 * built, driven, and its result fed back by hand. Every wait runs through frame(), which draws one
 * GL frame and advances the main looper by the wall time that frame took, and gives up after 20 s.
 */
package com.soltador.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonReportGridFragment;
import com.soltador.common.measurement.IMeasurementManager;
import com.soltador.common.service.SensorService;
import com.soltador.softfoot.GridActivity;
import com.soltador.softfoot.MachineInfoActivity;
import com.soltador.softfoot.R;
import com.soltador.softfoot.gl.GlFrames;
import com.soltador.softfoot.gl.MyGLSurfaceView;
import com.soltador.utilities.ValueFormatter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the soft foot measurement in demo mode as a user would, from the home grid. The host's
 * part is done here and nothing more: the sensor service's binder is handed to whoever binds it,
 * the GL view gets frames (GlFrames), and the clock of the main looper runs along with real time
 * (the demo units animate on the wall clock and the screen waits in real time).
 */
class MeasureRun {

	/** Machine distances entered in the machine information, in mm: S-C, C-M, M-F1, F1-F2. */
	static final String[] DISTANCES_MM = {"150", "250", "200", "400"};

	/**
	 * The application Robolectric set up for this test; tests read the ongoing measurement and the
	 * content resolver through it.
	 */
	final TksaApplication app = (TksaApplication) RuntimeEnvironment.getApplication();
	GridActivity grid;
	/**
	 * Replaced by every openStartedMeasurement and recreateMeasure, so tests must read these again
	 * rather than keep an older screen.
	 */
	MeasureActivity measure;
	ActivityController<MeasureActivity> measureController;
	/**
	 * The intent the grid started the screen with; returnToGrid delivers the result against it, so
	 * the grid takes it as the answer to its own request.
	 */
	private Intent mMeasureIntent;
	/**
	 * The current screen's 3D view; while it is null, frame() sleeps instead of drawing.
	 */
	private MyGLSurfaceView mGl;
	/**
	 * Wall time of the last tap; it starts at 0, so the first tap waits only for its button.
	 */
	private long mLastTap;

	MeasureRun() {
		// The service is created so that onBind returns its real binder; any bindService to that
		// component then receives this binder.
		SensorService service = Robolectric.buildService(SensorService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
				service.onBind(new Intent(app, SensorService.class)));
		// Granted up front so the device selection and sensor code find the Bluetooth and location
		// permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Another test's formatter may still be bound to that test's application.
		ValueFormatter.teardown();
		// Metric, so the DISTANCES_MM values are read as millimetres; the report then holds 150 as
		// 0.15.
		ValueFormatter.setUnit(app, ValueFormatter.DisplayUnit.METRIC);
	}

	/** Starts the app's launcher screen and waits for its tiles. */
	GridActivity startGrid() {
		return startGrid(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
	}

	GridActivity startGrid(Intent intent) {
		grid = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
		// A grid whose adapter is missing or empty has no tile to tap yet.
		waitFor("the grid's tiles", () -> tiles().getAdapter() != null && tiles().getAdapter().getCount() > 0);
		return grid;
	}

	GridView tiles() {
		return grid.findViewById(R.id.reportGridView);
	}

	/**
	 * Linear scan of the adapter's ids; -1 means no tile has that id, which tests use to check
	 * that a tile is absent.
	 */
	int tilePosition(long id) {
		for (int i = 0; i < tiles().getAdapter().getCount(); i++) {
			if (tiles().getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	void tapTile(long id) {
		int position = tilePosition(id);
		assertTrue("no tile " + id, position >= 0);
		// The tile's view is built from the adapter, because the click goes through the grid's
		// item listener with both position and id.
		tiles().performItemClick(tiles().getAdapter().getView(position, null, tiles()), position, id);
	}

	/** Taps the grid's tile and opens the measurement screen it starts. */
	void openMeasurementFromTile(long tile) {
		tapTile(tile);
		openStartedMeasurement();
	}

	/** Opens the measurement screen the grid started, for a result with request code 1. */
	void openStartedMeasurement() {
		// Consumes the grid's next start-for-result, so a second call without a new tap finds
		// nothing and fails.
		ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		assertNotNull("the tile started nothing", started);
		assertEquals(MeasureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		mMeasureIntent = started.intent;
		measureController = Robolectric.buildActivity(MeasureActivity.class, started.intent).setup();
		takeMeasureScreen();
	}

	/**
	 * Recreates the measurement screen as a rotation does (its state saved and restored) and gives
	 * the new 3D view its surface.
	 */
	void recreateMeasure() {
		measureController.recreate();
		takeMeasureScreen();
	}

	/** Takes the controller's measurement screen and gives its 3D view a surface. */
	private void takeMeasureScreen() {
		measure = measureController.get();
		mGl = measure.findViewById(R.id.gl_surface_view);
		// Gives the view an 800 by 480 surface before frame() draws on it through GlFrames.
		GlFrames.surface(mGl, 800, 480);
	}

	/** From the grid to the first foot: demo units, then the machine distances. */
	void startNewMeasurement() {
		startGrid();
		openMeasurementFromTile(CommonReportGridFragment.ACTION_NEW_MEASUREMENT);
		// The measurement screen itself asks for the devices; the demo mode button finishes that
		// activity with its result.
		Intent select = nextStarted(SelectDeviceActivity.class);
		SelectDeviceActivity devices = Robolectric.buildActivity(SelectDeviceActivity.class, select).setup().get();
		devices.findViewById(R.id.demo_mode_button).performClick();
		returnResult(devices, select);

		Intent infoIntent = nextStarted(MachineInfoActivity.class);
		MachineInfoActivity info = Robolectric.buildActivity(MachineInfoActivity.class, infoIntent).setup().get();
		// Runs 300 ms of frames on the information screen before the fields are filled.
		frames(300);
		int[] fields = {R.id.distance_stoc, R.id.distance_ctom, R.id.distance_mtof1, R.id.distance_f1tof2};
		for (int i = 0; i < fields.length; i++) {
			TextView field = info.findViewById(fields[i]);
			// Each field is focused, filled and confirmed with Done in turn, as an on-screen
			// keyboard would commit it.
			field.requestFocus();
			field.setText(DISTANCES_MM[i]);
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		// The up button finishes the screen; returnResult checks that before it delivers the
		// result.
		info.findViewById(R.id.toolbar_up).performClick();
		returnResult(info, infoIntent);
		// The new measurement is ready once foot one asks for its loose reading.
		waitForStep(R.string.NavMeasurePos1Key, R.string.MeasureLooseKey);
	}

	/** Waits until the screen has started the activity, and takes its intent. */
	Intent nextStarted(Class<? extends Activity> type) {
		// Peeks without consuming, so if an activity of another type is next in the queue, this
		// wait times out instead of skipping past it.
		waitFor(type.getSimpleName(), () -> {
			Intent next = shadowOf(measure).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(measure).getNextStartedActivity();
	}

	/** Hands the finished activity's result back to the measurement screen. */
	void returnResult(Activity finished, Intent startedWith) {
		// Fails if the activity has not finished, because until then its result code is not final.
		assertTrue(finished.isFinishing());
		shadowOf(measure).receiveResult(startedWith, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Gives the screen 200 ms of frames to act on the result.
		frames(200);
	}

	/** Hands the measurement screen's result back to the grid, once it has closed. */
	void returnToGrid() {
		assertTrue(measure.isFinishing());
		// The closed screen runs the rest of its lifecycle before the grid gets the result.
		measureController.pause().stop().destroy();
		shadowOf(grid).receiveResult(mMeasureIntent, shadowOf(measure).getResultCode(), shadowOf(measure).getResultIntent());
		// Runs what the grid posted in answer to the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String title() {
		return ((TextView) measure.findViewById(R.id.title)).getText().toString();
	}

	View button(int id) {
		return measure.findViewById(id);
	}

	boolean usable(int id) {
		View button = button(id);
		// Counts as usable only when present, shown (itself and all its ancestors visible and
		// attached) and enabled.
		return button != null && button.isShown() && button.isEnabled();
	}

	String recordText() {
		return ((com.gc.materialdesign.views.ButtonRectangle) button(R.id.record_button)).getTextView().getText().toString();
	}

	void waitForStep(int title, int recordText) {
		// Joins the title and the record label, for example foot one's title with the loose label;
		// the same string names the wait in the failure message.
		String expected = measure.getString(title) + " / " + measure.getString(recordText);
		waitFor(expected, () -> (title() + " / " + recordText()).equals(expected) && usable(R.id.record_button));
	}

	/** Taps a button once it can be tapped, a second after the last tap (quicker taps are ignored). */
	void tap(int id) {
		// Keeps more than 1.1 s of wall time between taps, so each of two taps in a row is taken.
		waitFor(measure.getResources().getResourceEntryName(id), () -> usable(id) && System.currentTimeMillis() > mLastTap + 1100);
		mLastTap = System.currentTimeMillis();
		button(id).performClick();
	}

	/**
	 * Takes the eight readings of a pass: each foot loose, then tightened. Each reading is taken
	 * once the demo units have reached the step's position.
	 */
	void takeEightReadings(int resultTitle) {
		int[] feet = {R.string.NavMeasurePos1Key, R.string.NavMeasurePos2Key, R.string.NavMeasurePos3Key, R.string.NavMeasurePos4Key};
		for (int foot : feet) {
			for (int step : new int[]{R.string.MeasureLooseKey, R.string.MeasureTightenedKey}) {
				waitForStep(foot, step);
				// 2.5 s of frames let the demo units move to the step's position before the
				// reading.
				frames(2500);
				tap(R.id.record_button);
				// Done once the title or the record label changes, which shows the screen moved
				// past the step just recorded before the loop looks for the next one.
				waitFor("the reading of " + measure.getString(foot), () -> !title().equals(measure.getString(foot))
						|| !recordText().equals(measure.getString(step)));
			}
		}
		// After the eighth reading the screen shows the result whose title was passed in.
		waitFor(measure.getString(resultTitle), () -> title().equals(measure.getString(resultTitle)));
	}

	IMeasurementManager manager() {
		try {
			// The manager is a private field declared on BaseSensorActivity and read reflectively
			// from the current screen; a missing field or refused access becomes an
			// IllegalStateException.
			Field field = BaseSensorActivity.class.getDeclaredField("mMeasurementManager");
			field.setAccessible(true);
			return (IMeasurementManager) field.get(measure);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws GL frames for about the given time, running the main looper along. */
	void frames(long millis) {
		// Runs whole frames, so the time spent can exceed millis by up to one frame.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			frame();
		}
	}

	private void frame() {
		long start = System.currentTimeMillis();
		// Draws only while a live screen has its view; otherwise it sleeps 20 ms, so the waits
		// still take real time.
		if (mGl != null && !measure.isDestroyed()) {
			GlFrames.frame(mGl);
		} else {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Advances the looper clock by the frame's real duration, at least 1 ms so time always
		// moves, which keeps scheduled callbacks in step with the wall clock the demo units run
		// on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, System.currentTimeMillis() - start)));
	}

	/** Runs frames until the condition holds, for at most 20 s. */
	void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked before each frame, so a condition that already holds returns at
		// once; the deadline is checked only while it is false.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			frame();
		}
	}
}
