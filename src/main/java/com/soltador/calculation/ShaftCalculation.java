package com.soltador.calculation;

import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

/**
 * Turns three laser readings taken at different roll positions into shaft offsets, angles and foot
 * corrections (measured data). It also turns single readings into live data that follow the
 * current roll angle.
 */
public class ShaftCalculation {

    private static final String TAG = ShaftCalculation.class.getSimpleName();
    protected int mMeasureState;
    protected double[] mStationaryYPos = new double[3];
    protected double[] mMovableYPos = new double[3];
    protected double[] mRoll = new double[3];
    protected double mRollDiffLimit;
    private static final double PROBEDISTANCE = 0.0666;
    private static final double PROBEOFFSET = 0.01;
    protected DataObject mLiveData;
    protected double mLDMCenterOffset;
    protected double mLDSCenterOffset;
    protected double mBackFootCenterOffset;
    protected double mFrontFootCenterOffset;
    protected DataObject mMeasuredData = new DataObject();
    protected double mLDSZeroPoint;
    protected double mLDMZeroPoint;

    /**
     * Init all data.
     */
    public ShaftCalculation() {
        this.init();
    }

    /**
     * Init all data.
     *
     * @return {@link ShaftCalculation} itself
     */
    public ShaftCalculation init() {
        Log.v(TAG, "init()");
        // mLDSZeroPoint and mLDMZeroPoint are not reset here and keep their last values.
        restartMeasurement();
        mRollDiffLimit = Math.toRadians(5);
        // Offsets stay NaN until setLDMOfs is called, so every offset, foot move and shim result
        // is NaN until then.
        mLDMCenterOffset = Double.NaN;
        mLDSCenterOffset = Double.NaN;
        mFrontFootCenterOffset = Double.NaN;
        mBackFootCenterOffset = Double.NaN;
        mMeasuredData = new DataObject();
        mLiveData = new DataObject();
        return this;
    }

    /**
     * Restart measurement.
     */
    public void restartMeasurement() {
        Log.v(TAG, "restartMeasurement()");
        mMeasureState = 0;
        // New arrays are created, so arrays handed out earlier are not cleared.
        mStationaryYPos = new double[3];
        mMovableYPos = new double[3];
        mRoll = new double[3];
    }

    /**
     * Set the different offsets for calculation.
     *
     * @param ldmOfs      ldm offset
     * @param fFootOfs    front foot offset
     * @param bFootOfs    back foot offset
     */
    public void setLDMOfs(double ldmOfs, double fFootOfs, double bFootOfs) {
        Log.v(TAG, "setLDMOfs() ldmOfs: " + ldmOfs + " fFootOfs: " + fFootOfs + " bFootOfs: " + bFootOfs);
        // The two center offsets always add up to PROBEDISTANCE, so each weighted sum divided by
        // PROBEDISTANCE interpolates between the sensors. For example, ldmOfs 0.05 gives an LDM
        // offset of 0.04 and an LDS offset of 0.0266.
        mLDMCenterOffset = ldmOfs - PROBEOFFSET;
        mLDSCenterOffset = PROBEDISTANCE - mLDMCenterOffset;
        mFrontFootCenterOffset = fFootOfs;
        mBackFootCenterOffset = bFootOfs;
    }

    /**
     * Adds the current y positions of the laser sensors stationary and movable.
     *
     * @param sYPos     the y position stationary
     * @param mYPos     the y position movable
     * @param rollAngle the roll angle
     */
    public void setValuesForSC(double sYPos, double mYPos, double rollAngle) {
        Log.v(TAG, "setValuesForSC() mMeasureState: " + mMeasureState + " sYPos: " + sYPos + " mYPos: " + mYPos +
                " rollAngle: " + rollAngle);
        // mMeasureState indexes arrays of length 3, so a fourth call without restartMeasurement or
        // setMeasureState throws ArrayIndexOutOfBoundsException.
        mStationaryYPos[mMeasureState] = sYPos;
        mMovableYPos[mMeasureState] = mYPos;
        // Rolls are kept in degrees internally. getRoll converts back to radians and setRoll
        // expects radians.
        mRoll[mMeasureState] = Math.toDegrees(rollAngle);

        // all values are here, calculate offsets
        if (mMeasureState == 2) {
            // recalculate rolls and positions for ideal 0 position
            mStationaryYPos = CalculationUtil.calculateOffsetsAndAnglesWithRoll(mStationaryYPos, mRoll);
            // Both arrays must be corrected for roll before calculateOffsetsAndAngles, which reads
            // only the corrected values.
            mMovableYPos = CalculationUtil.calculateOffsetsAndAnglesWithRoll(mMovableYPos, mRoll);
            calculateOffsetsAndAngles();
        }
        // Incremented after the calculation, so the state is 3 once a full set has been processed.
        mMeasureState++;
    }

    /**
     * Update the live values depending on the roll angle: horizontal values near +/-90 degrees,
     * vertical values near 0 or 180 degrees, otherwise all live values become NaN.
     *
     * @param sYPos     the y position stationary
     * @param mYPos     the y position movable
     * @param rollAngle the roll angle in rad
     */
    public void setLiveValuesForS(double sYPos, double mYPos, double rollAngle) {
        Log.v(TAG, "setLiveValuesForS() sYPos: " + sYPos + " mYPos: " + mYPos + " rollAngle: " + rollAngle);

        // The zero points are set by calculateOffsetsAndAngles. Before the first full measurement
        // they are 0, so raw positions are used.
        double tmpSYPos = sYPos - mLDSZeroPoint;
        double tmpMYPos = mYPos - mLDMZeroPoint;
        double yDiff = tmpSYPos - tmpMYPos;


        // HORIZONTAL
        if ((rollAngle > FloatMath.HALF_PI - mRollDiffLimit && rollAngle < FloatMath.HALF_PI + mRollDiffLimit) ||
                (rollAngle < -FloatMath.HALF_PI + mRollDiffLimit && rollAngle > -FloatMath.HALF_PI - mRollDiffLimit)) {
            mLiveData.horizontalAngle = Math.atan2(yDiff, PROBEDISTANCE) * Math.sin(rollAngle) * 180 / Math.PI;
            mLiveData.horizontalRatio = (mLiveData.horizontalAngle * Math.PI / 180);
            mLiveData.horizontalOffset =
                    -((tmpSYPos * mLDMCenterOffset) + (tmpMYPos * mLDSCenterOffset)) / PROBEDISTANCE * Math.sin(
                            rollAngle);
            mLiveData.frontFootMove = mLiveData.horizontalRatio * mFrontFootCenterOffset + mLiveData.horizontalOffset;
            mLiveData.backFootMove = mLiveData.horizontalRatio * mBackFootCenterOffset + mLiveData.horizontalOffset;
            mLiveData.verticalRatio = Double.NaN;
            mLiveData.frontFootShims = Double.NaN;
            mLiveData.backFootShims = Double.NaN;
        }
        // VERTICAL
        else if ((rollAngle > -mRollDiffLimit && rollAngle < mRollDiffLimit) ||
                (rollAngle < -FloatMath.PI + mRollDiffLimit || rollAngle > FloatMath.PI - mRollDiffLimit)) {
            // yDiff is negated here, unlike the horizontal branch, which negates the offset
            // instead.
            mLiveData.verticalAngle = Math.atan2(-yDiff, PROBEDISTANCE) * Math.cos(rollAngle) * 180 / Math.PI;
            mLiveData.verticalRatio = (mLiveData.verticalAngle * Math.PI / 180);
            mLiveData.verticalOffset =
                    ((tmpSYPos * mLDMCenterOffset) + (tmpMYPos * mLDSCenterOffset)) /
                            PROBEDISTANCE * Math.cos(rollAngle);
            mLiveData.frontFootShims = mLiveData.verticalRatio * mFrontFootCenterOffset + mLiveData.verticalOffset;
            mLiveData.backFootShims = mLiveData.verticalRatio * mBackFootCenterOffset + mLiveData.verticalOffset;
            mLiveData.horizontalRatio = Double.NaN;
            mLiveData.frontFootMove = Double.NaN;
            mLiveData.backFootMove = Double.NaN;
        } else {
            mLiveData.horizontalRatio = Double.NaN;
            mLiveData.horizontalOffset = Double.NaN;
            mLiveData.frontFootMove = Double.NaN;
            mLiveData.backFootMove = Double.NaN;
            mLiveData.verticalRatio = Double.NaN;
            mLiveData.verticalOffset = Double.NaN;
            mLiveData.frontFootShims = Double.NaN;
            mLiveData.backFootShims = Double.NaN;
        }
    }

    /**
     * Calculate offsets and angles with the previously set values.
     */
    public void calculateOffsetsAndAngles() {
        Log.v(TAG, "calculateOffsetAndAngles()");
        // HORIZONTAL CALCULATION

        double h = ((mStationaryYPos[2] - mStationaryYPos[0]) -
                (mMovableYPos[2] - mMovableYPos[0])) / 2 / PROBEDISTANCE;
        mMeasuredData.horizontalAngle = Math.toDegrees(Math.atan(h));
        mMeasuredData.horizontalOffset =
                (-((mStationaryYPos[2] - mStationaryYPos[0]) * mLDMCenterOffset +
                        (mMovableYPos[2] - mMovableYPos[0]) * mLDSCenterOffset) / 2) / PROBEDISTANCE;


        // VERTICAL CALCULATION
        mLDSZeroPoint =
                (mStationaryYPos[0] +
                        mStationaryYPos[2]) / 2;
        mLDMZeroPoint =
                (mMovableYPos[0] +
                        mMovableYPos[2]) / 2;
        // atan2 with a positive x is equivalent to atan of the ratio, matching the horizontal
        // formula.
        double verticalDegree =
                Math.atan2((mMovableYPos[1] - mLDMZeroPoint) -
                                (mStationaryYPos[1] - mLDSZeroPoint),
                        PROBEDISTANCE);
        mMeasuredData.verticalAngle = Math.toDegrees(verticalDegree);
        double h1 = (mStationaryYPos[1] - mLDSZeroPoint) * mLDMCenterOffset +
                (mMovableYPos[1] - mLDMZeroPoint) * mLDSCenterOffset;
        mMeasuredData.verticalOffset = h1 / PROBEDISTANCE;

        // The ratio is the angle in radians. Multiplied by a foot's distance from center and added
        // to the offset, it gives that foot's correction.
        mMeasuredData.horizontalRatio = Math.toRadians(mMeasuredData.horizontalAngle);
        mMeasuredData.verticalRatio = Math.toRadians(mMeasuredData.verticalAngle);

        mMeasuredData.frontFootMove =
                mMeasuredData.horizontalRatio * mFrontFootCenterOffset +
                        mMeasuredData.horizontalOffset;
        mMeasuredData.backFootMove =
                mMeasuredData.horizontalRatio * mBackFootCenterOffset +
                        mMeasuredData.horizontalOffset;

        mMeasuredData.frontFootShims =
                mMeasuredData.verticalRatio * mFrontFootCenterOffset +
                        mMeasuredData.verticalOffset;
        mMeasuredData.backFootShims =
                mMeasuredData.verticalRatio * mBackFootCenterOffset +
                        mMeasuredData.verticalOffset;

        // Live data is overwritten with the measured result, so live getters show it until the
        // next setLiveValuesForS. Live ratios are not copied.
        mLiveData.horizontalOffset = mMeasuredData.horizontalOffset;
        mLiveData.verticalOffset = mMeasuredData.verticalOffset;

        mLiveData.horizontalAngle = mMeasuredData.horizontalAngle;
        mLiveData.verticalAngle = mMeasuredData.verticalAngle;

        mLiveData.frontFootMove = mMeasuredData.frontFootMove;
        mLiveData.backFootMove = mMeasuredData.backFootMove;

        mLiveData.frontFootShims = mMeasuredData.frontFootShims;
        mLiveData.backFootShims = mMeasuredData.backFootShims;
    }

    /**
     * Set the roll angle value.
     *
     * @param pos          position
     * @param rollAngleRad roll angle in rad
     */
    public void setRoll(int pos, double rollAngleRad) {
        // Stored in degrees. pos must be 0 to 2.
        mRoll[pos] = Math.toDegrees(rollAngleRad);
    }

    /**
     * Get the horizontal offset.
     *
     * @return horizontal offset
     */
    public double getHorizontalOffset() {
        return mMeasuredData.horizontalOffset;
    }

    /**
     * Get the vertical offset.
     *
     * @return vertical offset
     */
    public double getVerticalOffset() {
        return mMeasuredData.verticalOffset;
    }

    /**
     * Get the horizontal angle.
     *
     * @return horizontal angle
     */
    public double getHorizontalAngle() {
        return mMeasuredData.horizontalAngle;
    }

    /**
     * Get the vertical angle.
     *
     * @return vertical angle
     */
    public double getVerticalAngle() {
        return mMeasuredData.verticalAngle;
    }

    /**
     * Return the horizontal ratio.
     *
     * @return horizontal ratio
     */
    public double getHorizontalRatio() {
        return mMeasuredData.horizontalRatio;
    }

    /**
     * Return the vertical ratio.
     *
     * @return vertical ratio
     */
    public double getVerticalRatio() {
        return mMeasuredData.verticalRatio;
    }

    /**
     * Get the movement of the front foot.
     *
     * @return movement front foot
     */
    public double getFrontFootMove() {
        return mMeasuredData.frontFootMove;
    }

    /**
     * Get the movement of the back foot.
     *
     * @return movement back foot
     */
    public double getBackFootMove() {
        return mMeasuredData.backFootMove;
    }

    /**
     * Get the shims of the front foot.
     *
     * @return shims front foot
     */
    public double getFrontFootShims() {
        return mMeasuredData.frontFootShims;
    }

    /**
     * Get the shims of the back foot.
     *
     * @return shims back foot
     */
    public double getBackFootShims() {
        return mMeasuredData.backFootShims;
    }

    /**
     * Get the live horizontal offset.
     *
     * @return the live horizontal offset
     */
    public double getHorizontalOffsetLive() {
        return mLiveData.horizontalOffset;
    }

    /**
     * Get the live vertical offset.
     *
     * @return the live vertical offset
     */
    public double getVerticalOffsetLive() {
        return mLiveData.verticalOffset;
    }

    /**
     * Get the live horizontal angle.
     *
     * @return horizontal angle
     */
    public double getHorizontalAngleLive() {
        return mLiveData.horizontalAngle;
    }

    /**
     * Get the live vertical angle.
     *
     * @return vertical angle
     */
    public double getVerticalAngleLive() {
        return mLiveData.verticalAngle;
    }

    /**
     * Return the live horizontal ratio.
     *
     * @return horizontal ratio
     */
    public double getHorizontalRatioLive() {
        return mLiveData.horizontalRatio;
    }

    /**
     * Return the live vertical ratio.
     *
     * @return vertical ratio
     */
    public double getVerticalRatioLive() {
        return mLiveData.verticalRatio;
    }

    /**
     * Get the movement of the front foot.
     *
     * @return movement front foot
     */
    public double getFrontFootMoveLive() {
        return mLiveData.frontFootMove;
    }

    /**
     * Get the movement of the back foot.
     *
     * @return movement back foot
     */
    public double getBackFootMoveLive() {
        return mLiveData.backFootMove;
    }

    /**
     * Get the shims of the front foot.
     *
     * @return shims front foot
     */
    public double getFrontFootShimsLive() {
        return mLiveData.frontFootShims;
    }

    /**
     * Get the shims of the back foot.
     *
     * @return shims back foot
     */
    public double getBackFootShimsLive() {
        return mLiveData.backFootShims;
    }

    /**
     * Get the current measure state.
     *
     * @return current measure state
     */
    public int getMeasureState() {
        return mMeasureState;
    }

    /**
     * Shared result record used both for the measured result and for the live result.
     */
    protected class DataObject {
        protected double horizontalOffset;
        protected double verticalOffset;
        protected double horizontalAngle;
        protected double verticalAngle;
        protected double horizontalRatio;
        protected double verticalRatio;

        protected double frontFootMove;
        protected double backFootMove;

        protected double frontFootShims;
        protected double backFootShims;
    }

    public double getStationaryPos(int pos) {
        return mStationaryYPos[pos];
    }

    public double getMovablePos(int pos) {
        return mMovableYPos[pos];
    }

    public double getRoll(int pos) {
        return Math.toRadians(mRoll[pos]);
    }

    public void setStationaryYPos(int pos, double yPos) {
        mStationaryYPos[pos] = yPos;
    }

    public void setMovableYPos(int pos, double yPos) {
        mMovableYPos[pos] = yPos;
    }

    /**
     * No range check. The next setValuesForSC writes at this index and calculates only when it
     * equals 2.
     */
    public void setMeasureState(int measureState) {
        mMeasureState = measureState;
    }
}
