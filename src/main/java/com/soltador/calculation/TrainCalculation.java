package com.soltador.calculation;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.Log;

/**
 * Train of motors (components) joined by couplings. There is always one more component than
 * couplings. Feet are numbered motor * 2 for foot1 and motor * 2 + 1 for foot2.
 */
public class TrainCalculation implements Parcelable {
    private static final String TAG = TrainCalculation.class.getSimpleName();
    private static final int FIRST_MOTOR = 0;
    private static final int DEFAULT_COUPLINGS = 2;
    private static final int DEFAULT_LOCKED_FOOT_1 = 0;
    private static final int DEFAULT_LOCKED_FOOT_2 = 1;
    private static final int UNLOCKED = -1;

    private TrainComponent components[];
    private double frontFootHLive;
    private double backFootHLive;
    private double frontFootVLive;
    private double backFootVLive;
    private double frontFootShim;
    private double backFootShim;
    private double motorVOffsetLive;
    private double motorVAngleLive;
    private double motorHOffsetLive;
    private double motorHAngleLive;

    private double verticalOffset;
    private double verticalAngle;
    private double horizontalOffset;
    private double horizontalAngle;

    private int lockedFoot1;
    private int lockedFoot2;
    private boolean lockedFeetNeedsUpdate;

    private TrainCoupling couplings[];
    private int coupling;
    private int motor;

    public TrainCalculation() {
        // Set initial #couplings value (#motors = #couplings + 1).
        initWithNumberOfCouplings(DEFAULT_COUPLINGS);
    }

    /**
     * Flatten this object in to a Parcel
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Writing order must match the Parcel constructor exactly. Any field added, removed or
        // reordered here has to change there too.
        dest.writeTypedArray(components, flags);
        dest.writeTypedArray(couplings, flags);
        dest.writeInt(coupling);
        dest.writeInt(motor);
        dest.writeDouble(frontFootHLive);
        dest.writeDouble(backFootHLive);
        dest.writeDouble(frontFootVLive);
        dest.writeDouble(backFootVLive);
        dest.writeDouble(frontFootShim);
        dest.writeDouble(backFootShim);
        dest.writeDouble(motorVOffsetLive);
        dest.writeDouble(motorVAngleLive);
        dest.writeDouble(motorHOffsetLive);
        dest.writeDouble(motorHAngleLive);
        dest.writeDouble(verticalOffset);
        dest.writeDouble(this.verticalAngle);
        dest.writeDouble(this.horizontalOffset);
        dest.writeDouble(this.horizontalAngle);
        dest.writeInt(this.lockedFoot1);
        dest.writeInt(this.lockedFoot2);
        dest.writeByte((byte) (this.lockedFeetNeedsUpdate ? 1 : 0));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constructor used when regenerating the object from a Parcel
     */
    private TrainCalculation(Parcel in) {
        // Reads fields in the same order writeToParcel writes them.
        components = in.createTypedArray(TrainComponent.CREATOR);
        couplings = in.createTypedArray(TrainCoupling.CREATOR);
        coupling = in.readInt();
        motor = in.readInt();
        frontFootHLive = in.readDouble();
        backFootHLive = in.readDouble();
        frontFootVLive = in.readDouble();
        backFootVLive = in.readDouble();
        frontFootShim = in.readDouble();
        backFootShim = in.readDouble();
        motorVOffsetLive = in.readDouble();
        motorVAngleLive = in.readDouble();
        motorHOffsetLive = in.readDouble();
        motorHAngleLive = in.readDouble();
        verticalOffset = in.readDouble();
        verticalAngle = in.readDouble();
        horizontalOffset = in.readDouble();
        horizontalAngle = in.readDouble();
        lockedFoot1 = in.readInt();
        lockedFoot2 = in.readInt();
        lockedFeetNeedsUpdate = in.readByte() != 0;

    }


    public static final Creator<TrainCalculation> CREATOR = new Creator<TrainCalculation>() {
        @Override
        public TrainCalculation createFromParcel(Parcel source) {
            return new TrainCalculation(source);
        }

        @Override
        public TrainCalculation[] newArray(int size) {
            return new TrainCalculation[size];
        }
    };

    /**
     * Helper method used by other methods to build a three dimensional point.
     */
    public static Point3d Point3dMake(double x, double y, double z) {
        Point3d point = new Point3d();
        point.x = x;
        point.y = y;
        point.z = z;
        return point;
    }

    /**
     * Clears the train model and constructs the initial set of couplings and components.
     */
    private void initWithNumberOfCouplings(int couplingsCount) {
        Log.v(TAG, "initWithNumberOfCouplings() " + couplingsCount);

        // A fresh model has motor 0's two feet locked and must be re-anchored before use.
        lockedFeetNeedsUpdate = true;
        lockedFoot1 = DEFAULT_LOCKED_FOOT_1;
        lockedFoot2 = DEFAULT_LOCKED_FOOT_2;

        couplings = new TrainCoupling[couplingsCount];
        components = new TrainComponent[couplingsCount + 1];

        for (int i = 0; i < couplings.length; i++) {
            couplings[i] = new TrainCoupling();
        }

        for (int i = 0; i < components.length; i++) {
            components[i] = new TrainComponent();
        }
    }

    /**
     * Private helper-method used to rotate a feet points around another point
     */
    private Point3d rotatePoint(Point3d toRotate, Point3d around, double hAngle, double vAngle) {

        // A NaN angle skips that rotation and turns the matching coordinate into NaN (x for
        // horizontal, y for vertical). This marks the direction as undefined instead of silently
        // leaving it unrotated.
        Point3d ret = toRotate;
        if (!Double.isNaN(hAngle)) {
            ret = Point3dMake(around.x + Math.cos(hAngle) * (toRotate.x - around.x) + Math.sin(hAngle) * (toRotate.z - around.z),
                    toRotate.y,
                    around.z - Math.sin(hAngle) * (toRotate.x - around.x) + Math.cos(hAngle) * (toRotate.z - around.z));
        }
        if (!Double.isNaN(vAngle)) {
            ret = Point3dMake(ret.x,
                    around.y + Math.cos(vAngle) * (ret.y - around.y) + Math.sin(vAngle) * (ret.z - around.z),
                    around.z - Math.sin(vAngle) * (ret.y - around.y) + Math.cos(vAngle) * (ret.z - around.z));
        }

        if (Double.isNaN(hAngle)) {
            ret = Point3dMake(Double.NaN, ret.y, ret.z);
        }
        if (Double.isNaN(vAngle)) {
            ret = Point3dMake(ret.x, Double.NaN, ret.z);
        }
        return ret;
    }

    /**
     * This is the magic method that calculates the position and rotations for each train component
     * Everytime something major has changed in the model such as changed offset for a motor or
     * a change in the distances or which feet are locked, this method is called to calculate the
     * new positions of the train components.
     */
    private void updateFeetPositionsFromResult() {
        Log.v(TAG, "updateFeetPositionsFromResult()");

        // Set start position
        double z = 0.0;
        double y = 0.0;
        double x = 0.0;

        // First let's figure out the positions in plane according to the distances specified.
        int c = 0;
        for (TrainComponent r : components) {
            r.coupling1 = Point3dMake(x, y, z);
            r.foot1 = Point3dMake(x, y, r.coupling1.z + r.lengthCToF1);
            r.foot2 = Point3dMake(x, y, r.foot1.z + r.lengthF1ToF2);
            r.coupling2 = Point3dMake(x, y, r.foot2.z + r.lengthF2ToC);

            // Each coupling's offset adds to x and y for every component after it, so offsets
            // build up along the train. The last component has no following coupling, so the index
            // check stops the read past couplings.length.
            if (c < couplings.length) {
                x += couplings[c].horizontalOffset;
                y += couplings[c].verticalOffset;
                z = r.coupling2.z;
            }
            c++;
        }

        // Then rotate the components
        c = 1;
        for (TrainCoupling co : couplings) {
            double hAngle = co.horizontalAngle;
            double vAngle = co.verticalAngle;
            Point3d point = components[c].coupling1;

            for (int i = c; i < components.length; i++) {

                TrainComponent r = components[i];
                r.coupling1 = rotatePoint(r.coupling1, point, hAngle, vAngle);
                r.foot1 = rotatePoint(r.foot1, point, hAngle, vAngle);
                r.foot2 = rotatePoint(r.foot2, point, hAngle, vAngle);
                r.coupling2 = rotatePoint(r.coupling2, point, hAngle, vAngle);
            }
            c++;
        }
        // Positions are now relative to the origin, not the locked feet, so the next
        // updateLockedFeetConditionally must re-anchor.
        lockedFeetNeedsUpdate = true;
    }

    /**
     * Recomputes only the selected motor's live points from how far the active coupling's live
     * values differ from its stored result. If the motor is on neither side of the coupling,
     * nothing is updated.
     */
    private void updateFeetPositionsLive() {
        Log.v(TAG, "updateFeetPositionsLive()");

        TrainCoupling co = couplings[coupling];
        double verticalTransAngle = co.verticalAngleLive - co.verticalAngle;
        double verticalTransOffset = co.verticalOffsetLive - co.verticalOffset;
        double horizontalTransAngle = co.horizontalAngleLive - co.horizontalAngle;
        double horizontalTransOffset = co.horizontalOffsetLive - co.horizontalOffset;

        TrainComponent c = components[motor];
        int foot = coupling;

        // The motor sits in front of the coupling. It is moved and turned the opposite way, around
        // its own coupling2, the point touching the coupling.
        if (motor == foot) {
            c.coupling1Live = Point3dMake(c.coupling1.x - horizontalTransOffset, c.coupling1.y - verticalTransOffset, c.coupling1.z);
            c.foot1Live = Point3dMake(c.foot1.x - horizontalTransOffset, c.foot1.y - verticalTransOffset, c.foot1.z);
            c.foot2Live = Point3dMake(c.foot2.x - horizontalTransOffset, c.foot2.y - verticalTransOffset, c.foot2.z);
            c.coupling2Live = Point3dMake(c.coupling2.x - horizontalTransOffset, c.coupling2.y - verticalTransOffset, c.coupling2.z);

            c.coupling1Live = rotatePoint(c.coupling1Live, c.coupling2Live, -horizontalTransAngle, -verticalTransAngle);
            c.foot1Live = rotatePoint(c.foot1Live, c.coupling2Live, -horizontalTransAngle, -verticalTransAngle);
            c.foot2Live = rotatePoint(c.foot2Live, c.coupling2Live, -horizontalTransAngle, -verticalTransAngle);

            c.hOffset = c.coupling2Live.x;
            c.vOffset = c.coupling2Live.y;

            c.hAngle = Math.atan2(c.coupling2Live.x - c.foot1Live.x, c.coupling2Live.z - c.foot1Live.z);
            c.vAngle = Math.atan2(c.coupling2Live.y - c.foot1Live.y, c.coupling2Live.z - c.foot1Live.z);
        } else if (motor == foot + 1) {

            c.coupling1Live = Point3dMake(c.coupling1.x + horizontalTransOffset, c.coupling1.y + verticalTransOffset, c.coupling1.z);
            c.foot1Live = Point3dMake(c.foot1.x + horizontalTransOffset, c.foot1.y + verticalTransOffset, c.foot1.z);
            c.foot2Live = Point3dMake(c.foot2.x + horizontalTransOffset, c.foot2.y + verticalTransOffset, c.foot2.z);
            c.coupling2Live = Point3dMake(c.coupling2.x + horizontalTransOffset, c.coupling2.y + verticalTransOffset, c.coupling2.z);

            c.foot1Live = rotatePoint(c.foot1Live, c.coupling1Live, horizontalTransAngle, verticalTransAngle);
            c.foot2Live = rotatePoint(c.foot2Live, c.coupling1Live, horizontalTransAngle, verticalTransAngle);
            c.coupling2Live = rotatePoint(c.coupling2Live, c.coupling1Live, horizontalTransAngle, verticalTransAngle);

            c.hOffset = c.coupling1Live.x;
            c.vOffset = c.coupling1Live.y;

            c.hAngle = Math.atan2(c.foot2Live.x - c.coupling1Live.x, c.foot2Live.z - c.coupling1Live.z);
            c.vAngle = Math.atan2(c.foot2Live.y - c.coupling1Live.y, c.foot2Live.z - c.coupling1Live.z);
        }
    }

    /**
     * Offsets the whole train model horizontally and vertically by a point.
     */
    private void offsetTrain(Point3d t) {
        Log.v(TAG, "offsetTrain() " + t.toString());

        for (TrainComponent r : components) {
            r.coupling1 = Point3dMake(r.coupling1.x - t.x, r.coupling1.y - t.y, r.coupling1.z);
            r.foot1 = Point3dMake(r.foot1.x - t.x, r.foot1.y - t.y, r.foot1.z);
            r.foot2 = Point3dMake(r.foot2.x - t.x, r.foot2.y - t.y, r.foot2.z);
            r.coupling2 = Point3dMake(r.coupling2.x - t.x, r.coupling2.y - t.y, r.coupling2.z);
        }
    }

    /**
     * Internal helper method used to rotate the whole model.
     */
    private void rotateTrainAround(Point3d point, double hAngle, double vAngle) {
        Log.v(TAG, "rotateTrainAround() point: " + point.toString() + " hAngle: " + hAngle + " vAngle: " + vAngle);

        for (TrainComponent r : components) {
            r.coupling1 = rotatePoint(r.coupling1, point, hAngle, vAngle);
            r.foot1 = rotatePoint(r.foot1, point, hAngle, vAngle);
            r.foot2 = rotatePoint(r.foot2, point, hAngle, vAngle);
            r.coupling2 = rotatePoint(r.coupling2, point, hAngle, vAngle);
        }
    }

    /**
     * Always reports the locked feet as valid.
     */
    public boolean areLockedFeetValid() {
        return true;
    }

    /**
     * Set one of the possible couplings as the active couplings. This has a direct line to the offset
     * in the result
     */
    public void setCoupling(int coupling) {
        Log.v(TAG, "setCoupling() coupling: " + coupling);

        // Indexes at or past the number of couplings are ignored, and the previous selection is
        // kept.
        if (coupling < couplings.length) {
            this.coupling = coupling;
        }
    }

    /**
     * Sets which motor is selected and will be receiving the offsets.
     */
    public void setMotor(int motor) {
        Log.v(TAG, "setMotor() motor: " + motor);

        // Indexes at or past the number of components are ignored, and the previous selection is
        // kept.
        if (motor < components.length) {
            this.motor = motor;
        }
    }

    /**
     * Check if a specific motor is locked
     */
    public boolean isMotorLocked(int motor) {
        // A motor counts as locked only when both its feet are the two locked feet, in this order.
        // For motor 2 that means lockedFoot1 == 4 and lockedFoot2 == 5.
        boolean isLocked = (lockedFoot1 == motor * 2 && lockedFoot2 == (motor * 2) + 1);
        Log.v(TAG, "isMotorLocked() motor: " + motor + " isLocked: " + isLocked);

        return isLocked;
    }

    /**
     * Set which feet that are locked, connected to this is an auto recalculation of the train
     * positions to keep the feet at the same positions.
     */
    public void setLockedFeet(int foot1, int foot2) {
        Log.v(TAG, "setLockedFeet() foot1: " + foot1 + " foot2: " + foot2);
        int numFeet = components.length * 2;
        // A foot index at or past the number of feet (components * 2) is ignored, and the old
        // value is kept.
        if (lockedFoot1 != foot1 && foot1 < numFeet) {
            lockedFoot1 = foot1;
            lockedFeetNeedsUpdate = true;
        }
        if (lockedFoot2 != foot2 && foot2 < numFeet) {
            lockedFoot2 = foot2;
            lockedFeetNeedsUpdate = true;
        }

        // Keeps the rule that lockedFoot2 is only set when lockedFoot1 is.
        if (lockedFoot1 == UNLOCKED && lockedFoot2 != UNLOCKED) {
            // Swap between first and second since we can't lock one foot unless the first one is locked.
            int temp = lockedFoot1;
            lockedFoot1 = lockedFoot2;
            lockedFoot2 = temp;
        }

        // Keeps lockedFoot1 as the lower index. For example, setLockedFeet(3, 1) ends with
        // lockedFoot1 = 1 and lockedFoot2 = 3.
        if (0 <= lockedFoot2 && lockedFoot2 < lockedFoot1) {
            // Swap the two if we're locking a lower numbered foot
            int temp = lockedFoot1;
            lockedFoot1 = lockedFoot2;
            lockedFoot2 = temp;
        }

        // Runs the re-anchoring right away if either foot changed.
        updateLockedFeetConditionally();
    }

    /**
     * If the lockedFeet needs to or has been changed then a new calculation needs to be done in
     * order to calculate how everything in the model move around the locked feet. This method
     * should be called before anything else when the train model is about to have it's result set
     * and live-adjusted.
     */
    public void updateLockedFeetConditionally() {
        Log.v(TAG, "updateLockedFeetConditionally() lockedFeetNeedsUpdate: " + lockedFeetNeedsUpdate);

        // Rebuilds the layout from the stored coupling results, then moves and rotates it so that
        // lockedFoot1 sits at the origin and lockedFoot2 lies along z.
        if (lockedFeetNeedsUpdate) {
            updateFeetPositionsFromResult();

            // lockedFoot1 is decoded as motor index (foot >> 1) and which foot on it (foot & 1):
            // foot 0 and 1 are motor 0's foot1 and foot2, foot 2 and 3 are motor 1's, and so on.
            // UNLOCKED (-1) stays -1 under the arithmetic shift, so "< 0" catches it and motor 0's
            // foot1 is used as the anchor.
            Point3d p0;
            if (lockedFoot1 >> 1 < 0) { // Foot 1 is not specified
                p0 = components[0].foot1;
            } else if ((lockedFoot1 & 1) == 0) { // Even index: foot 1
                p0 = components[lockedFoot1 >> 1].foot1;
            } else { // Odd index: foot 2
                p0 = components[lockedFoot1 >> 1].foot2;
            }

            Point3d p1;
            double hAngle;
            double vAngle;
            // With no second locked foot the train is only shifted onto p0, not rotated.
            if (lockedFoot2 >> 1 < 0) { // Only foot 1.
                hAngle = 0;
                vAngle = 0;
            } else {

                if ((lockedFoot2 & 1) == 0) { // Even index: foot 1
                    p1 = components[lockedFoot2 >> 1].foot1;
                } else { // Odd index: foot 2
                    p1 = components[lockedFoot2 >> 1].foot2;
                }

                // These are the angles of the line p0 to p1 in the x-z and y-z planes. Rotating by
                // their negatives lines the two locked feet up along z.
                hAngle = Math.atan2(p1.x - p0.x, p1.z - p0.z);
                vAngle = Math.atan2(p1.y - p0.y, p1.z - p0.z);
            }

            // The shift must come before the rotation so the locked foot ends up at x = y = 0.
            // Only x and y are moved; z positions keep the lengths laid out along the train.
            offsetTrain(p0);
            rotateTrainAround(Point3dMake(0, 0, p0.z), -hAngle, -vAngle);

            // Cleared only after the train has been placed, so a later call skips the work until
            // the layout or the locked feet change again.
            lockedFeetNeedsUpdate = false;

            // Component 0 is described from its foot1 to coupling2, the end facing coupling 0.
            // Every later component is described from its coupling1 to foot2, the end facing the
            // coupling before it. updateFeetPositionsLive uses the same two cases.
            components[0].hOffset = components[0].coupling2.x;
            components[0].vOffset = components[0].coupling2.y;
            components[0].hAngle = Math.atan2(components[0].coupling2.x - components[0].foot1.x, components[0].coupling2.z - components[0].foot1.z);
            components[0].vAngle = Math.atan2(components[0].coupling2.y - components[0].foot1.y, components[0].coupling2.z - components[0].foot1.z);

            for (int i = 1; i < components.length; i++) {
                components[i].hOffset = components[i].coupling1.x;
                components[i].vOffset = components[i].coupling1.y;
                components[i].hAngle = Math.atan2(components[i].foot2.x - components[i].coupling1.x, components[i].foot2.z - components[i].coupling1.z);
                components[i].vAngle = Math.atan2(components[i].foot2.y - components[i].coupling1.y, components[i].foot2.z - components[i].coupling1.z);
            }
        }
    }



    /*
    Getters and Setters
     */

    public double getVerticalOffset() {
        return verticalOffset;
    }

    public double getVerticalAngle() {
        return verticalAngle;
    }

    public double getHorizontalOffset() {
        return horizontalOffset;
    }

    public double getHorizontalAngle() {
        return horizontalAngle;
    }

    public double getFrontFootHLive() {
        return frontFootHLive;
    }

    public double getBackFootHLive() {
        return backFootHLive;
    }

    public double getFrontFootVLive() {
        return frontFootVLive;
    }

    public double getBackFootVLive() {
        return backFootVLive;
    }

    public double getFrontFootShim() {
        return frontFootShim;
    }

    public double getBackFootShim() {
        return backFootShim;
    }

    public double getMotorVOffsetLive() {
        return motorVOffsetLive;
    }

    public double getMotorVAngleLive() {
        return motorVAngleLive;
    }

    public double getMotorHOffsetLive() {
        return motorHOffsetLive;
    }

    public double getMotorHAngleLive() {
        return motorHAngleLive;
    }

    public int getNbrOfCouplings() {
        return couplings.length;
    }

    public int getLockedFoot1() {
        return lockedFoot1;
    }

    public int getLockedFoot2() {
        return lockedFoot2;
    }

    /**
     * Sets the calculated result offsets for a specified coupling.
     */
    public void setResultOffset(int coupling, double hOffset, double vOffset, double hAngle, double vAngle) {
        Log.v(TAG, "setResultOffset() coupling: " + coupling + " hOffset: " + hOffset +
                " vOffset: " + vOffset + " hAngle: " + hAngle + " vAngle: " + vAngle);

        couplings[coupling].horizontalOffset = hOffset;
        couplings[coupling].verticalOffset = vOffset;
        couplings[coupling].horizontalAngle = hAngle;
        couplings[coupling].verticalAngle = vAngle;

        // Positions are rebuilt from the origin and lockedFeetNeedsUpdate is set. Callers still
        // need updateLockedFeetConditionally to re-anchor on the locked feet.
        updateFeetPositionsFromResult();
    }

    /**
     * Sets the live offset of a coupling while it is being adjusted.
     */
    public void setLiveCouplingOffset(int coupling, double hOffset, double vOffset, double hAngle, double vAngle) {
        Log.v(TAG, "setLiveCouplingOffset() coupling: " + coupling + " hOffset: " + hOffset +
                " vOffset: " + vOffset + " hAngle: " + hAngle + " vAngle: " + vAngle);

        couplings[coupling].horizontalOffsetLive = hOffset;
        couplings[coupling].verticalOffsetLive = vOffset;
        couplings[coupling].horizontalAngleLive = hAngle;
        couplings[coupling].verticalAngleLive = vAngle;

        // Uses the currently selected coupling and motor, not necessarily the coupling passed
        // here.
        updateFeetPositionsLive();
    }

    /**
     * Sets the initial amount of couplings for the calculation. This will clear everything in the
     * calculation.
     */
    public void setCouplingsCount(int couplingsCount) {
        Log.v(TAG, "setCouplingsCount() couplingsCount: " + couplingsCount);

        // Rebuilding discards every length, result and locked foot, so it only happens when the
        // count really changes.
        if (couplingsCount != couplings.length) {
            initWithNumberOfCouplings(couplingsCount);
        }
    }


    /**
     * Distance from a component's coupling to foot1
     */
    public double getLengthCtoF1(int motor) {
        return components[motor].lengthCToF1;
    }

    public void setLengthCtoF1(int motor, double newDistance) {
        Log.d(TAG, "setLengthCtoF1() motor: " + motor + " newDistance: " + newDistance);
        components[motor].lengthCToF1 = newDistance;
    }

    /**
     * Distance between Foot1 and Foot2 on the components
     */
    public double getLengthF1toF2(int motor) {
        return components[motor].lengthF1ToF2;
    }

    public void setLengthF1toF2(int motor, double newDistance) {
        Log.v(TAG, "setLengthF1toF2() motor: " + motor + " newDistance: " + newDistance);
        components[motor].lengthF1ToF2 = newDistance;
    }

    /**
     * Distance from Foot2 to the coupling point.
     */
    public double getLengthF2toC(int motor) {
        return components[motor].lengthF2ToC;
    }

    public void setLengthF2toC(int motor, double newDistance) {
        Log.v(TAG, "setLengthF2toC() motor: " + motor + " newDistance: " + newDistance);
        components[motor].lengthF2ToC = newDistance;
    }

    /**
     * Distance from surface plane to the coupling point, on a coupling.
     */
    public double getLengthStoC(int coupling) {
        return couplings[coupling].lengthSUToC;
    }

    public void setLengthStoC(int coupling, double newDistance) {
        Log.v(TAG, "setLengthStoC() motor: " + motor + " newDistance: " + newDistance);
        couplings[coupling].lengthSUToC = newDistance;
    }

    /**
     * Distance from the midline to the coupling point, on a coupling.
     */
    public double getLengthMtoC(int coupling) {
        return couplings[coupling].lengthMUToC;
    }

    public void setLengthMtoC(int coupling, double newDistance) {
        Log.v(TAG, "setLengthMtoC() coupling: " + coupling + " newDistance: " + newDistance);
        couplings[coupling].lengthMUToC = newDistance;
    }

    /**
     * Gets a listing for each motor and each foot and puts a flag up for each foot position
     * index for motor 0: foot 1 = 0, foot 2 = 1
     * indices for motor 1: foot 1 = 2, foot 2 = 3
     *
     * @return a list flagging the feet that are locked with 'true'
     */
    public boolean[] getLockedFeet() {
        // One slot per foot, indexed as motor * 2 + foot. With 3 components and lockedFoot1 = 0,
        // lockedFoot2 = 5, the result is {true, false, false, false, false, true}.
        boolean[] ret = new boolean[components.length * 2];
        if (lockedFoot1 != UNLOCKED)
            ret[lockedFoot1] = true;

        if (lockedFoot2 != UNLOCKED)
            ret[lockedFoot2] = true;

        return ret;
    }

    /**
     * Return the component
     *
     * @param motor The index of the motor and hence component we want
     * @return The TrainComponent object at the index.
     */
    public TrainComponent getComponent(int motor) {
        return components[motor];
    }


    /*******************************************************************************************
     * Static Test generator, used for tests and debugging.
     *******************************************************************************************/

    /**
     * Generates a fake train model for test purposes.
     */
    public static TrainCalculation generateFakeCalculation() {
        Log.v(TAG, "generateFakeCalculation()");

        // Five couplings give six components, numbered 0 to 5. That is why lengths are set up to
        // motor 5 but only up to coupling 4.
        int length = 5;

        TrainCalculation ret = new TrainCalculation();
        ret.setCouplingsCount(length);

        // Component 0 keeps its default lengthCToF1, and component 5 keeps its default
        // lengthF2ToC, because those are the train's open ends.
        ret.setLengthF1toF2(0, 0.1);
        ret.setLengthF2toC(0, 0.1);

        ret.setLengthCtoF1(1, 0.1);
        ret.setLengthF1toF2(1, 0.1);
        ret.setLengthF2toC(1, 0.1);

        ret.setLengthCtoF1(2, 0.1);
        ret.setLengthF1toF2(2, 0.1);
        ret.setLengthF2toC(2, 0.1);

        ret.setLengthCtoF1(3, 0.1);
        ret.setLengthF1toF2(3, 0.1);
        ret.setLengthF2toC(3, 0.1);

        ret.setLengthCtoF1(4, 0.1);
        ret.setLengthF1toF2(4, 0.1);
        ret.setLengthF2toC(4, 0.1);

        ret.setLengthCtoF1(5, 0.1);
        ret.setLengthF1toF2(5, 0.1);

        ret.setLengthMtoC(0, 0.1);
        ret.setLengthStoC(0, 0.1);
        ret.setLengthMtoC(1, 0.1);
        ret.setLengthStoC(1, 0.1);
        ret.setLengthMtoC(2, 0.1);
        ret.setLengthStoC(2, 0.1);
        ret.setLengthMtoC(3, 0.1);
        ret.setLengthStoC(3, 0.1);
        ret.setLengthMtoC(4, 0.1);
        ret.setLengthStoC(4, 0.1);

        ret.updateLockedFeetConditionally();

        ret.setCoupling(0);
        ret.setResultOffset(0, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
        ret.updateFeetPositionsFromResult();
        ret.setCoupling(1);
        ret.setResultOffset(1, 0.00019900854097378864, 0.00033119140560976804, 0.0009841783218133774, -0.003258573018445343);
        ret.updateFeetPositionsFromResult();
        ret.setCoupling(2);
        ret.setResultOffset(2, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
        ret.updateFeetPositionsFromResult();
        ret.setCoupling(3);
        ret.setResultOffset(3, 0.00019900838728631416, 0.0003322703987711240, 0.0009841792467645619, -0.003265037569680551);
        ret.updateFeetPositionsFromResult();
        ret.setCoupling(4);
        ret.setResultOffset(4, 0.00019900838728631416, 0.0003322703987711378, 0.0009841792467645619, -0.003265037569680551);
        ret.updateFeetPositionsFromResult();

        return ret;
    }
}
