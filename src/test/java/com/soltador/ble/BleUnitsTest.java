/*
 * Drives the app's Bluetooth LE path under Robolectric, with StandInUnit objects advertising and
 * answering GATT connections while the real device selection screen and sensor service scan,
 * connect, read calibration pages and take notifications. setUp binds one service instance
 * directly. It registers listeners that record every connection status, calibrated unit, battery
 * level and charging flag into the test's list and maps, and it clears the manager's chosen pair.
 * Time moves only through idleFor on the main looper, so each wait must cover the delays the
 * service and the units post before an assertion reads the recorded state.
 */
package com.soltador.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.Tksa71CalibrationData;
import com.soltador.calculation.calibration.Tksa71Calibrator;
import com.soltador.common.R;
import com.soltador.common.activity.SelectDeviceActivity;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnitFactory;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.ISensorService;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
import com.soltador.softfoot.measurement.state.MeasureFLLooseFound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Real measuring units over Bluetooth LE, played by stand-in units: the scan of the device
 * selection, connecting and calibrating through the sensor service, live values and lasers, and
 * disconnecting and reconnecting.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUnitsTest {

    private Application mApp;
    private ISensorService mService;
    /**
     * Every status the connection listener reports, in arrival order; lastState reads its tail and
     * some tests compare the whole list, so it is cleared before a phase whose sequence is
     * checked.
     */
    private final List<SensorState> mStates = new ArrayList<>();
    /**
     * Filled by onCalibrationData, keyed by role; the tests expect the very unit object they
     * passed to connect to appear here.
     */
    private final Map<DeviceType, MeasuringUnit> mCalibrated = new EnumMap<>(DeviceType.class);
    /**
     * Last battery level and charging flag per role, overwritten by every later report.
     */
    private final Map<DeviceType, Integer> mBattery = new EnumMap<>(DeviceType.class);
    private final Map<DeviceType, Boolean> mCharging = new EnumMap<>(DeviceType.class);

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The adapter is switched on and both the older and the newer runtime Bluetooth
        // permissions are granted, so whichever checks the app makes pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The host hands the service's binder to whoever binds it.
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        // Binding from the application then yields this one instance, so the selection screen and
        // the test share the same service state.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SensorService.class),
                service.onBind(new Intent(mApp, SensorService.class)));
        // asInterface on a binder from the same process returns the local object, so these calls
        // run directly on the test thread.
        mService = ISensorService.Stub.asInterface(service.onBind(new Intent(mApp, SensorService.class)));
        mService.registerConnectionListener(new IConnectionListener.Stub() {
            public void onConnectionStatus(SensorState status) { mStates.add(status); }
            public void onNewDevice(MeasuringUnit unit) { }
            public void onCalibrationData(DeviceType type, MeasuringUnit unit) { mCalibrated.put(type, unit); }
            public void onSelectedDevices(MeasuringUnit s, MeasuringUnit m) { }
        });
        mService.registerBatteryListener(new IBatteryListener.Stub() {
            public void onBatteryLevel(DeviceType type, int level) { mBattery.put(type, level); }
            public void onChargingStatus(DeviceType type, boolean charging) { mCharging.put(type, charging); }
        });
        // The manager's selection is set through static calls, so it is reset here to keep a pair
        // chosen in one test from showing up in the next.
        MeasuringUnitManager.setMovable(null);
        MeasuringUnitManager.setStationary(null);
    }

    /**
     * Runs every main-looper task that falls due within ms of simulated time and advances the
     * clock; anything posted for later stays queued.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws IndexOutOfBoundsException if no status has been reported yet.
     */
    private SensorState lastState() {
        return mStates.get(mStates.size() - 1);
    }

    /** A unit as the scan hands it on: made by the factory, serial number read. */
    private static BleMeasuringUnit unit(StandInUnit standIn) {
        BleMeasuringUnit unit = MeasuringUnitFactory.construct(RuntimeEnvironment.getApplication(), standIn.device);
        // These units skip the scan, so the serial is copied from the StandInUnit by hand.
        unit.setSerialNo(standIn.serial);
        return unit;
    }

    @Test
    public void scanListsTheUnitsByRoleAndReturnsTheChosenPair() {
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:01", "100300S");
        StandInUnit m1 = new StandInUnit("0A:B1:E0:00:00:02", "100301M");
        StandInUnit m2 = new StandInUnit("0A:B1:E0:00:00:03", "100302M");
        for (StandInUnit standIn : new StandInUnit[]{s, m1, m2}) {
            // All three advertisements are queued on the shadow LE scanner before the screen
            // starts, so its first scan reports them together.
            standIn.advertise();
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Under Robolectric this only records the intent on the host, so the screen is built from
        // that recorded intent next.
        SelectDeviceActivity.startActivityForResult(host, null, true, false, null, null, true, 1);
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        // One second of looper time lets the scan results arrive and each unit answer, which a
        // unit needs before it is listed.
        idleFor(1000);

        ListView stationary = activity.findViewById(R.id.list_stationary);
        ListView movable = activity.findViewById(R.id.list_movable);
        assertEquals(1, stationary.getAdapter().getCount());
        assertEquals(2, movable.getAdapter().getCount());
        assertEquals("100300S", ((MeasuringUnit) stationary.getAdapter().getItem(0)).getSerialNo());
        // Adapter order is not fixed, so m2 is located: if item 0 is m2 the click goes to position
        // 0, otherwise to 1.
        int chosen = ((MeasuringUnit) movable.getAdapter().getItem(0)).getSerialNo().equals(m2.serial) ? 0 : 1;
        movable.performItemClick(movable.getAdapter().getView(chosen, null, movable), chosen, chosen);
        activity.findViewById(R.id.proceed_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(m2.serial, MeasuringUnitManager.getMovable().getSerialNo());
        // assertSame shows the manager gets the very object the list shows, not an equal one.
        assertSame(stationary.getAdapter().getItem(0), MeasuringUnitManager.getStationary());
        // The chosen units stay connected for the measurement; the other one is let go.
        idleFor(3000);
        assertTrue(s.connected() && m2.connected());
        assertFalse(m1.connected());
    }

    @Test
    public void unitThatDoesNotAnswerIsTriedAgainAndListedOnceItDoes() {
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:04", "100303S");
        // Negative, so onNewGatt never posts a connection and the screen's first attempt stays
        // unanswered.
        s.answerAfterMs = -1;
        s.advertise();
        SelectDeviceActivity activity = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // After 20 s with no answer exactly one GATT has been opened, so no retry comes before
        // then.
        idleFor(20000);
        assertEquals(1, shadowOf(s.device).getBluetoothGatts().size());

        // The new delay applies only to GATTs opened from now on; within the next 15 s (35 s in
        // all) a second one is opened, answered and listed.
        s.answerAfterMs = 20;
        idleFor(15000);
        assertEquals(2, shadowOf(s.device).getBluetoothGatts().size());
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_stationary)).getAdapter().getCount());
    }

    /** Connects the pair through the service, as the measurement screen does, and waits. */
    private BleMeasuringUnit[] connect(StandInUnit m, StandInUnit s) throws Exception {
        // Movable first, then stationary: the loops below pair index 0 with MOVABLE and 1 with
        // STATIONARY.
        BleMeasuringUnit[] pair = {unit(m), unit(s)};
        mService.connect(pair[0], pair[1]);
        // Five seconds cover connecting, service discovery and reading all 11 calibration pages of
        // both units.
        idleFor(5000);
        return pair;
    }

    @Test
    public void pairConnectsAndIsCalibratedFromTheBytesTheUnitsSent() throws Exception {
        StandInUnit m = new StandInUnit("0A:B1:E0:00:00:05", "100304M");
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:06", "100305S");
        // calibrate writes timestamp + 1 at offset 8 and timestamp + 2 at offset 20, so here the
        // modification time is 600000001 and the certification time 600000002.
        s.calibrate(600000000);
        s.battery = 35;
        s.charging = true;
        m.shortPage = 4; // a page that arrives short is read again
        BleMeasuringUnit[] pair = connect(m, s);
        // Reaching -1 shows page 4 was selected. Page 4 holds bytes 80..99, inside the z column
        // written from offset 76, so the z assertion below passes only if that page was read again
        // in full.
        assertEquals(-1, m.shortPage);

        // Exactly two statuses: the short page causes no IDLE and no repeated CONNECTING.
        assertEquals(Arrays.asList(SensorState.CONNECTING, SensorState.CONNECTED), mStates);
        StandInUnit[] standIns = {m, s};
        DeviceType[] types = {DeviceType.MOVABLE, DeviceType.STATIONARY};
        for (int i = 0; i < 2; i++) {
            BleMeasuringUnit unit = pair[i];
            assertSame(unit, mCalibrated.get(types[i]));
            assertTrue(unit.isDeviceReady());
            assertEquals("TKSA 71", unit.getModelNo());
            assertEquals("1.4.2", unit.getFirmwareRevision());
            assertEquals("2.0.7", unit.getSubFirmwareRevision());
            // This comes from the control service's subsystem characteristic ("3"), not from the
            // device information hardware revision ("C").
            assertEquals("3", unit.getSubHardwareRevision());
            assertEquals(standIns[i].battery, (int) mBattery.get(types[i]));
            assertEquals(standIns[i].charging, mCharging.get(types[i]));
            Tksa71CalibrationData data = (Tksa71CalibrationData) unit.getCalibrationData();
            assertEquals(standIns[i].modificationTimestamp(), data.getExtendedProductionData().getModificationTimestamp());
            // Certification is stored at offset 20 as timestamp + 2, one more than the
            // modification time read from offset 8.
            assertEquals(standIns[i].modificationTimestamp() + 1, ((Tksa71) unit).getCertificationTimestamp());
            assertArrayEquals(new float[]{-4, -3, -2, -1, 0, 1, 2, 3, 4}, ((PsdData) data.getAlignmentData()).getRefValues(), 0);
            // Item 8 has reference 4, so y1 = 30000 * (1 + 4 / 12.5) = 30000 * 1.32 = 39600,
            // within float rounding of the tolerance.
            assertEquals(30000 * (1 + 4 / StandInUnit.KS), ((PsdData) data.getAlignmentData()).getRawValuesY1()[8], 0.01);
            // The z components of the six calibration poses, in the order calibrate writes them.
            assertArrayEquals(new float[]{-1, 0, 0, 0, 0, 1}, data.getAccelerometerData().getzValues(), 0);
        }
        assertEquals(SensorState.CONNECTED, lastState());
    }

    @Test
    public void liveValuesReachTheMeasurementHelpersAndLasersAreWrittenToTheUnits() throws Exception {
        StandInUnit m = new StandInUnit("0A:B1:E0:00:00:07", "100306M");
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:08", "100307S");
        BleMeasuringUnit[] pair = connect(m, s);

        // The helpers as the measurement registers them, with the calibrators of the unit's data.
        BaseStateMachine measurement = new BaseStateMachine();
        Map<DeviceType, DeviceRotationHelper> rotation = new EnumMap<>(DeviceType.class);
        Map<DeviceType, DeviceDistanceHelper> distance = new EnumMap<>(DeviceType.class);
        // Loops over every DeviceType, so mCalibrated must hold a unit for each; a missing one
        // makes getCalibrationData fail on null.
        for (DeviceType type : DeviceType.values()) {
            MeasuringUnit unit = mCalibrated.get(type);
            rotation.put(type, new DeviceRotationHelper(type, false));
            distance.put(type, new DeviceDistanceHelper(type));
            rotation.get(type).setCalibrator(new AccelerometerCalibrator(unit.getCalibrationData().getAccelerometerData()));
            // The detector calibrator is built from the unit's alignment table together with its
            // firmware revision.
            distance.get(type).setCalibrator(new Tksa71Calibrator((PsdData) unit.getCalibrationData().getAlignmentData(), unit.getFirmwareRevision()));
            measurement.addListener(rotation.get(type));
            measurement.addListener(distance.get(type));
            // Accelerometer listeners are registered per role; the photodiode listener call takes
            // no role.
            mService.registerAccelerometerListener(type, rotation.get(type));
            mService.registerPhotoDiodeListener(distance.get(type));
        }
        // The state is entered only after every helper has been added as a listener of the
        // machine.
        measurement.setState(MeasureFLLooseFound.class);

        mService.controlLaser(pair[0], true);
        mService.controlLaser(pair[1], true);
        // controlLaser writes the External Power characteristic, and 100 ms lets both writes reach
        // the units.
        idleFor(100);
        assertTrue(m.laser() && s.laser());

        // Twelve rounds, 80 ms of looper time each, of identical roll and spot notifications for
        // both units.
        for (int i = 0; i < 12; i++) {
            m.roll(Math.toRadians(20));
            s.roll(Math.toRadians(-30));
            idleFor(40);
            m.spot(0.5);
            s.spot(-1.2);
            idleFor(40);
        }
        assertEquals(20, Math.toDegrees(rotation.get(DeviceType.MOVABLE).getMeasuredRoll()), 0.1);
        // The stationary unit is rolled by -30 degrees, yet its helper is expected to report +30.
        assertEquals(30, Math.toDegrees(rotation.get(DeviceType.STATIONARY).getMeasuredRoll()), 0.1);
        // For 0.5 mm, d = 0.04, y1 = 31200 and y2 = 28800; 12.5 * (2400 / 60000) = 0.5 mm, read
        // back in metres as 0.5e-3.
        assertEquals(0.5e-3, distance.get(DeviceType.MOVABLE).getDistanceForMeasurement(), 0.02e-3);
        assertEquals(-1.2e-3, distance.get(DeviceType.STATIONARY).getDistanceForMeasurement(), 0.02e-3);
        // A battery notification alone, with no reconnect, is enough to update the listener's map.
        m.batteryChanged(60);
        idleFor(100);
        assertEquals(60, (int) mBattery.get(DeviceType.MOVABLE));

        // Switching the lasers off writes a zero byte, which laser() reads back as false.
        mService.controlLaser(pair[0], false);
        mService.controlLaser(pair[1], false);
        idleFor(100);
        assertFalse(m.laser() || s.laser());
    }

    @Test
    public void lostLinkIsReconnectedAndDisconnectEndsIdle() throws Exception {
        StandInUnit m = new StandInUnit("0A:B1:E0:00:00:09", "100308M");
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:10", "100309S");
        BleMeasuringUnit[] pair = connect(m, s);
        // Cleared so the list below holds only the statuses of the reconnect.
        mStates.clear();

        // The movable unit goes out of range and is recalibrated meanwhile.
        m.dropLink();
        // Memory changes while the link is down, so a new timestamp after reconnecting proves the
        // pages were read again.
        m.calibrate(700000000);
        idleFor(10000);
        // Losing one unit returns the service to IDLE, then it passes through CONNECTING to
        // CONNECTED.
        assertEquals(Arrays.asList(SensorState.IDLE, SensorState.CONNECTING, SensorState.CONNECTED), mStates);
        assertTrue(m.connected() && pair[0].isDeviceReady());
        assertEquals(m.modificationTimestamp(), ((Tksa71CalibrationData) pair[0].getCalibrationData()).getExtendedProductionData().getModificationTimestamp());
        // The stationary unit still has its single GATT, so only the lost link was reopened.
        assertEquals(1, shadowOf(s.device).getBluetoothGatts().size());

        mService.disconnect();
        // Three seconds let both links close before the states are checked.
        idleFor(3000);
        assertEquals(SensorState.IDLE, lastState());
        assertFalse(m.connected() || s.connected());
        assertEquals(BleMeasuringUnit.State.DISCONNECTED, pair[0].getState());
        assertEquals(BleMeasuringUnit.State.DISCONNECTED, pair[1].getState());

        // Connecting the pair again reads the units anew.
        mService.connect(pair[0], pair[1]);
        idleFor(5000);
        assertEquals(SensorState.CONNECTED, lastState());
        assertTrue(pair[0].isDeviceReady() && pair[1].isDeviceReady());
    }

    @Test
    public void unitsParcelledWhileConnectedOpenNewLinksWhenConnectedAgain() throws Exception {
        StandInUnit m = new StandInUnit("0A:B1:E0:00:00:13", "100312M");
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:14", "100313S");
        BleMeasuringUnit[] pair = connect(m, s);
        // Each unit is written to a Parcel and read back, the way units travel between screens.
        BleMeasuringUnit[] copies = new BleMeasuringUnit[2];
        for (int i = 0; i < 2; i++) {
            Parcel parcel = Parcel.obtain();
            pair[i].writeToParcel(parcel, 0);
            // The parcel is rewound so createFromParcel reads from the start of what was written.
            parcel.setDataPosition(0);
            // MeasuringUnit.CREATOR must return the BleMeasuringUnit subtype here, or the cast
            // fails.
            copies[i] = (BleMeasuringUnit) MeasuringUnit.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        // A copy carries its own BluetoothDevice handle, so each StandInUnit is told to answer
        // GATTs opened through that handle too.
        m.answer(copies[0].getBluetoothDevice());
        s.answer(copies[1].getBluetoothDevice());
        mService.disconnect();
        idleFor(3000);
        assertFalse(m.connected() || s.connected());

        // Only the copies are connected, so the links and calibration below come from them alone.
        mService.connect(copies[0], copies[1]);
        idleFor(5000);
        assertEquals(SensorState.CONNECTED, lastState());
        assertTrue(m.connected() && s.connected());
        assertTrue(copies[0].isDeviceReady() && copies[1].isDeviceReady());
    }

    @Test
    public void disconnectAskedWhileConnectingIsHonouredOnceTheLinkIsUp() throws Exception {
        StandInUnit m = new StandInUnit("0A:B1:E0:00:00:11", "100310M");
        StandInUnit s = new StandInUnit("0A:B1:E0:00:00:12", "100311S");
        // Each unit answers only after 3 s, leaving a window in which the pair is still
        // connecting.
        m.answerAfterMs = 3000;
        s.answerAfterMs = 3000;
        BleMeasuringUnit[] pair = {unit(m), unit(s)};
        mService.connect(pair[0], pair[1]);
        // Disconnect is requested at 500 ms, before either unit has answered.
        idleFor(500);
        mService.disconnect();
        // Five seconds let the answers due at 3 s arrive, after which the service must close both
        // links.
        idleFor(5000);
        assertEquals(SensorState.IDLE, lastState());
        assertFalse(m.connected() || s.connected());
        // A GATT was opened, so the link was attempted and then closed rather than never started.
        assertNotNull(m.gatt);
    }
}
