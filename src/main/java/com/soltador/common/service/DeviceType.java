/*
 * Names the two units of a pair. ISensorService sends it behind a presence marker, and
 * SensorService uses it to choose between its two accelerometer listener lists.
 */
package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which unit of a pair a value belongs to. Parcelled by ordinal.
 */
public enum DeviceType implements Parcelable
{
    MOVABLE, STATIONARY;

    public static final Creator<DeviceType> CREATOR = new Creator<DeviceType>()
    {
        @Override
        public DeviceType createFromParcel(Parcel in)
        {
            // An int outside 0..1 throws ArrayIndexOutOfBoundsException. Reordering the constants
            // changes what both sides read.
            return DeviceType.values()[in.readInt()];
        }

        @Override
        public DeviceType[] newArray(int size)
        {
            return new DeviceType[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ordinal());
    }
}
