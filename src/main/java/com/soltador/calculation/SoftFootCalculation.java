package com.soltador.calculation;

import com.soltador.math.FloatMath;

/**
 * Class for the "soft foot" (SF) calculation
 *
 *
 */
public class SoftFootCalculation implements ICalculation {

    /**
     * Fields below hold the results of calculateOffsetsAndAngles; they stay 0 until it has run
     * once.
     */
    private double backFootMove;
    private double backFootShims;
    private double[] mStationaryYPos;
    private double[] mMovableYPos;
    private double frontFootMove;
    private double frontFootShims;
    private double horizontalAngle;
    private double horizontalOffset;
    private double horizontalRatio;
    private int mMeasureState;
    private double[] mRoll;
    private double verticalAngle;
    private double verticalOffset;
    private double verticalRatio;
    /**
     * Set to 5 degrees in radians by init.
     */
    private double mRollDiffLimit; ///< The limit for the roll angle difference
    /// The frame distortion index of each of the four measured pairs
    private double[] mFrameDistortionIndex;

    private double mFrontFootCenterOffset;
    private double mBackFootCenterOffset;
    private double mLDSCenterOffset;
    private double mLDMCenterOffset;
    private double mLDSShaftOffset;
    private double mLDMShaftOffset;
    private double mLDSZeroPoint;
    private double mLDMZeroPoint;
    /**
     * Added to each sensor offset in setLDSOfs, so sensor offsets passed in are measured without
     * the sensor depth.
     */
    private static final double SENSORDEPTH = 0.009; ///< Depth of the LDS or LDM on axis distance


    /**
     * Initializes the Calculation.
     *
     * @return the instance of this class
     */
    public SoftFootCalculation init() {
        // Must run before the offsets are set, since it only resets the measurement arrays and the
        // state counter.
        restartMeasurement();

        mRollDiffLimit = Math.toRadians(5);
        mLDSCenterOffset = 109 / 1000.0d; // default 0.109 m
        mLDMCenterOffset = 109 / 1000.0d;
        mFrontFootCenterOffset = 300 / 1000.0d;
        mBackFootCenterOffset = 600 / 1000.0d;
        mLDSShaftOffset = 150 / 1000.0d;
        mLDMShaftOffset = 150 / 1000.0d;

        return this;
    }


    /**
     * The two sensor offsets gain SENSORDEPTH while the foot offsets are stored as given; with
     * zOfsLDS 0.1 the stored offset is 0.109.
     */
    public void setLDSOfs(double zOfsLDS, double zOfsLDM, double zOfsBP1, double zOfsBP2) {
        mLDSCenterOffset = zOfsLDS + SENSORDEPTH;
        mLDMCenterOffset = zOfsLDM + SENSORDEPTH;
        mFrontFootCenterOffset = zOfsBP1;
        mBackFootCenterOffset = zOfsBP2;
    }


    /**
     * Restarts the calculation.
     */
    public void restartMeasurement() {
        mMeasureState = 0;
        // Eight readings are kept, as four pairs for the distortion indices.
        mStationaryYPos = new double[8];
        mMovableYPos = new double[8];
        mRoll = new double[8];
        mFrameDistortionIndex = new double[4];
    }


    /**
     * adds measured values for one measure state to the calculation.
     *
     * @param stationaryYPos measured value of the stationary line scanner
     * @param movableYPos    measured value of the movable line scanner
     * @param stationaryRoll roll angle measured by the stationary inclination sensor [rad]
     * @param movableRoll    roll ange measured by the moveable inclination sensor [rad]
     */
    public void setValuesForSC(double stationaryYPos, double movableYPos, double stationaryRoll, double movableRoll) {
        // The average of both rolls is stored; with 0.1 and 0.3 rad the stored roll is 0.2.
        double alpha = (stationaryRoll + movableRoll) * 0.5d;
        setValuesForSC(stationaryYPos, movableYPos, alpha);

    }


    public void setValuesForSC(double stationaryYPos, double movableYPos, double rolla) {
        double roll;
        roll = rolla;

        // Readings past the eighth are dropped silently, and the counter stops at 8.
        if (mMeasureState < 8) {
            mStationaryYPos[mMeasureState] = stationaryYPos;
            mMovableYPos[mMeasureState] = movableYPos;
            mRoll[mMeasureState] = roll;
            mMeasureState++;
        }
    }


    /**
     * Calculate the Frame Distortians Indizes
     */
    public void calculateFrameDistortionIndices() {
        // Distance between the two feet; zero when both offsets are equal, which makes every index
        // zero.
        double measureBaseLength = mBackFootCenterOffset - mFrontFootCenterOffset;
        double distortionHeight = 0.0d;

        // Float literal times a double, so the product is taken in double precision.
        double Gamma2 = 2.0f * measureBaseLength;
        // Sum of both sensor offsets; division by it has no guard against zero.
        double seperation = mLDSCenterOffset + mLDMCenterOffset;

        for (int i = 0; i < 4; i++) {
            // Pair i uses readings 2i and 2i+1: the stationary change minus the movable change.
            distortionHeight = mStationaryYPos[i * 2 + 1] - mStationaryYPos[i * 2] - (mMovableYPos[i * 2 + 1] - mMovableYPos[i * 2]);
            distortionHeight /= seperation;
            mFrameDistortionIndex[i] = Gamma2 * distortionHeight;

        }

    }

    /**
     * Calculates the measurement data.
     */
    public void calculateOffsetsAndAngles() {
        // Only readings 0, 1 and 2 are used here; the rest feed the distortion indices only.
        double seperation = mLDSCenterOffset + mLDMCenterOffset;
        double diff = mStationaryYPos[2] - mStationaryYPos[0];
        diff -= mMovableYPos[2] - mMovableYPos[0];
        // Half the differential change over the separation gives the tangent of the horizontal
        // angle.
        diff = diff / 2 / seperation;
        // Radians to degrees, done in two steps with FloatMath.PI.
        horizontalAngle = Math.atan(diff) * 180.0D;
        horizontalAngle /= FloatMath.PI;

        // Each sensor change is weighted by the opposite sensor's offset, then averaged and scaled
        // by the separation.
        horizontalOffset = (mStationaryYPos[2] - mStationaryYPos[0]) * mLDMCenterOffset;
        horizontalOffset += (mMovableYPos[2] - mMovableYPos[0]) * mLDSCenterOffset;
        horizontalOffset /= 2;
        horizontalOffset = -horizontalOffset / seperation;
        // Parallaxen-Korrektur (Winkelabhaengige y Messung)

        double deltaE = mLDMShaftOffset / Math.cos(Math.atan(diff)) - mLDMShaftOffset;
        // Unlike deltaE, this value still contains the shaft offset; it is taken off on the next
        // line that uses it.
        double deltaS = mLDSShaftOffset / Math.cos(Math.atan(diff));

        // The zero points are the means of readings 0 and 2 with a shaft-offset correction for the
        // horizontal angle.
        mLDSZeroPoint = (mStationaryYPos[0] + mStationaryYPos[2]) / 2 - deltaE;
        mLDMZeroPoint = (mMovableYPos[0] + mMovableYPos[2]) / 2 + (deltaS - mLDSShaftOffset);

        diff = mMovableYPos[1] - mLDMZeroPoint;
        diff -= (mStationaryYPos[1] - mLDSZeroPoint);
        double r2 = mLDSShaftOffset + diff + mLDMShaftOffset;
        // Gamma2 and Beta2 are in degrees; their sum less 90 gives the vertical angle, sign
        // reversed.
        double Gamma2 = Math.atan2(r2, seperation);
        Gamma2 *= 180.0D;
        Gamma2 /= FloatMath.PI;
        double Beta2 = Math.sqrt(Math.pow(diff + mLDSShaftOffset + mLDMShaftOffset, 2) + Math.pow(seperation, 2));
        Beta2 = Math.acos((mLDSShaftOffset + mLDMShaftOffset) / Beta2);
        Beta2 *= 180.0D;
        Beta2 /= FloatMath.PI;

        verticalAngle = -(Beta2 + Gamma2 - 90);

        // The angle is turned back to radians for the cosine.
        double mYZero1 = mStationaryYPos[1] + (mLDMShaftOffset / Math.cos(verticalAngle * FloatMath.PI / 180) - mLDMShaftOffset) - mLDSZeroPoint;
        double mYZero2 = mMovableYPos[1] - (mLDSShaftOffset / Math.cos(verticalAngle * FloatMath.PI / 180) - mLDSShaftOffset) - mLDMZeroPoint;
        verticalOffset = -(mYZero1 * mLDMCenterOffset + mYZero2 * mLDSCenterOffset) / seperation;


        // The angles are stored in degrees but passed to the ratio conversion in radians.
        horizontalRatio = CalculationUtil.convertRadianToRatio(horizontalAngle * FloatMath.PI / 180);
        verticalRatio = CalculationUtil.convertRadianToRatio(verticalAngle * FloatMath.PI / 180);

        //calculation of the foot move values
        frontFootMove = horizontalRatio * mFrontFootCenterOffset + horizontalOffset;
        backFootMove = horizontalRatio * mBackFootCenterOffset + horizontalOffset;
        frontFootShims = verticalRatio * mFrontFootCenterOffset + verticalOffset;
        backFootShims = verticalRatio * mBackFootCenterOffset + verticalOffset;
    }

    /**
     * @param nBracket the index of the bracket
     * @return the frame distortion index of the bracket.
     */
    public double getFrameDistortionIndex(int nBracket) {
        // Valid indices are 0 to 3; no bounds check is made.
        return mFrameDistortionIndex[nBracket];
    }


    /**
     * @return the mBackFootMove
     */
    public double getBackFootMove() {
        return backFootMove;
    }


    /**
     * @param backFootMove the mBackFootMove to set
     */
    public void setBackFootMove(double backFootMove) {
        this.backFootMove = backFootMove;

    }


    /**
     * @return always 0, live values are not supported
     */
    public double getBackFootMoveLive() {
        // All live getters here return 0 whatever was measured.
        return 0;
    }


    /**
     * @return the backFootShims
     */
    public double getBackFootShims() {
        return backFootShims;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getBackFootShimsLive() {
        return 0;
    }

    /**
     * @param nLDS
     * @return the stationary value
     */
    public double getStationaryPos(int nLDS) {
        // Valid indices are 0 to 7.
        return mStationaryYPos[nLDS];
    }


    /**
     * @param nLDS
     * @return the movable value
     */
    public double getMovablePos(int nLDS) {
        return mMovableYPos[nLDS];
    }


    /**
     * @return the mFrontFootMove
     */
    public double getFrontFootMove() {
        return frontFootMove;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getFrontFootMoveLive() {
        return 0;
    }


    /**
     * @return the mFrontFootShims
     */
    public double getFrontFootShims() {
        return frontFootShims;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getFrontFootShimsLive() {
        return 0;
    }


    /**
     * @return the horizontalAngle value [deg]
     */
    public double getHorizontalAngle() {
        return horizontalAngle;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getHorizontalAngleLive() {
        return 0;
    }


    /**
     * @return the horizontalOffset
     */
    public double getHorizontalOffset() {
        return horizontalOffset;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getHorizontalOffsetLive() {
        return 0;
    }


    /**
     * @return the horizontalRatio
     */
    public double getHorizontalRatio() {
        return horizontalRatio;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getHorizontalRatioLive() {
        return 0;
    }


    /**
     * @return the mMeasureState
     */
    public int getMeasureState() {
        return mMeasureState;
    }


    /**
     * sets the mesaurement state
     *
     * @param measureState the index of the measurement state
     */
    public void setMeasureState(int measureState) {
        // No range check; a value of 8 or more makes later readings be ignored, and a negative one
        // makes the next reading throw.
        mMeasureState = measureState;
    }


    /**
     * @param nLDS      the index of the LDS
     * @param posfookus The relative y-position of the LDS relative to the
     *                  optical axis.
     */
    public void setStationaryYPos(int nLDS, double posfookus) {
        mStationaryYPos[nLDS] = posfookus;
    }


    /**
     * @param nLDS       the index of the LDS
     * @param moveYPosis the y-position of the LDS on the optical axis.
     */
    public void setMovableYPos(int nLDS, double moveYPosis) {
        mMovableYPos[nLDS] = moveYPosis;
    }


    /**
     * @param nLDS    the index of the LDS
     * @param mesroll the roll
     */
    public void setRoll(int nLDS, double mesroll) {
        mRoll[nLDS] = mesroll;
    }


    /**
     * Returns 0 for every index; stored roll values are not read back.
     */
    public double getRoll(int nLDS) {
        return 0;
    }


    /**
     * @return always 0
     */
    public double getVerticalAngle() {
        // Returns 0 even though calculateOffsetsAndAngles computes a vertical angle.
        return 0;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getVerticalAngleLive() {
        return 0;
    }


    /**
     * @return always 0
     */
    public double getVerticalOffset() {
        // Returns 0 even though a vertical offset is computed.
        return 0;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getVerticalOffsetLive() {
        return 0;
    }


    /**
     * @return always 0
     */
    public double getVerticalRatio() {
        // Returns 0 even though a vertical ratio is computed.
        return 0;
    }


    /**
     * @return always 0, live values are not supported
     */
    public double getVerticalRatioLive() {
        return 0;
    }


    /**
     * Live readings are ignored by this calculation.
     */
    @Override
    public void setLiveValuesForS(double lds1YPos, double lds2YPos, double rolla, double rollb) {
    }

}
