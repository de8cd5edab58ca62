package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Makes the unit object for a device found by the scan. The scan only hands on devices whose name
 * is listed in R.array.supported_units.
 */
public class MeasuringUnitFactory {

    private static final String TKSA_71 = "TKSA 71";

    public static BleMeasuringUnit construct(Context context, BluetoothDevice device) {
        String name = device.getName();
        // Only TKSA 71 gets a unit here; any other name, null included, throws
        // IllegalArgumentException.
        if (TKSA_71.equals(name)) {
            return new Tksa71(device);
        }
        throw new IllegalArgumentException("Unsupported measuring unit " + name);
    }
}
