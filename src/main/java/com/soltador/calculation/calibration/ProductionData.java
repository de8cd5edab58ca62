package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a version and timestamp through Parcel.
 */
public class ProductionData implements Parcelable {

    private int version;
    private int timestamp;

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version){ this.version=version; }

    public ProductionData() {
    }

    // PARCELABLE CODE
    protected ProductionData(Parcel in) {
        // Read order must match writeToParcel: version, then timestamp.
        version = in.readInt();
        timestamp = in.readInt();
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
        dest.writeInt(version);
        dest.writeInt(timestamp);
    }
    public static final Creator<ProductionData> CREATOR = new Creator<ProductionData>() {
        @Override
        public ProductionData createFromParcel(Parcel in) {
            return new ProductionData(in);
        }

        @Override
        public ProductionData[] newArray(int size) {
            return new ProductionData[size];
        }
    };


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductionData)) return false;

        ProductionData that = (ProductionData) o;

        // Equality ignores version while hashCode includes it, so equal objects with different
        // versions hash differently.
        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        return version*31 + timestamp;
    }
};
