package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds nine PSD calibration points: the reference positions and the two detector outputs Y1 and
 * Y2.
 */
public class PsdData extends AlignmentData implements Parcelable {

    public final static int NO_OF_PSD_MEASUREMENTS = 9;

    private int timestamp;
    /**
     * The Parcel constructor fills these arrays in place, so a parcelled array must have exactly
     * nine entries.
     */
    private float[] refValues = new float[NO_OF_PSD_MEASUREMENTS];
    private float[] rawValuesY1 = new float[NO_OF_PSD_MEASUREMENTS];
    private float[] rawValuesY2 = new float[NO_OF_PSD_MEASUREMENTS];

    public PsdData() {
    }

    @Override
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public float[] getRefValues() {
        return refValues;
    }

    public void setRefValues(float[] refValues) {
        this.refValues = refValues;
    }

    public float[] getRawValuesY1() {
        return rawValuesY1;
    }

    public void setRawValuesY1(float[] rawValuesY1) {
        this.rawValuesY1 = rawValuesY1;
    }

    public float[] getRawValuesY2() {
        return rawValuesY2;
    }

    public void setRawValuesY2(float[] rawValuesY2) {
        this.rawValuesY2 = rawValuesY2;
    }


    // PARCELABLE CODE
    protected PsdData(Parcel in) {
        // Read order must match writeToParcel.
        timestamp = in.readInt();
        in.readFloatArray(refValues);
        in.readFloatArray(rawValuesY1);
        in.readFloatArray(rawValuesY2);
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
        dest.writeInt(getTimestamp());
        dest.writeFloatArray(getRefValues());
        dest.writeFloatArray(getRawValuesY1());
        dest.writeFloatArray(getRawValuesY2());
    }
    public static final Creator<PsdData> CREATOR = new Creator<PsdData>() {
        @Override
        public PsdData createFromParcel(Parcel in) {
            return new PsdData(in);
        }

        @Override
        public PsdData[] newArray(int size) {
            return new PsdData[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PsdData)) return false;

        PsdData that = (PsdData) o;

        // Equality and hash depend only on the timestamp.
        return timestamp == that.timestamp;

    }

    @Override
    public int hashCode() {
        return timestamp;
    }
}
