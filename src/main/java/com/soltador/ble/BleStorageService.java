package com.soltador.ble;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * The unit's storage service, through which the calibration memory is read page by page: write the
 * key of the memory area once, then for each page write its index and read the content.
 */
public class BleStorageService {

    public static final UUID UUID = GattOps.uuid("f0ba1b00-c6b5-11e2-8b8b-0800200c9a66");

    /**
     * Selects the memory area; the unit subclass knows its key.
     */
    public static class KeyCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1b01-c6b5-11e2-8b8b-0800200c9a66");

        /**
         * The key bytes are sent as given. The write is only started, and its answer comes through
         * onCharacteristicWrite.
         */
        public static void write(BluetoothGatt gatt, byte[] key) throws BleException {
            GattOps.write(gatt, BleStorageService.UUID, UUID, key);
        }
    }

    /**
     * Index of the page to read, one byte.
     */
    public static class PageCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1b02-c6b5-11e2-8b8b-0800200c9a66");

        public static void write(BluetoothGatt gatt, int page) throws BleException {
            // Only the low 8 bits are sent: 5 gives 0x05, 255 gives 0xFF, and 256 wraps to 0x00.
            GattOps.write(gatt, BleStorageService.UUID, UUID, new byte[]{(byte) page});
        }
    }

    /**
     * Content of the selected page.
     */
    public static class ContentCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("f0ba1b03-c6b5-11e2-8b8b-0800200c9a66");

        public static void read(BluetoothGatt gatt) throws BleException {
            // Start this only after the page write has been answered, so the content belongs to
            // that page.
            GattOps.read(gatt, BleStorageService.UUID, UUID);
        }
    }
}
