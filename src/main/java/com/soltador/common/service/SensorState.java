/*
 * Lists the five connection states in order. Each side rebuilds a constant from its position, so
 * writer and reader need the same constant list.
 */
package com.soltador.common.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection state of the sensor service as sent to IConnectionListener. Parcelled by ordinal.
 */
public enum SensorState implements Parcelable
{
    IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTING;

    public static final Creator<SensorState> CREATOR = new Creator<SensorState>()
    {
        @Override
        public SensorState createFromParcel(Parcel in)
        {
            // values() returns a fresh array on each call. An int below 0 or above 4 throws
            // ArrayIndexOutOfBoundsException.
            return SensorState.values()[in.readInt()];
        }

        @Override
        public SensorState[] newArray(int size)
        {
            return new SensorState[size];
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
