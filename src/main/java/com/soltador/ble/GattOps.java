/*
 * Shared GATT helpers for the service classes. They look up a characteristic by service and
 * characteristic id, start a read, write or notification change on it, and decode string values.
 * find is the common first step of every operation. A missing connection, service, characteristic
 * or descriptor, or a false return from the Bluetooth stack, becomes a BleException whose message
 * names the failing id. No method waits for the unit's answer.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The GATT operations the service classes share. Every request is answered later through the
 * unit's BluetoothGattCallback; here it is only started.
 */
final class GattOps {

    /** Client Characteristic Configuration descriptor, switches notifications on and off. */
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Private constructor, so the class cannot be instantiated; only its static members are used.
     */
    private GattOps() {
    }

    static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    /**
     * The lookup runs in two steps, service then characteristic, so the message tells which one is
     * missing; a null gatt gives a BleException rather than a NullPointerException.
     */
    static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) throws BleException {
        if (gatt == null) {
            throw new BleException("No GATT connection");
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            throw new BleException("Service " + service + " not found");
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            throw new BleException("Characteristic " + characteristic + " not found");
        }
        return gattCharacteristic;
    }

    static void read(BluetoothGatt gatt, UUID service, UUID characteristic) throws BleException {
        // find is evaluated before the call on gatt is made, so a null gatt ends in find's
        // BleException.
        if (!gatt.readCharacteristic(find(gatt, service, characteristic))) {
            throw new BleException("Read of " + characteristic + " refused");
        }
    }

    static void write(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) throws BleException {
        BluetoothGattCharacteristic gattCharacteristic = find(gatt, service, characteristic);
        // The write type is set on every call, so each write from here asks the unit for a
        // response whatever type the characteristic object held before.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The value is kept on the characteristic object, and writeCharacteristic sends it from
        // there.
        gattCharacteristic.setValue(value);
        if (!gatt.writeCharacteristic(gattCharacteristic)) {
            throw new BleException("Write of " + characteristic + " refused");
        }
    }

    /**
     * Switches notifications of a characteristic on or off. The descriptor write is answered by
     * onDescriptorWrite, whose value tells start (first byte not 0) from stop.
     */
    static void setNotification(BluetoothGatt gatt, UUID service, UUID characteristic, boolean enable) throws BleException {
        BluetoothGattCharacteristic gattCharacteristic = find(gatt, service, characteristic);
        // On Android this call only changes whether incoming notifications are delivered locally;
        // the unit starts or stops sending them only after the descriptor write below.
        if (!gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            throw new BleException("Notification of " + characteristic + " refused");
        }
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor == null) {
            throw new BleException("Characteristic " + characteristic + " cannot notify");
        }
        // The constant written here is the value that onDescriptorWrite later inspects.
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            throw new BleException("Descriptor write of " + characteristic + " refused");
        }
    }

    /**
     * A UTF-8 string value without trailing zero bytes, or null when there is no value.
     */
    static String string(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic != null ? characteristic.getValue() : null;
        if (value == null) {
            return null;
        }
        int length = value.length;
        // Only zero bytes at the end are cut, and zeros inside the value are kept; for example, a
        // 6-byte value ending in two zero bytes keeps its first 4 bytes.
        while (length > 0 && value[length - 1] == 0) {
            length--;
        }
        // trim also drops leading and trailing spaces and control characters that remain once the
        // zeros are cut.
        return new String(value, 0, length, StandardCharsets.UTF_8).trim();
    }
}
