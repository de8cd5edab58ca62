/*
 * Binds SensorService under Robolectric through onBind and its ISensorService interface, registers
 * one Client's listeners, then drives connects and demo events and checks what the Client
 * recorded. Robolectric's main looper clock advances only through idleFor, so each step posted by
 * the service runs only when a test idles. Client.roll and Client.position use the calibration
 * from onCalibrationData to recompute values from the last raw broadcast. Calibration must
 * therefore arrive before either is called. The demo animation also follows the wall clock, so
 * tests sleep as well.
 */
package com.soltador.common.service;

import android.content.Intent;
import android.os.Looper;

import com.soltador.calculation.calibration.AccelerometerCalibrator;
import com.soltador.calculation.calibration.PsdData;
import com.soltador.calculation.calibration.ShaftLaserCalibrator;
import com.soltador.calculation.calibration.ShaftlaserDetectorValue;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.softfoot.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor service runs the demo units as a client sees them through the service's binder: the
 * pair connects with calibration and battery, and the soft foot demo events feed roll and detector
 * values that the calibrators accept.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    /** Records what the service broadcasts, as the measure screen's listeners would receive it. */
    private static class Client {
        /**
         * Every status is appended in arrival order, and tests read the last entry as the current
         * state.
         */
        final List<SensorState> states = new ArrayList<>();
        /**
         * Keyed by device type, so a later callback for the same type replaces the earlier unit;
         * only the latest calibration per type is kept.
         */
        final Map<DeviceType, MeasuringUnit> calibrated = new EnumMap<>(DeviceType.class);
        final Map<DeviceType, Integer> battery = new EnumMap<>(DeviceType.class);
        /**
         * Only the latest triple per type is kept. Tests clear this map and psd before an
         * interval, so roll and position read only values sent during it; a type with no new value
         * makes them throw.
         */
        final Map<DeviceType, double[]> acceleration = new EnumMap<>(DeviceType.class);
        final Map<DeviceType, double[]> psd = new EnumMap<>(DeviceType.class);

        /**
         * New-device and selected-device callbacks are ignored; these tests check only status and
         * calibration.
         */
        final IConnectionListener.Stub connection = new IConnectionListener.Stub() {
            public void onConnectionStatus(SensorState status) { states.add(status); }
            public void onNewDevice(MeasuringUnit unit) { }
            public void onCalibrationData(DeviceType type, MeasuringUnit unit) { calibrated.put(type, unit); }
            public void onSelectedDevices(MeasuringUnit s, MeasuringUnit m) { }
        };
        final IBatteryListener.Stub batteryListener = new IBatteryListener.Stub() {
            public void onBatteryLevel(DeviceType type, int level) { battery.put(type, level); }
            public void onChargingStatus(DeviceType type, boolean charging) { }
        };
        final IPhotoDiodeListener.Stub photoDiode = new IPhotoDiodeListener.Stub() {
            public void onPhotoDiodeValue(DeviceType type, double y1, double y2, double amplitude) {
                psd.put(type, new double[]{y1, y2, amplitude});
            }
        };

        /**
         * The accelerometer callback carries no device type, so one stub is made per type, and it
         * captures that type to file the values.
         */
        IAccelerometerListener.Stub accelerometer(final DeviceType type) {
            return new IAccelerometerListener.Stub() {
                public void onAccelerometerValue(double x, double y, double z) {
                    acceleration.put(type, new double[]{x, y, z});
                }
            };
        }

        void register(ISensorService service) throws Exception {
            service.registerConnectionListener(connection);
            service.registerBatteryListener(batteryListener);
            service.registerPhotoDiodeListener(photoDiode);
            service.registerAccelerometerListener(DeviceType.MOVABLE, accelerometer(DeviceType.MOVABLE));
            service.registerAccelerometerListener(DeviceType.STATIONARY, accelerometer(DeviceType.STATIONARY));
        }

        /** Roll in degrees as the rotation helper computes it from the calibrated acceleration. */
        double roll(DeviceType type) {
            double[] a = acceleration.get(type);
            AccelerometerCalibrator.CalibratedData c = new AccelerometerCalibrator(
                    calibrated.get(type).getCalibrationData().getAccelerometerData()).calibratedValue(a[0], a[1], a[2], null);
            // Roll follows from the calibrated x and y. For example, (0, 1) gives atan2(0, 1) = 0
            // and so 0 degrees, while (1, 1) gives -45 degrees for the movable unit.
            double roll = -Math.atan2(c.getX(), c.getY());
            // The stationary unit's sign is flipped, so the same (1, 1) reads +45 degrees there.
            return Math.toDegrees(type == DeviceType.STATIONARY ? -roll : roll);
        }

        /** Laser position on the detector in mm, as the distance helper's calibrator gives it. */
        double position(DeviceType type) {
            double[] v = psd.get(type);
            MeasuringUnit unit = calibrated.get(type);
            // The alignment data is cast to PsdData, so a unit whose calibration holds another
            // kind fails here with a ClassCastException.
            return new ShaftLaserCalibrator((PsdData) unit.getCalibrationData().getAlignmentData(), unit.getFirmwareRevision())
                    .calibratedValue(new ShaftlaserDetectorValue(v[0], v[1], v[2]));
        }
    }

    private SensorService mService;
    private ISensorService mBinder;
    private final Client mClient = new Client();

    @Before
    public void bind() throws Exception {
        // create() runs the service's onCreate before it is bound.
        mService = Robolectric.buildService(SensorService.class).create().get();
        // The returned binder is wrapped as an ISensorService, so every test call goes through the
        // same interface a client uses.
        mBinder = ISensorService.Stub.asInterface(mService.onBind(new Intent(RuntimeEnvironment.getApplication(), SensorService.class)));
        mClient.register(mBinder);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; with 0 it runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void connectDemoPair() throws Exception {
        Demo stationary = new Demo(DeviceType.STATIONARY);
        stationary.setSerialNo("Demo 1");
        Demo movable = new Demo(DeviceType.MOVABLE);
        movable.setSerialNo("Demo 2");
        mBinder.connect(movable, stationary);
        // Runs only the work the connect posted at once. The first test relies on this leaving the
        // pair still CONNECTING, with no calibration sent yet.
        idleFor(0);
    }

    @Test
    public void demoPairConnectsWithCalibrationAndBatteryAndDisconnects() throws Exception {
        connectDemoPair();
        assertEquals(SensorState.CONNECTING, mClient.states.get(mClient.states.size() - 1));
        assertTrue(mClient.calibrated.isEmpty());

        // 500 ms of looper time is what the test allows the demo pair to reach CONNECTED and send
        // calibration and battery for both types.
        idleFor(500);
        assertEquals(SensorState.CONNECTED, mClient.states.get(mClient.states.size() - 1));
        for (DeviceType type : DeviceType.values()) {
            MeasuringUnit unit = mClient.calibrated.get(type);
            assertTrue(unit instanceof Demo);
            assertEquals(type, unit.getDeviceType());
            assertTrue(new ShaftLaserCalibrator((PsdData) unit.getCalibrationData().getAlignmentData(), unit.getFirmwareRevision()).isCalibrationValid());
            assertEquals(50, (int) mClient.battery.get(type));
        }

        // A client binding again connects the same pair and asks for calibration: the demo goes on.
        MeasuringUnit movable = mClient.calibrated.get(DeviceType.MOVABLE);
        MeasuringUnit stationary = mClient.calibrated.get(DeviceType.STATIONARY);
        // Cleared so the check below proves a fresh onCalibrationData arrived for the second
        // connect, not the first one's leftovers.
        mClient.calibrated.clear();
        mBinder.connect(movable, stationary);
        mBinder.requestCalibrationData();
        idleFor(0);
        assertEquals(SensorState.CONNECTED, mClient.states.get(mClient.states.size() - 1));
        // Compared with ==, so the service must send back the very same unit instances it was
        // given.
        assertTrue(mClient.calibrated.get(DeviceType.MOVABLE) == movable && mClient.calibrated.get(DeviceType.STATIONARY) == stationary);

        mBinder.disconnect();
        idleFor(0);
        assertEquals(SensorState.IDLE, mClient.states.get(mClient.states.size() - 1));
    }

    @Test
    public void softFootEventsFeedRollAndPositionWithinBounds() throws Exception {
        connectDemoPair();
        // The measurement sends its first soft foot event while the units still connect.
        mBinder.onDemoEvent(20);
        idleFor(500);
        // Real time, not looper time, so the demo animation has moved on before values are read.
        Thread.sleep(2100); // the demo animation runs on the wall clock
        // Covers events 20 to 35, 16 in all. Event 20 was already sent above, so only 21 onward
        // are sent in the loop.
        for (int event = 20; event <= 35; event++) {
            if (event > 20) {
                mBinder.onDemoEvent(event);
            }
            mClient.acceleration.clear();
            mClient.psd.clear();
            // 100 ms of looper time per event to collect one fresh acceleration and detector value
            // for each type.
            idleFor(100);
            for (DeviceType type : DeviceType.values()) {
                // Roll must be within 1 degree of level and the laser within 1 mm of the detector
                // centre, for both units at every event.
                assertEquals("roll " + type + " at event " + event, 0.0, mClient.roll(type), 1.0);
                double position = mClient.position(type);
                assertTrue("position " + type + " at event " + event + ": " + position, Math.abs(position) < 1.0);
            }
        }
    }

    /**
     * (S tightened - S loose) - (M tightened - M loose) in mm for one foot; the frame distortion
     * index is proportional to it.
     */
    private double distortion(Client client, DemoCalibrationState loose, DemoCalibrationState tightened) {
        // Positions are read straight after onTimer without idling the looper, so what onTimer
        // broadcasts must reach the client at once.
        loose.onTimer();
        double sLoose = client.position(DeviceType.STATIONARY), mLoose = client.position(DeviceType.MOVABLE);
        tightened.onTimer();
        // For example, S going from 0.10 to 0.30 mm while M stays at 0.05 mm gives (0.30 - 0.10) -
        // (0.05 - 0.05) = 0.20 mm.
        return (client.position(DeviceType.STATIONARY) - sLoose) - (client.position(DeviceType.MOVABLE) - mLoose);
    }

    @Test
    public void foundStatesShowSoftFootAndCorrectedStatesDoNot() throws Exception {
        connectDemoPair();
        idleFor(500);
        MeasuringUnit m = mClient.calibrated.get(DeviceType.MOVABLE), s = mClient.calibrated.get(DeviceType.STATIONARY);
        DeviceValue fm = new DeviceValue(-Math.PI / 2, 0, 0), fs = new DeviceValue(Math.PI / 2, 0, 0);
        // One row per foot (front left, front right, back left, back right); column 0 is the loose
        // state and column 1 the tightened one.
        DemoCalibrationState[][] found = {
                {new DemoFLLStateFound(mService, m, s, fm, fs), new DemoFLTStateFound(mService, m, s, fm, fs)},
                {new DemoFRLStateFound(mService, m, s, fm, fs), new DemoFRTStateFound(mService, m, s, fm, fs)},
                {new DemoBLLStateFound(mService, m, s, fm, fs), new DemoBLTStateFound(mService, m, s, fm, fs)},
                {new DemoBRLStateFound(mService, m, s, fm, fs), new DemoBRTStateFound(mService, m, s, fm, fs)}};
        DemoCalibrationState[][] corrected = {
                {new DemoFLLStateCorrected(mService, m, s, fm, fs), new DemoFLTStateCorrected(mService, m, s, fm, fs)},
                {new DemoFRLStateCorrected(mService, m, s, fm, fs), new DemoFRTStateCorrected(mService, m, s, fm, fs)},
                {new DemoBLLStateCorrected(mService, m, s, fm, fs), new DemoBLTStateCorrected(mService, m, s, fm, fs)},
                {new DemoBRLStateCorrected(mService, m, s, fm, fs), new DemoBRTStateCorrected(mService, m, s, fm, fs)}};

        // Wall-clock wait for the demo animation, as in the roll test, before the states are timed
        // directly.
        Thread.sleep(2100);
        int softFeet = 0;
        for (int foot = 0; foot < 4; foot++) {
            double asFound = distortion(mClient, found[foot][0], found[foot][1]);
            // A distortion above 0.05 mm counts that foot as soft. The corrected states must stay
            // within 0.005 mm of zero.
            if (Math.abs(asFound) > 0.05) {
                softFeet++;
            }
            assertEquals("foot " + foot + " after correction", 0.0, distortion(mClient, corrected[foot][0], corrected[foot][1]), 0.005);
        }
        // At least one of the four found states must show a soft foot.
        assertTrue(softFeet >= 1);
    }
}
