/*
 * Soft-foot subtype of MeasurementResult with no fields of its own. It can be built empty, from a
 * database Cursor or from a Parcel, and each of these is handled by MeasurementResult. getValues
 * and writeToParcel return or write exactly what the base class produces.
 */
package com.soltador.softfoot.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.MeasurementResult;

public class SoftFootMeasurementResult
        extends MeasurementResult {

    public static final Parcelable.Creator<SoftFootMeasurementResult> CREATOR
            = new Parcelable.Creator<SoftFootMeasurementResult>() {

        public SoftFootMeasurementResult createFromParcel(Parcel in) {
            return new SoftFootMeasurementResult(in);
        }

        public SoftFootMeasurementResult[] newArray(int size) {
            return new SoftFootMeasurementResult[size];
        }
    };

    @SuppressWarnings("unused")
    public SoftFootMeasurementResult() {
        super();
    }

    public SoftFootMeasurementResult(Cursor in) {
        super(in);
    }

    public SoftFootMeasurementResult(Parcel in) {
        super(in);
    }

    @Override
    public ContentValues getValues() {
        return super.getValues();
    }

    /**
     * Returning 0 tells Android that the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
