package com.soltador.common.measuringunit;

import android.os.Parcel;

import com.soltador.common.service.DeviceType;

/**
 * A simulated unit for demo mode. It has no Bluetooth device; the demo states of the sensor
 * service feed its values. Its name keeps it out of the device lists.
 */
public class Demo extends MeasuringUnit {

    private static final String NAME = "Demo";

    public Demo(DeviceType deviceType) {
        // With no serial and no Bluetooth device, the type set next is the only source for
        // getDeviceType.
        super(null, null, NAME);
        setDeviceType(deviceType);
    }

    public Demo(Parcel in) {
        super(in);
    }
}
