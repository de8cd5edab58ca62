/*
 * Robolectric tests of the device selection screen. It is started for result from a plain host
 * activity and fed scanned units directly through onNewMeasuringUnit, without a real scan. Setup
 * connects the screen to a real SensorService binder and clears the stationary and movable units
 * held by MeasuringUnitManager, because the tests read that shared state after Proceed or Demo.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device selection: the Demo button returns demo mode; units found by the scan are listed as
 * stationary and movable, and Proceed returns the pair through MeasuringUnitManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

    /**
     * The Robolectric application, kept so that its shadow and its default preferences can be
     * reached in the tests.
     */
    private Application mApp;

    @Before
    public void bindService() {
        // The host hands the service's binder to whoever binds it.
        mApp = RuntimeEnvironment.getApplication();
        // Creates the real service and gives its binder to the shadow application, so a
        // bindService call from the screen connects to this instance.
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SensorService.class),
                service.onBind(new Intent(mApp, SensorService.class)));
        // Without BLUETOOTH_CONNECT the screen could stop before using the devices.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // MeasuringUnitManager is static, so a pair chosen in one test would otherwise still be
        // set in the next. The Demo test checks that the movable unit is null.
        MeasuringUnitManager.setMovable(null);
        MeasuringUnitManager.setStationary(null);
    }

    private ActivityController<SelectDeviceActivity> startScreen() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Uses the screen's own static starter, so the intent has the extras the app would send.
        // The host's shadow only records the request.
        SelectDeviceActivity.startActivityForResult(host, null, true, false, null, null, true, 1);
        // Builds the screen from the recorded intent, then idles so posted work such as the
        // service connection completes before the test goes on.
        ActivityController<SelectDeviceActivity> screen = Robolectric.buildActivity(SelectDeviceActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private SelectDeviceActivity start() {
        return startScreen().get();
    }

    private static Tksa71 unit(String address, String serial) {
        // Takes a remote device for the given address from the default adapter. Its shadow name
        // must be set before the unit is built from it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("TKSA 71");
        Tksa71 unit = new Tksa71(device);
        unit.setSerialNo(serial);
        return unit;
    }

    @Test
    public void demoButtonReturnsDemoMode() {
        SelectDeviceActivity activity = start();
        activity.findViewById(R.id.demo_mode_button).performClick();

        // Demo closes the screen at once with RESULT_OK, and the demo flag in the extras is true.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SelectDeviceActivity.getDemoMode(shadowOf(activity).getResultIntent().getExtras()));
        assertNull(MeasuringUnitManager.getMovable());
    }

    @Test
    public void scannedUnitsArePairedAndProceedReturnsThePair() {
        SelectDeviceActivity activity = start();
        Tksa71 stationary = unit("00:11:22:33:44:01", "100300S");
        Tksa71 movable = unit("00:11:22:33:44:02", "100301M");
        // Serials ending in S go to the stationary list and serials ending in M go to the movable
        // list.
        activity.onNewMeasuringUnit(stationary);
        activity.onNewMeasuringUnit(movable);
        activity.onNewMeasuringUnit(unit("00:11:22:33:44:03", "100302"));
        // The adapters change through posted work, so the lists are read only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        ListView stationaryList = activity.findViewById(R.id.list_stationary);
        ListView movableList = activity.findViewById(R.id.list_movable);
        // The third unit's serial has neither ending, and the stationary list still has one row,
        // so that unit was not added to it.
        assertEquals(1, stationaryList.getAdapter().getCount());
        assertSame(stationary, stationaryList.getAdapter().getItem(0));
        assertSame(movable, movableList.getAdapter().getItem(0));

        activity.findViewById(R.id.proceed_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(SelectDeviceActivity.getDemoMode(shadowOf(activity).getResultIntent().getExtras()));
        assertSame(movable, MeasuringUnitManager.getMovable());
        assertSame(stationary, MeasuringUnitManager.getStationary());
        // The stationary unit's serial is also saved in the default preferences under
        // device_stationary.
        assertEquals("100300S", PreferenceManager.getDefaultSharedPreferences(mApp).getString("device_stationary", null));
    }

    @Test
    public void resumingAfterPickingSecondRowsListsTheUnitsFoundAgain() {
        ActivityController<SelectDeviceActivity> screen = startScreen();
        SelectDeviceActivity activity = screen.get();
        Tksa71 stationary = unit("00:11:22:33:44:01", "100300S");
        Tksa71 movable = unit("00:11:22:33:44:02", "100301M");
        // Two other units arrive first, so the pair used later sits in row 1 of each list.
        activity.onNewMeasuringUnit(unit("00:11:22:33:44:03", "100310S"));
        activity.onNewMeasuringUnit(unit("00:11:22:33:44:04", "100311M"));
        activity.onNewMeasuringUnit(stationary);
        activity.onNewMeasuringUnit(movable);
        shadowOf(Looper.getMainLooper()).idle();
        ListView stationaryList = activity.findViewById(R.id.list_stationary);
        ListView movableList = activity.findViewById(R.id.list_movable);
        // Picks row 1 in each list, which holds the second unit added to that list.
        stationaryList.performItemClick(stationaryList.getChildAt(1), 1, 1);
        movableList.performItemClick(movableList.getChildAt(1), 1, 1);

        // Back on the screen, the new scan finds only the picked pair.
        screen.pause().resume();
        activity.onNewMeasuringUnit(stationary);
        activity.onNewMeasuringUnit(movable);
        shadowOf(Looper.getMainLooper()).idle();

        // One row per list shows that the units found before the pause were cleared on resume.
        assertEquals(1, stationaryList.getAdapter().getCount());
        assertEquals(1, movableList.getAdapter().getCount());
        activity.findViewById(R.id.proceed_button).performClick();
        assertSame(movable, MeasuringUnitManager.getMovable());
        assertSame(stationary, MeasuringUnitManager.getStationary());
    }
}
