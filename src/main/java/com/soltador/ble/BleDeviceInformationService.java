/*
 * Maps the device information service's serial number, model number, hardware revision and
 * firmware revision characteristics to static helpers. A read only starts the request through
 * GattOps.read. The value arrives later in the GATT callback, where the matching getter turns the
 * characteristic's bytes into a string through GattOps.string.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The standard Bluetooth device information service; every value is a UTF-8 string.
 */
public class BleDeviceInformationService {

    /**
     * Inside the nested classes the bare name UUID means the characteristic's own constant, so
     * each read call names this service id through the class name.
     */
    public static final UUID UUID = GattOps.uuid("0000180a-0000-1000-8000-00805f9b34fb");

    public static class SerialNumberCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("00002a25-0000-1000-8000-00805f9b34fb");

        /**
         * Throws BleException when there is no connection, when the service or characteristic is
         * missing, or when the stack refuses the read.
         */
        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        /**
         * Null when the characteristic or its value is null; otherwise trailing zero bytes and
         * surrounding whitespace are removed.
         */
        public static String getSerialNo(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }

    public static class ModelNumberCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("00002a24-0000-1000-8000-00805f9b34fb");

        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        public static String getModelNo(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }

    public static class HardwareRevisionCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("00002a27-0000-1000-8000-00805f9b34fb");

        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        public static String getHardwareRevision(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }

    public static class FirmwareRevisionCharacteristic {

        public static final java.util.UUID UUID = GattOps.uuid("00002a26-0000-1000-8000-00805f9b34fb");

        public static void read(BluetoothGatt gatt) throws BleException {
            GattOps.read(gatt, BleDeviceInformationService.UUID, UUID);
        }

        public static String getFirmwareRevision(BluetoothGattCharacteristic characteristic) {
            return GattOps.string(characteristic);
        }
    }
}
