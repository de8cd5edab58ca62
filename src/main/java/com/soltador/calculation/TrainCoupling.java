/*
 * Holds one coupling's measured and live offsets and angles and the two unit distances to the
 * coupling point. It is parcelable, so it can travel in an Intent or Bundle. The Parcel
 * constructor and writeToParcel move its ten doubles in one shared order.
 */
package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One coupling of a train: its measured result, its live values while adjusting, and the
 * distances of the two units to the coupling point.
 */
public class TrainCoupling implements Parcelable {
    public double horizontalOffset;
    public double verticalOffset;
    public double horizontalAngle;
    public double verticalAngle;

    public double horizontalOffsetLive;
    public double verticalOffsetLive;
    public double horizontalAngleLive;
    public double verticalAngleLive;

    public double lengthSUToC;
    public double lengthMUToC;

    public TrainCoupling() {
    }

    /**
     * Private, so only CREATOR builds instances from a Parcel; since all ten values are doubles,
     * reading them in a different order from writeToParcel would silently swap them instead of
     * failing.
     */
    private TrainCoupling(Parcel in) {
        horizontalOffset = in.readDouble();
        verticalOffset = in.readDouble();
        horizontalAngle = in.readDouble();
        verticalAngle = in.readDouble();
        horizontalOffsetLive = in.readDouble();
        verticalOffsetLive = in.readDouble();
        horizontalAngleLive = in.readDouble();
        verticalAngleLive = in.readDouble();
        lengthSUToC = in.readDouble();
        lengthMUToC = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeDouble(horizontalOffset);
        dest.writeDouble(verticalOffset);
        dest.writeDouble(horizontalAngle);
        dest.writeDouble(verticalAngle);
        dest.writeDouble(horizontalOffsetLive);
        dest.writeDouble(verticalOffsetLive);
        dest.writeDouble(horizontalAngleLive);
        dest.writeDouble(verticalAngleLive);
        dest.writeDouble(lengthSUToC);
        dest.writeDouble(lengthMUToC);
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds only doubles and no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name when it unparcels a TrainCoupling; newArray lets
     * typed arrays of them be rebuilt as well.
     */
    public static final Creator<TrainCoupling> CREATOR = new Creator<TrainCoupling>() {
        @Override
        public TrainCoupling createFromParcel(Parcel source) {
            return new TrainCoupling(source);
        }

        @Override
        public TrainCoupling[] newArray(int size) {
            return new TrainCoupling[size];
        }
    };
}
