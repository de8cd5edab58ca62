package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the six accelerometer calibration poses as parallel x, y and z arrays of equal length.
 */
public class AccelerometerData implements Parcelable {

    public final static int NO_OF_ACCELEROMETER_MEASUREMENTS = 6;
    private int timestamp;
    /**
     * The arrays are sized to the constant here; setters may replace them with arrays of any
     * length.
     */
    private float[] xValues = new float[NO_OF_ACCELEROMETER_MEASUREMENTS];
    private float[] yValues= new float[NO_OF_ACCELEROMETER_MEASUREMENTS];
    private float[] zValues= new float[NO_OF_ACCELEROMETER_MEASUREMENTS];

    public AccelerometerData() {
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public float[] getxValues() {
        return xValues;
    }

    public void setxValues(float[] xValues) {
        this.xValues = xValues;
    }

    public float[] getyValues() {
        return yValues;
    }

    public void setyValues(float[] yValues) {
        this.yValues = yValues;
    }

    public float[] getzValues() {
        return zValues;
    }

    public void setzValues(float[] zValues) {
        this.zValues = zValues;
    }


    // PARCELABLE CODE
    protected AccelerometerData(Parcel in) {
        timestamp = in.readInt();
        // readFloatArray fills the existing array and requires the parcel length to match, so
        // arrays must keep six elements.
        in.readFloatArray(xValues);
        in.readFloatArray(yValues);
        in.readFloatArray(zValues);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor.
        dest.writeInt(getTimestamp());
        dest.writeFloatArray(getxValues());
        dest.writeFloatArray(getyValues());
        dest.writeFloatArray(getzValues());
    }
    public static final Creator<AccelerometerData> CREATOR = new Creator<AccelerometerData>() {
        @Override
        public AccelerometerData createFromParcel(Parcel in) {
            return new AccelerometerData(in);
        }

        @Override
        public AccelerometerData[] newArray(int size) {
            return new AccelerometerData[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccelerometerData)) return false;

        AccelerometerData that = (AccelerometerData) o;

        // Equality and hash use only the timestamp, so two data sets with the same timestamp are
        // treated as equal whatever their values.
        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        return timestamp;
    }
}
