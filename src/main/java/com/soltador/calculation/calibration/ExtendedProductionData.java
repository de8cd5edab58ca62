/*
 * Holds three header values of a unit's calibration record, a modification timestamp, a checksum
 * and a certification timestamp, and makes them parcelable. The Parcel constructor reads them back
 * in the order writeToParcel writes them: an int, a byte array, then an int.
 */
package com.soltador.calculation.calibration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The TKSA 71 header fields after the production data: modification timestamp, an 8-byte checksum
 * and the certification timestamp (seconds since 2001-01-01, 0 when not certified).
 */
public class ExtendedProductionData implements Parcelable {

    private int modificationTimestamp;
    /**
     * Starts as an empty array, so a new object carries a checksum of length 0 until setChecksum
     * is called.
     */
    private byte[] checksum = new byte[0];
    private int certificationTimestamp;

    public ExtendedProductionData() {
    }

    /**
     * Protected, so a subclass can call it and go on to read its own fields from the same Parcel.
     */
    protected ExtendedProductionData(Parcel in) {
        modificationTimestamp = in.readInt();
        checksum = in.createByteArray();
        certificationTimestamp = in.readInt();
    }

    public int getModificationTimestamp() {
        return modificationTimestamp;
    }

    public void setModificationTimestamp(int modificationTimestamp) {
        this.modificationTimestamp = modificationTimestamp;
    }

    /**
     * Returns the stored array itself, and the setter keeps the array it is given, so changes the
     * caller makes to it reach this object.
     */
    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public int getCertificationTimestamp() {
        return certificationTimestamp;
    }

    public void setCertificationTimestamp(int certificationTimestamp) {
        this.certificationTimestamp = certificationTimestamp;
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(modificationTimestamp);
        dest.writeByteArray(checksum);
        dest.writeInt(certificationTimestamp);
    }

    public static final Creator<ExtendedProductionData> CREATOR = new Creator<ExtendedProductionData>() {
        @Override
        public ExtendedProductionData createFromParcel(Parcel in) {
            return new ExtendedProductionData(in);
        }

        @Override
        public ExtendedProductionData[] newArray(int size) {
            return new ExtendedProductionData[size];
        }
    };
}
