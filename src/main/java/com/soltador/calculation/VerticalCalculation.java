package com.soltador.calculation;

import com.soltador.math.FloatMath;

/**
 * Implements the vertical geometry calculation
 */
public class VerticalCalculation extends ShaftCalculationAdv {

    /**
     * Diameter and count come from setLDSOfs, which reuses its last two arguments for them.
     */
    private double mFlangeDiameter; ///< Flange diameter
    private int mBoltCount; ///< number of bolts
    private double[] mBoltResult; ///< calculation results for the bolt shims


    /**
     * Constructor
     */
    public VerticalCalculation() {
        init();
    }

    /**
     * Initializes the Calculation.
     *
     * @return the instance
     */
    public VerticalCalculation init() {
        // The measurement is restarted before the parent's init runs.
        restartMeasurement();
        super.init();
        mFlangeDiameter = 0.3d;
        mBoltCount = 4;
        return this;
    }

    @Override
    public void setLDSOfs(double zOfsLDS, double zOfsLDM, double flanged, double boltCount) {
        // Foot offsets are fixed at zero for this geometry.
        super.setLDSOfs(zOfsLDS, zOfsLDM, 0.0d, 0.0d);
        mFlangeDiameter = flanged;
        // The count is cut to an int; 4.9 gives 4.
        mBoltCount = (int) boltCount;
    }

    public void calculateOffsetsAndAngles() {
        super.calculateOffsetsAndAngles();
        calculateBoltShims();
    }


    /**
     * Calculate shims for all alignment bolts
     */
    private void calculateBoltShims() {
        // A count of zero gives an empty array and leaves the maximum untouched.
        mBoltResult = new double[mBoltCount];
        int i;
        for (i = 0; i < mBoltCount; i++) {
            mBoltResult[i] = calculationForBolt(i);
        }
        // After the shift every shim is zero or negative, and the highest bolt gets zero.
        double maxlength = -Float.MAX_VALUE;
        for (i = 0; i < mBoltCount; i++) {
            if (maxlength < mBoltResult[i]) {
                maxlength = mBoltResult[i];
            }
        }
        for (i = 0; i < mBoltCount; i++) {
            mBoltResult[i] -= maxlength;
        }
    }


    /**
     * Performs the calculation for one bolt
     *
     * @param count: number of the bolt
     * @return the shim for the bolt
     */
    private double calculationForBolt(int count) {
        double results;
        // bolt angle is computed in float precision
        float bol = FloatMath.TWO_PI * (float) count / mBoltCount;
        // Bolt i sits at angle 2πi/count; with 4 bolts these are 0, 90, 180 and 270 degrees.
        double degree = mMeasuredData.horizontalRatio * Math.cos(bol) - mMeasuredData.verticalRatio * Math.sin(bol);
        // Tilt projected to the bolt circle radius, half the flange diameter.
        results = mFlangeDiameter / 2 * degree;
        return results;
    }


    /**
     * Null until calculateOffsetsAndAngles has run; the array itself is handed out, so caller
     * changes show up here.
     */
    public double[] getBoltResult() {
        return mBoltResult;
    }

}
