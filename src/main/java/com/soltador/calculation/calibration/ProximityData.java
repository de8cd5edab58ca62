package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds eleven inductive calibration points: the reference value and raw readings from channels A
 * and B.
 */
public class ProximityData extends AlignmentData implements Parcelable {

    public final static int NO_OF_INDUCTIVE_MEASUREMENTS = 11;

    private int timestamp;
    /**
     * Arrays start at eleven elements; the Parcel constructor reads into them, so incoming arrays
     * must also have eleven.
     */
    private float[] refValues = new float[NO_OF_INDUCTIVE_MEASUREMENTS];
    private float[] rawValuesA = new float[NO_OF_INDUCTIVE_MEASUREMENTS];
    private float[] rawValuesB = new float[NO_OF_INDUCTIVE_MEASUREMENTS];

    public ProximityData() {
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

    public float[] getRawValuesA() {
        return rawValuesA;
    }

    public void setRawValuesA(float[] rawValuesA) {
        this.rawValuesA = rawValuesA;
    }

    public float[] getRawValuesB() {
        return rawValuesB;
    }

    public void setRawValuesB(float[] rawValuesB) {
        this.rawValuesB = rawValuesB;
    }


    // PARCELABLE CODE
    protected ProximityData(Parcel in) {
        // Field order must match writeToParcel exactly.
        timestamp = in.readInt();
        in.readFloatArray(refValues);
        in.readFloatArray(rawValuesA);
        in.readFloatArray(rawValuesB);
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
        dest.writeFloatArray(getRawValuesA());
        dest.writeFloatArray(getRawValuesB());
    }
    public static final Creator<ProximityData> CREATOR = new Creator<ProximityData>() {
        @Override
        public ProximityData createFromParcel(Parcel in) {
            return new ProximityData(in);
        }

        @Override
        public ProximityData[] newArray(int size) {
            return new ProximityData[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProximityData)) return false;

        ProximityData that = (ProximityData) o;

        // Only the timestamp decides equality; the measurement arrays are ignored.
        return timestamp == that.timestamp;

    }

    @Override
    public int hashCode() {
        return timestamp;
    }
}
