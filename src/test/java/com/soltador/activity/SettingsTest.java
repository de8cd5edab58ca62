/*
 * Checks the settings screen card by card, each through the place that reads its preference: new
 * reports built by MeasureActivityHelper, the value formatter, the default shared preferences, or
 * the activity the card starts. open() builds SettingsActivity, optionally swaps in another
 * settings fragment, and keeps that fragment's child manager, where each card is tagged by its
 * class's simple name. Every click is followed by 200 ms of looper time so posted work settles
 * before the asserts. Process-wide formatter and unit state is cleared before each test.
 */
package com.soltador.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.fragment.CommonSettingsFragment;
import com.soltador.common.helper.MeasureActivityHelper;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.view.cards.AndroidSettingsCard;
import com.soltador.common.view.cards.AngularErrorCard;
import com.soltador.common.view.cards.ExtendedFilterCard;
import com.soltador.common.view.cards.ImperialUnitCard;
import com.soltador.common.view.cards.MeasurementOptionsCard;
import com.soltador.common.view.cards.MeasuringHardwareCard;
import com.soltador.common.view.cards.MeasuringUnitCard;
import com.soltador.common.view.cards.ReportTemplateCard;
import com.soltador.common.view.cards.SensorValuesCard;
import com.soltador.objects.CommonReport;
import com.soltador.softfoot.GridTest;
import com.soltador.softfoot.R;
import com.soltador.softfoot.fragment.SettingsFragment;
import com.soltador.softfoot.objects.SoftFootReport;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tile, and each settings card's preference as its reader sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** CommonSettingsFragment with all its cards, as a settings screen of another app would use it. */
	public static class AllCardsSettingsFragment extends CommonSettingsFragment {
		/**
		 * Both overrides are left empty, so when the hosted fragment asks for a device or logo
		 * refresh, nothing happens.
		 */
		@Override
		public void updateDevices() {
		}

		@Override
		public void updateLogo() {
		}
	}

	/**
	 * The activity from the last open() call.
	 */
	private SettingsActivity mActivity;
	/**
	 * The child fragment manager of the shown settings fragment; its fragments are the cards,
	 * tagged by class simple name.
	 */
	private FragmentManager mCards;

	/** Both hold process-wide state that earlier tests (other applications) may have left. */
	@Before
	public void resetStatics() {
		ValueFormatter.teardown();
		// With no units set, the hardware card starts on demo units.
		MeasuringUnitManager.setStationary(null);
		MeasuringUnitManager.setMovable(null);
	}

	private static void idle() {
		// 200 ms of main-looper time runs the tasks that clicks and results posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void open(Fragment settings) {
		// Only created here, because a replacement fragment has to be in place before the screen
		// starts.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).create();
		mActivity = controller.get();
		if (settings != null) {
			// commitNow replaces it synchronously, so the fragment and its cards exist when the
			// activity starts.
			mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, settings, "all").commitNow();
		}
		controller.start().resume().visible();
		idle();
		// Without a replacement, the activity's own SettingsFragment is found by its tag.
		Fragment fragment = settings != null ? settings : mActivity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
		mCards = fragment.getChildFragmentManager();
	}

	private View card(Class<?> card, int id) {
		View root = mCards.findFragmentByTag(card.getSimpleName()).getView();
		// An id of 0 returns the card's root view, for cards that are clicked as a whole.
		return id == 0 ? root : root.findViewById(id);
	}

	private void click(Class<?> card, int id) {
		card(card, id).performClick();
		idle();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	/** A new report, as the measurement screen creates it from the settings. */
	private CommonReport newReport() {
		// A new report is built on each call, so it reflects the settings as they stand at that
		// moment.
		return new MeasureActivityHelper<SoftFootReport>(mActivity).createReport(SoftFootReport.class);
	}

	@Test
	public void settingsTileOpensSettings() throws Exception {
		// The settings tile has id -3; its position comes from the grid's list of tile ids, and
		// the click passes no view.
		GridView tiles = GridTest.startGrid(3);
		Activity grid = (Activity) tiles.getContext();
		tiles.performItemClick(null, GridTest.tileIds(tiles).indexOf(-3L), -3);
		idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportTemplateCardSetsCompanyOperatorAndLogoOfNewReports() {
		open(null);
		EditText company = (EditText) card(ReportTemplateCard.class, R.id.company_name);
		company.setText(" Acme ");
		// Done commits the field; the spaces around the company name are trimmed in what new
		// reports carry.
		company.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText operator = (EditText) card(ReportTemplateCard.class, R.id.operator_name);
		operator.setText("Ann");
		operator.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Acme", newReport().getCompany().getCompany());
		assertEquals("Ann", newReport().getCompany().getOperator());

		// Pick a logo: the chooser's result is stored as a file whose name new reports carry.
		shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// With the permissions granted above, the button starts a chooser for a result.
		click(ReportTemplateCard.class, R.id.select_photo_button);
		ShadowActivity.IntentForResult chooser = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// The chosen image comes back as a bitmap in the data extra; the card stores it as a file
		// whose name new reports carry.
		shadowOf(mActivity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", logo));
		idle();
		String logoFile = newReport().getCompany().getLogoFilename();
		assertNotNull(logoFile);
		assertEquals(View.VISIBLE, card(ReportTemplateCard.class, R.id.delete_button).getVisibility());

		// Delete it: the report no longer carries it, and the card offers to pick one again.
		click(ReportTemplateCard.class, R.id.delete_button);
		// After delete, new reports carry no logo and the pick button shows again.
		assertNull(newReport().getCompany().getLogoFilename());
		assertEquals(View.VISIBLE, card(ReportTemplateCard.class, R.id.select_photo_button).getVisibility());
		// Undo on the snack bar brings it back.
		ViewGroup bar = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
		idle();
		// Undo restores the same file name rather than a new one.
		assertEquals(logoFile, newReport().getCompany().getLogoFilename());
		assertEquals(View.VISIBLE, card(ReportTemplateCard.class, R.id.delete_button).getVisibility());
	}

	@Test
	public void switchCardsAndUnitCardsWriteWhatTheReadersUse() {
		open(null);
		click(SensorValuesCard.class, R.id.sensor_values_row);
		// Each switch row turns its boolean on from the default of false.
		assertTrue(prefs().getBoolean("live_sensors", false));

		click(ExtendedFilterCard.class, R.id.extended_filter_row);
		assertTrue(prefs().getBoolean("extended_filter", false));
		// Turning the filter on reveals its length row.
		assertEquals(View.VISIBLE, card(ExtendedFilterCard.class, R.id.filter_length_row).getVisibility());
		SeekBar length = (SeekBar) card(ExtendedFilterCard.class, R.id.filter_length_seekbar);
		length.setProgress(3);
		// The listener saves when tracking stops, so that call is made by hand; a progress of 3 is
		// stored as 5.
		shadowOf(length).getOnSeekBarChangeListener().onStopTrackingTouch(length);
		assertEquals(5, prefs().getInt("filter_length", 0));

		// The same formatter instance is read after each unit choice.
		ValueFormatter formatter = ValueFormatter.getInstance(mActivity);
		click(MeasuringUnitCard.class, R.id.metric_row);
		assertEquals(DisplayUnit.METRIC, formatter.getDisplayUnit());
		assertTrue(formatter.fromDistanceValue(0.1, true).endsWith("mm"));
		// In metric the imperial sub-unit card is hidden; imperial shows it and starts at mils.
		assertTrue(mCards.findFragmentByTag(ImperialUnitCard.class.getSimpleName()).isHidden());
		click(MeasuringUnitCard.class, R.id.imperial_row);
		assertEquals(DisplayUnit.IMPERIAL_MILS, formatter.getDisplayUnit());
		assertFalse(mCards.findFragmentByTag(ImperialUnitCard.class.getSimpleName()).isHidden());
		click(ImperialUnitCard.class, R.id.thou_row);
		assertEquals(DisplayUnit.IMPERIAL_THOU, formatter.getDisplayUnit());
		// Going to metric and back keeps the thou choice instead of returning to mils.
		click(MeasuringUnitCard.class, R.id.metric_row);
		click(MeasuringUnitCard.class, R.id.imperial_row);
		assertEquals(DisplayUnit.IMPERIAL_THOU, formatter.getDisplayUnit());

		// An id of 0 clicks the whole card, which opens the app's details page in system settings
		// through a package URI.
		click(AndroidSettingsCard.class, 0);
		Intent android = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.getAction());
		assertEquals("package:" + mActivity.getPackageName(), android.getData().toString());
	}

	private MeasuringUnit unit(String address, String serial) {
		// A remote device at the given address, named so that the unit shows that model name.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("TKSA 71");
		MeasuringUnit unit = new Tksa71(device);
		unit.setSerialNo(serial);
		return unit;
	}

	private String shown(int id) {
		return ((TextView) card(MeasuringHardwareCard.class, id)).getText().toString();
	}

	@Test
	public void hardwareCardOpensDeviceSelectionAndShowsTheChoice() {
		open(null);
		assertEquals(mActivity.getString(R.string.DemoUnitsKey), shown(R.id.model_text));

		// A chosen pair is stored and shown.
		click(MeasuringHardwareCard.class, R.id.select_hardware_button);
		ShadowActivity.IntentForResult select = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(2, select.requestCode);
		assertEquals(SelectDeviceActivity.class.getName(), select.intent.getComponent().getClassName());
		// The selection activity never runs; the units are set directly, and a result with demo
		// mode off is delivered as if it came from that activity.
		MeasuringUnitManager.setStationary(unit("00:11:22:33:44:01", "S100"));
		MeasuringUnitManager.setMovable(unit("00:11:22:33:44:02", "M200"));
		shadowOf(mActivity).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("demo_mode", false));
		idle();
		assertEquals("TKSA 71", shown(R.id.model_text));
		assertTrue(shown(R.id.serial_s_text).contains("S100"));
		assertTrue(shown(R.id.serial_m_text).contains("M200"));
		// The stationary unit's serial is stored under its preference key.
		assertEquals("S100", prefs().getString("device_stationary", null));

		// Demo mode clears them.
		click(MeasuringHardwareCard.class, R.id.select_hardware_button);
		select = shadowOf(mActivity).getNextStartedActivityForResult();
		// A result with demo mode on clears the stored devices and shows demo units again.
		shadowOf(mActivity).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("demo_mode", true));
		idle();
		assertNull(prefs().getString("device_movable", null));
		assertEquals(mActivity.getString(R.string.DemoUnitsKey), shown(R.id.model_text));
	}

	@Test
	public void angularErrorAndMeasurementOptionCardsWorkInCommonSettings() {
		// Hosted in the common fragment, which includes the angular error and measurement option
		// cards.
		open(new AllCardsSettingsFragment());
		click(AngularErrorCard.class, R.id.gap_row);
		// The gap row makes new reports use gap; the rad row turns it off, and its label includes
		// the formatter's angle unit.
		assertTrue(newReport().isUsesGap());
		click(AngularErrorCard.class, R.id.rad_row);
		assertFalse(newReport().isUsesGap());
		assertTrue(((TextView) card(AngularErrorCard.class, R.id.rad_text)).getText().toString()
				.contains(ValueFormatter.getInstance(mActivity).getAngleUnit()));

		click(MeasurementOptionsCard.class, R.id.auto_measure_row);
		assertTrue(prefs().getBoolean("auto_measure", false));
		// The fixed positions option is checked only where the app's resource enables it.
		if (mActivity.getResources().getBoolean(R.bool.uses_fixed_positions)) {
			click(MeasurementOptionsCard.class, R.id.fixed_positions_row);
			assertTrue(prefs().getBoolean("fixed_positions", false));
		}
	}
}
