package com.soltador.calculation;

import com.soltador.math.FloatMath;

public class SpacerCalculation extends ShaftCalculationAdv implements ICalculation {

    /**
     * NaN until setLDSOfs gives a length, so every spacer angle stays NaN before that.
     */
    private double mSpacerLength; ///< length of the limb supported by the spacer
    private AnglesDataObject mAnglesData;
    private AnglesDataObject mLiveAngles;

    /**
     * Horizontal and vertical angles for spacer A and spacer B.
     */
    private class AnglesDataObject {
        protected double spacerAHAngle;
        protected double spacerBHAngle;
        protected double spacerAVAngle;
        protected double spacerBVAngle;
    }


    /* (non-Javadoc)
     * @see com.soltador.calculation.ShaftCalculationAdv#init()
     */
    @Override
    public SpacerCalculation init() {
        super.init();
        // NaN marks the length as not set; see the field comment.
        mSpacerLength = Double.NaN;
        mAnglesData = new AnglesDataObject();
        mLiveAngles = new AnglesDataObject();
        return this;
    }

    /**
     * @param ld1SensorOffset the offset of the first sensor
     * @param ld2SensorOffset the offset of the second sensor
     * @param frontFootOffset the offset of the alignment center point to the front foot in Z direction
     * @param backFootOffset the offset of the alignment center point to the back foot in Z direction
     * @param spacerLength the length of the limb/part, held by the spacers
     */
    public void setLDSOfs(double ld1SensorOffset, double ld2SensorOffset, double frontFootOffset, double backFootOffset, double spacerLength) {
        super.setLDSOfs(ld1SensorOffset, ld2SensorOffset, frontFootOffset, backFootOffset);
        mSpacerLength = spacerLength;
    }


    /**
     * calculates the spacer angles.
     * @param spacerLength the length of the limb/part resting on the spacers
     * @param ratio the horizontal/vertical angle of the limb/part
     * @param offset the horizontal/vertical offset of the limb/part
     * @return the spacer angle in the same units as "ratio"
     */
    private double spacerAngle(double spacerLength, double ratio, double offset) {
        // Value at the middle of the spacer length divided by the length; with length 0.4, ratio
        // 0.001 and offset 0.0002 the result is 0.001.
        double angle = spacerLength / 2.0d * ratio + offset;
        return angle / spacerLength;
    }


    /**
     * Same formula as spacerAngle, open to callers without an instance.
     */
    public static double spacerAngle2(double spacerLength, double ratio, double offset) {
        double angle = spacerLength / 2.0d * ratio + offset;
        return angle / spacerLength;
    }

    @Override
    public void setLiveValuesForS(double lds1YPos, double lds2YPos, double rolla, double rollb) {
    	// The mean of both rolls picks which plane the live reading belongs to.
    	final double alpha = (rolla + rollb) * 0.5;
        super.setLiveValuesForS(lds1YPos, lds2YPos, rolla, rollb);
        // Between 45 and 135 degrees of roll, either sign, the reading is taken as horizontal;
        // vertical values become NaN.
        if ((alpha > (FloatMath.PI / 4)) && (alpha < ((FloatMath.PI * 3.0f) / 4)) ||
                (alpha < ((-FloatMath.PI) / 4)) && (alpha > ((-FloatMath.PI * 3.0f) / 4))) {
            mLiveData.frontFootShims = Double.NaN;
            mLiveData.backFootShims = Double.NaN;
            mLiveData.frontFootMove = mLiveData.horizontalRatio * mFrontFootCenterOffset + mLiveData.horizontalOffset;
            mLiveData.backFootMove = mLiveData.horizontalRatio * mBackFootCenterOffset + mLiveData.horizontalOffset;
            mLiveAngles.spacerAHAngle = spacerAngle(mSpacerLength, mLiveData.horizontalRatio, mLiveData.horizontalOffset);
            // Spacer B takes the remainder, so A plus B equals the ratio.
            mLiveAngles.spacerBHAngle = mLiveData.horizontalRatio - mLiveAngles.spacerAHAngle;
            mLiveAngles.spacerAVAngle = Double.NaN;
            mLiveAngles.spacerBVAngle = Double.NaN;
        } else {
            mLiveData.frontFootShims = mLiveData.verticalRatio * mFrontFootCenterOffset + mLiveData.verticalOffset;
            mLiveData.backFootShims = mLiveData.verticalRatio * mBackFootCenterOffset + mLiveData.verticalOffset;
            mLiveData.frontFootMove = Double.NaN;
            mLiveData.backFootMove = Double.NaN;
            mLiveAngles.spacerAVAngle = spacerAngle(mSpacerLength, mLiveData.verticalRatio, mLiveData.verticalOffset);
            mLiveAngles.spacerBVAngle = mLiveData.verticalRatio - mLiveAngles.spacerAVAngle;
            mLiveAngles.spacerAHAngle = Double.NaN;
            mLiveAngles.spacerBHAngle = Double.NaN;
        }
    }

    /* (non-Javadoc)
     * @see com.soltador.calculation.ShaftCalculationAdv#calculateOffsetsAndAngles()
     */
    @Override
    public void calculateOffsetsAndAngles() {
        super.calculateOffsetsAndAngles();
        mMeasuredData.frontFootMove = mMeasuredData.horizontalRatio * mFrontFootCenterOffset + mMeasuredData.horizontalOffset;
        mMeasuredData.backFootMove = mMeasuredData.horizontalRatio * mBackFootCenterOffset + mMeasuredData.horizontalOffset;
        mMeasuredData.frontFootShims = mMeasuredData.verticalRatio * mFrontFootCenterOffset + mMeasuredData.verticalOffset;
        mMeasuredData.backFootShims = mMeasuredData.verticalRatio * mBackFootCenterOffset + mMeasuredData.verticalOffset;
        // The live values are seeded with the measured result, so the live display starts from it.
        mLiveData.frontFootMove = mMeasuredData.frontFootMove;
        mLiveData.backFootMove = mMeasuredData.backFootMove;
        mLiveData.frontFootShims = mMeasuredData.frontFootShims;
        mLiveData.backFootShims = mMeasuredData.backFootShims;
        mAnglesData.spacerAHAngle = spacerAngle(mSpacerLength, mMeasuredData.horizontalRatio, mMeasuredData.horizontalOffset);
        mAnglesData.spacerBHAngle = mMeasuredData.horizontalRatio - mAnglesData.spacerAHAngle;
        mAnglesData.spacerAVAngle = spacerAngle(mSpacerLength, mMeasuredData.verticalRatio, mMeasuredData.verticalOffset);
        mAnglesData.spacerBVAngle = mMeasuredData.verticalRatio - mAnglesData.spacerAVAngle;
        // The live angles also start from the measured angles until the next live reading.
        mLiveAngles.spacerAHAngle = mAnglesData.spacerAHAngle;
        mLiveAngles.spacerBHAngle = mAnglesData.spacerBHAngle;
        mLiveAngles.spacerAVAngle = mAnglesData.spacerAVAngle;
        mLiveAngles.spacerBVAngle = mAnglesData.spacerBVAngle;

    }

    public double getHorizontalAAngle() {
        return mAnglesData.spacerAHAngle;
    }

    public double getHorizontalBAngle() {
        return mAnglesData.spacerBHAngle;
    }

    public double getVerticalAAngle() {
        return mAnglesData.spacerAVAngle;
    }

    public double getVerticalBAngle() {
        return mAnglesData.spacerBVAngle;
    }


    public double getHorizontalAAngleLive() {
        return mLiveAngles.spacerAHAngle;
    }

    public double getHorizontalBAngleLive() {
        return mLiveAngles.spacerBHAngle;
    }

    public double getVerticalAAngleLive() {
        return mLiveAngles.spacerAVAngle;
    }

    public double getVerticalBAngleLive() {
        return mLiveAngles.spacerBVAngle;
    }


}
