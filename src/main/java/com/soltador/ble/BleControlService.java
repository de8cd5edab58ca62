package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.soltador.utilities.Log;

import java.util.UUID;

/**
 * The unit's control service: charging state, power of the laser and detector, and the versions of
 * the measuring subsystem.
 */
public class BleControlService {

    private static final String TAG = BleControlService.class.getSimpleName();

    public static final UUID UUID = GattOps.uuid("f0ba1a00-c6b5-11e2-8b8b-0800200c9a66");

    /**
     * One byte, not 0 while the unit is charging; readable and notifying.
     */
    public static class ChargingStatusCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1a01-c6b5-11e2-8b8b-0800200c9a66");

        public static boolean isCharging(byte[] value) {
            // Any non-zero first byte counts as charging, e.g. 0x01 or 0xFF. A null or empty value
            // reads as not charging, and bytes after the first are ignored.
            return value != null && value.length > 0 && value[0] != 0;
        }

        public static boolean isCharging(BluetoothGattCharacteristic characteristic) {
            // A null characteristic also reads as not charging.
            return characteristic != null && isCharging(characteristic.getValue());
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            // This only starts the read. The value arrives later in the GATT callback, where
            // isCharging decodes it.
            GattOps.read(gatt, BleControlService.UUID, UUID);
        }

        public static void startListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleControlService.UUID, UUID, true);
        }

        public static void stopListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleControlService.UUID, UUID, false);
        }
    }

    /**
     * One byte written: 1 powers the laser and detector, 0 switches them off.
     */
    public static class ExternalPowerCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1a02-c6b5-11e2-8b8b-0800200c9a66");

        /**
         * A write that cannot be started is only logged; the caller's write timeout sends it again.
         */
        public static void write(BluetoothGatt gatt, boolean on) {
            try {
                // On is sent as {1} and off as {0}. The write is only started here; its answer
                // comes through onCharacteristicWrite.
                GattOps.write(gatt, BleControlService.UUID, UUID, new byte[]{(byte) (on ? 1 : 0)});
            } catch (BleException e) {
                Log.w(TAG, "External power " + on + ": " + e.getMessage());
            }
        }
    }

    /**
     * Software version of the measuring subsystem, a UTF-8 string.
     */
    public static class SubsystemSwVersionCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1a03-c6b5-11e2-8b8b-0800200c9a66");

        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleControlService.UUID, UUID);
        }

        /**
         * Trailing zero bytes and surrounding whitespace are removed. Returns null when the
         * characteristic or its value is null.
         */
        public static String getSubsystemSwRevision(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }

    /**
     * Hardware version of the measuring subsystem, a UTF-8 string.
     */
    public static class SubsystemHwVersionCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1a04-c6b5-11e2-8b8b-0800200c9a66");

        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleControlService.UUID, UUID);
        }

        /**
         * Decoded like the software version: zeros and whitespace trimmed, null without a value.
         */
        public static String getSubsystemHwRevision(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }
}
