/*
 * Tests that measuring units survive a round trip through a Parcel as the same class, with serial
 * number, device type, Bluetooth address and calibration data. It also tests that a Bluetooth unit
 * takes its role from the last letter of its serial number. Finally it tests that a calibration
 * image verifies only when its timestamps match the stored one. The helpers build a TKSA 71 unit
 * over a Robolectric remote device, and calibration images that are all zero except one timestamp
 * written at three offsets.
 */
package com.soltador.common.measuringunit;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.soltador.calculation.calibration.Tksa51CalibrationData;
import com.soltador.calculation.calibration.Tksa71CalibrationData;
import com.soltador.common.service.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Units travel in parcels (intent extras, fragment arguments, listener calls of another process)
 * and must come back as the same kind of unit with their calibration; a Bluetooth unit tells
 * stationary from movable by its serial number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasuringUnitTest {

    /**
     * Grants BLUETOOTH_CONNECT to the test application and names the shadowed device "TKSA 71",
     * the name the parcelled copy is expected to report.
     */
    private static Tksa71 tksa71(String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("TKSA 71");
        return new Tksa71(device);
    }

    /** A calibration image with the given timestamp in the production and PSD headers. */
    private static byte[] image(int size, int timestamp, int psdTimestampOffset) {
        byte[] bytes = new byte[size];
        // The timestamp goes in little-endian, lowest byte first, at offsets 4 and 8 and at the
        // layout's PSD timestamp offset.
        for (int offset : new int[]{4, 8, psdTimestampOffset}) {
            for (int i = 0; i < 4; i++) {
                bytes[offset + i] = (byte) (timestamp >> (8 * i));
            }
        }
        return bytes;
    }

    /**
     * The parcel must be rewound to position 0 before reading. Rebuilding through the base class
     * CREATOR shows which subclass the parcel itself restores.
     */
    private static MeasuringUnit copy(MeasuringUnit unit) {
        Parcel parcel = Parcel.obtain();
        unit.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MeasuringUnit copy = MeasuringUnit.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelRebuildsTheUnitKindWithItsCalibration() {
        Demo demo = new Demo(DeviceType.STATIONARY);
        demo.setSerialNo("Demo 1");
        demo.setCalibrationData(image(200, 446981988, Tksa51CalibrationData.PSD_TIMESTAMP_OFFSET));
        MeasuringUnit demoCopy = copy(demo);
        assertTrue(demoCopy instanceof Demo);
        assertEquals(DeviceType.STATIONARY, demoCopy.getDeviceType());
        assertEquals("Demo 1", demoCopy.getSerialNo());
        // The demo unit's calibration is checked by its timestamps, not byte by byte.
        assertTrue(demoCopy.getCalibrationData().doesTimestampsMatch(demo.getCalibrationData()));

        Tksa71 unit = tksa71("00:11:22:33:44:55");
        unit.setSerialNo("100200M");
        unit.setCalibrationData(image(220, 123456, Tksa71CalibrationData.PSD_TIMESTAMP_OFFSET));
        MeasuringUnit unitCopy = copy(unit);
        assertTrue(unitCopy instanceof Tksa71);
        assertEquals("TKSA 71", unitCopy.getName());
        assertEquals(unit.getBluetoothDevice().getAddress(), unitCopy.getBluetoothDevice().getAddress());
        assertTrue(unitCopy.getCalibrationData() instanceof Tksa71CalibrationData);
        // The serial ending in M makes the copy movable, so the role comes back with the serial
        // number.
        assertTrue(unitCopy.isMovable());
    }

    @Test
    public void serialNumberEndingTellsTheUnitsRole() {
        Tksa71 unit = tksa71("00:11:22:33:44:66");
        // Until a serial number is set, the unit has no device type.
        assertNull(unit.getDeviceType());
        unit.setSerialNo("100201S");
        assertTrue(unit.isStationary());
        // A lower-case role letter counts too. A serial without a role letter gives neither role.
        unit.setSerialNo("100202m");
        assertTrue(unit.isMovable());
        unit.setSerialNo("100203");
        assertFalse(unit.isMovable() || unit.isStationary());
    }

    @Test
    public void freshImageVerifiesOnlyWithMatchingTimestamps() {
        Demo demo = new Demo(DeviceType.MOVABLE);
        // A new demo unit rejects an image stamped 1. After an image stamped 5000 is stored, a
        // fresh image stamped 5000 verifies, but one stamped 5001 fails.
        assertFalse(demo.verifyCalibrationData(image(200, 1, Tksa51CalibrationData.PSD_TIMESTAMP_OFFSET)));
        demo.setCalibrationData(image(200, 5000, Tksa51CalibrationData.PSD_TIMESTAMP_OFFSET));
        assertTrue(demo.verifyCalibrationData(image(200, 5000, Tksa51CalibrationData.PSD_TIMESTAMP_OFFSET)));
        assertFalse(demo.verifyCalibrationData(image(200, 5001, Tksa51CalibrationData.PSD_TIMESTAMP_OFFSET)));
    }
}
