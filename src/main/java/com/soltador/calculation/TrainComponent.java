/*
 * Holds one motor's geometry and results and makes them parcelable, so they can be passed in an
 * Intent or Bundle. The Parcel constructor and writeToParcel move fifteen fields in one fixed
 * order. First come eight points through readPoint and writePoint, three doubles each, then three
 * lengths, then two offsets and two angles. That is 24 + 3 + 4 = 31 doubles in all, and a new
 * field must be added at the same place in both methods.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One motor of a train: its coupling and foot points (measured and live), the lengths between
 * them, and its offsets and angles after the train is placed on the locked feet.
 */
public class TrainComponent implements Parcelable {
    /**
     * Each point field starts as a new Point3d, so callers can set its coordinates without a null
     * check; unparcelling replaces each one with a fresh object.
     */
    public Point3d coupling1 = new Point3d();
    public Point3d foot1 = new Point3d();
    public Point3d foot2 = new Point3d();
    public Point3d coupling2 = new Point3d();

    public Point3d coupling1Live = new Point3d();
    public Point3d foot1Live = new Point3d();
    public Point3d foot2Live = new Point3d();
    public Point3d coupling2Live = new Point3d();

    public double lengthCToF1;
    public double lengthF1ToF2;
    public double lengthF2ToC;

    public double hOffset;
    public double vOffset;
    public double hAngle;
    public double vAngle;

    public TrainComponent() {
    }

    /**
     * Private, so an instance is built from a Parcel only through CREATOR.
     */
    private TrainComponent(Parcel in) {
        coupling1 = readPoint(in);
        foot1 = readPoint(in);
        foot2 = readPoint(in);
        coupling2 = readPoint(in);
        coupling1Live = readPoint(in);
        foot1Live = readPoint(in);
        foot2Live = readPoint(in);
        coupling2Live = readPoint(in);
        lengthCToF1 = in.readDouble();
        lengthF1ToF2 = in.readDouble();
        lengthF2ToC = in.readDouble();
        hOffset = in.readDouble();
        vOffset = in.readDouble();
        hAngle = in.readDouble();
        vAngle = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        writePoint(dest, coupling1);
        writePoint(dest, foot1);
        writePoint(dest, foot2);
        writePoint(dest, coupling2);
        writePoint(dest, coupling1Live);
        writePoint(dest, foot1Live);
        writePoint(dest, foot2Live);
        writePoint(dest, coupling2Live);
        dest.writeDouble(lengthCToF1);
        dest.writeDouble(lengthF1ToF2);
        dest.writeDouble(lengthF2ToC);
        dest.writeDouble(hOffset);
        dest.writeDouble(vOffset);
        dest.writeDouble(hAngle);
        dest.writeDouble(vAngle);
    }

    /**
     * Writes x, y and z in the order readPoint reads them back.
     */
    private static void writePoint(Parcel dest, Point3d p) {
        dest.writeDouble(p.x);
        dest.writeDouble(p.y);
        dest.writeDouble(p.z);
    }

    private static Point3d readPoint(Parcel in) {
        Point3d p = new Point3d();
        // Java evaluates arguments left to right, so the three reads fill x, y and z in the order
        // writePoint wrote them.
        p.set(in.readDouble(), in.readDouble(), in.readDouble());
        return p;
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds only doubles and no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild a TrainComponent, or a typed array of
     * them, from a Parcel.
     */
    public static final Creator<TrainComponent> CREATOR = new Creator<TrainComponent>() {
        @Override
        public TrainComponent createFromParcel(Parcel source) {
            return new TrainComponent(source);
        }

        @Override
        public TrainComponent[] newArray(int size) {
            return new TrainComponent[size];
        }
    };
}
