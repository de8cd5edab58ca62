package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The unit's measurement service: notifications of the photo diode (PSD) detector and of the
 * accelerometer.
 */
public class BleMeasurementService {

    public static final UUID UUID = GattOps.uuid("f0ba1100-c6b5-11e2-8b8b-0800200c9a66");

    /**
     * Detector outputs Y1, Y2 and the amplitude, each an unsigned 16-bit number, least significant
     * byte first.
     */
    public static class PsdCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1101-c6b5-11e2-8b8b-0800200c9a66");

        public static void startListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleMeasurementService.UUID, UUID, true);
        }

        public static void stopListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleMeasurementService.UUID, UUID, false);
        }

        /**
         * {y1, y2, amplitude}, or null when the value is too short.
         */
        public static double[] getValues(byte[] value) {
            // Three 16-bit values need 6 bytes, so anything shorter gives null. Bytes past the
            // sixth are ignored.
            if (value == null || value.length < 6) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            // getShort is signed, and & 0xFFFF brings each value back into 0..65535. Bytes 0x34
            // 0x12 give 0x1234 = 4660; bytes 0xFF 0xFF give 65535, not -1.
            return new double[]{buffer.getShort(0) & 0xFFFF, buffer.getShort(2) & 0xFFFF, buffer.getShort(4) & 0xFFFF};
        }
    }

    /**
     * Acceleration along x, y and z in g, each a 32-bit float, least significant byte first.
     */
    public static class AccelerometerCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1102-c6b5-11e2-8b8b-0800200c9a66");

        public static void startListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleMeasurementService.UUID, UUID, true);
        }

        public static void stopListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleMeasurementService.UUID, UUID, false);
        }

        /**
         * {x, y, z} in g, or null when the value is too short.
         */
        public static double[] getValues(byte[] value) {
            // Three 4-byte floats need 12 bytes, so anything shorter gives null. Extra bytes are
            // ignored.
            if (value == null || value.length < 12) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            // Absolute reads at offsets 0, 4 and 8; the buffer position is not used.
            return new double[]{buffer.getFloat(0), buffer.getFloat(4), buffer.getFloat(8)};
        }
    }
}
