package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Services Vision's Barcode: a detected code and its text.
 */
public class Barcode implements Parcelable {

    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    /**
     * The code's text as it was encoded.
     */
    public String rawValue;

    public Barcode() {
    }

    protected Barcode(Parcel in) {
        rawValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only rawValue is parceled; the Play Services Barcode carries more fields.
        dest.writeString(rawValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
