/*
 * Keeps static, process-wide maps from measuring unit ID to its BluetoothGatt and its gatt
 * callback, so other code can look either up by ID. Storing a different connection under an ID
 * disconnects and closes the old one first, and clearGatts tears down every stored connection.
 */
package com.soltador.common.helper;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.soltador.common.measuringunit.MeasuringUnitGattCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one BluetoothGatt per measuring unit id and closes a stored one when it is replaced or removed.
 */
public class GattManager {

    // Setting arrays / maps as final only means that it can't be assigned to another collection or array, contents can change
    private static final Map<String, BluetoothGatt> GattStore = new HashMap<>();
    /**
     * Keyed the same way as GattStore. removeGatt leaves this entry in place; removeCallback and
     * clearGatts remove it.
     */
    private static final Map<String, MeasuringUnitGattCallback> GattCallbacks = new HashMap<>();
    public static final List<BluetoothGatt> gatts = new ArrayList<>();

    /**
     * The log line calls gatt.getDevice(), so gatt must not be null.
     */
    public static void storeGatt(String measureUnitId, BluetoothGatt gatt, MeasuringUnitGattCallback callback) {
        BluetoothGatt inStore = GattStore.get(measureUnitId);
        Log.d(GattManager.class.getSimpleName(), "New gatt " + gatt.getDevice().getAddress() + " " + gatt);
        // Re-storing the same instance returns early, leaving the stored callback unchanged even
        // if a new one is passed.
        if (inStore != null && inStore == gatt) {
            return;
        }

        if (inStore != null) {
            Log.d(GattManager.class.getSimpleName(), "Disconnecting gatt " + inStore);
            inStore.disconnect();
            inStore.close();
        }

        GattStore.put(measureUnitId, gatt);
        GattCallbacks.put(measureUnitId, callback);
    }

    public static void clearGatts() {
        for (BluetoothGatt gatt : GattStore.values()) {
            Log.d(GattManager.class.getSimpleName(), "Gatt was not closed. Closing " + gatt.getDevice().getAddress());
            gatt.disconnect();
            gatt.close();
        }

        GattStore.clear();
        GattCallbacks.clear();
    }

    /**
     * Removing through the values view deletes only one mapping whose value equals the callback,
     * whatever its ID.
     */
    public static void removeCallback(MeasuringUnitGattCallback callback) {
        GattCallbacks.values().remove(callback);
    }

    /**
     * An ID with no stored gatt is ignored. The callback for the ID stays in GattCallbacks.
     */
    public static void removeGatt(String measureUnitId) {
        BluetoothGatt gatt = GattStore.remove(measureUnitId);
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Returns null when nothing is stored for the ID.
     */
    public static BluetoothGatt getGatt(String measureUnitId) {
        return GattStore.get(measureUnitId);
    }

    public static MeasuringUnitGattCallback getCallback(String measureUnitId) {
        return GattCallbacks.get(measureUnitId);
    }
}
