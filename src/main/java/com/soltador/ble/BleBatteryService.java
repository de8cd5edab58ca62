package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The standard Bluetooth battery service.
 */
public class BleBatteryService {

    /**
     * The service UUID; each characteristic class below holds its own UUID field, which hides this
     * one within that class.
     */
    public static final UUID UUID = GattOps.uuid("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Battery level, one byte in percent; readable and notifying.
     */
    public static class BatteryLevelCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("00002a19-0000-1000-8000-00805f9b34fb");

        /**
         * The level in percent, or -1 when the value is missing or out of range.
         */
        public static int getLevel(byte[] value) {
            if (value == null || value.length < 1) {
                return -1;
            }
            // The & 0xFF reads the byte as unsigned. 0x64 gives 100, and 0xFF gives 255, which is
            // over 100 and so returns -1.
            int level = value[0] & 0xFF;
            return level <= 100 ? level : -1;
        }

        public static void read(BluetoothGatt gatt) throws BleException {
            // Inside this class a bare UUID is the characteristic's, so the service UUID must be
            // qualified.
            GattOps.read(gatt, BleBatteryService.UUID, UUID);
        }

        public static void startListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleBatteryService.UUID, UUID, true);
        }

        public static void stopListening(BluetoothGatt gatt) throws BleException {
            GattOps.setNotification(gatt, BleBatteryService.UUID, UUID, false);
        }
    }
}
