/*
 * Converts a pair of laser detector outputs into a position in millimetres. The data constructor
 * runs calculateConstants, which fits Ks from the reference positions and the normalised
 * difference (y1 - y2) / (y1 + y2) of each sample. It flips the sign of Ks for firmware below
 * 1.0.0 and stores it, and only then computes the zero offset, because calculateOffset reads mKs.
 * calibratedValue rejects NaN or out-of-range outputs and otherwise applies Ks * (y1 - Kb*y2) /
 * (y1 + Kb*y2) minus that offset.
 */
package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.utilities.Log;
import com.soltador.utilities.VersionUtil;

public class ShaftLaserCalibrator {
    private final static String TAG = ShaftLaserCalibrator.class.getSimpleName();

    /**
     * Set from the fit; isCalibrationValid requires its magnitude to exceed 5.
     */
    protected double mKs;
    /**
     * The calibrated reading at the middle calibration sample, subtracted so that sample maps to
     * 0.
     */
    private double mYZeroOffset;
    protected PsdData mCalibrationData;
    protected double mKb = 1.0; // Correction for laser position at different horizontal distances, by default set as 1

    private String mFirmwareVersion;

    public ShaftLaserCalibrator() {}

    public ShaftLaserCalibrator(PsdData data, String firmwareVersion) {
        this.mCalibrationData = data;
        this.mFirmwareVersion = firmwareVersion;
        calculateConstants(this.mCalibrationData.getRefValues(), this.mCalibrationData.getRawValuesY1(), this.mCalibrationData.getRawValuesY2());
    }

    public double calibratedValue(ShaftlaserDetectorValue detValue) {
        // x != x is true only for NaN, so these checks reject NaN and any channel outside 240 to
        // 62976.
        if (    (detValue.y1 != detValue.y1)
                || (detValue.y2 != detValue.y2)
                || (detValue.y1 < 240.0)
                || (detValue.y1 > 62976.0)
                || (detValue.y2 < 240.0)
                || (detValue.y2 > 62976.0)) {
            return Double.NaN;
        }

        double resultInMillimeters;
        // Conversion from detector voltage output to mm
        double sumOfOutputs = detValue.y1 + detValue.y2;

        // Both channels can be in range while their sum is not. For example, 30000 + 2000 = 32000
        // is below 35000 and returns NaN.
        if(sumOfOutputs < 35000.0 || sumOfOutputs > 73000.0) {
            return Double.NaN;
        }

        resultInMillimeters = ShaftlaserCalibratorCalibratedYFromDetectorValue(detValue, getKb(), getKs(), getYZeroOffset());
        return resultInMillimeters;
    }

    /**
     * The default constructor leaves mCalibrationData null, so such an instance is never valid.
     */
    public boolean isCalibrationValid() {
        return mCalibrationData != null && this.mCalibrationData.getTimestamp() > 1000 && Math.abs(mKs) > 5;
    }

    /**
     * For example, y1 = 30000, y2 = 20000, Kb = 1, Ks = 10 and offset 0 give 10 * 10000 / 50000 =
     * 2.0.
     */
    protected double ShaftlaserCalibratorCalibratedYFromDetectorValue(ShaftlaserDetectorValue detValue, double KbValue, double KsValue, double yZeroOffsetValue) {
        // Conversion formula from detector voltage output to mm
        return KsValue*(detValue.getY1() - detValue.getY2()*KbValue) / (detValue.getY1() + KbValue*detValue.getY2()) - yZeroOffsetValue;
    }

    /**
     * Returns null for an empty solution instead of transposing it.
     */
    protected double[][] transposedPolynomFromSolution(double[][] solution) {
        double[][] polynom = null;

        if (solution.length > 0 && solution[0].length > 0) {
            polynom = GloiEquations.transposed(solution);
        }

        return polynom;
    }

    protected void calculateConstants(float[] refValues, float[] rawValuesY1, float[] rawValuesY2) {
        if (refValues != null && rawValuesY1 != null && rawValuesY2 != null) {

            double Ks = calculateKs(refValues, rawValuesY1, rawValuesY2);

            // Firmware older than 1.0.0 reports Ks with the opposite sign
            Log.d(TAG, "Ks " + Ks);
            // A null or "N/A" version skips the comparison and keeps the fitted sign.
            if (mFirmwareVersion != null  &&  !mFirmwareVersion.equals("N/A")) {
                if (VersionUtil.versionCompare(mFirmwareVersion, "1.0.0") == -1) {
                    Ks = -Ks;
                }
            }

            // Must precede calculateOffset, which evaluates the conversion with mKs.
            setKs(Ks);

            double yZeroOffset = calculateOffset(refValues, rawValuesY1, rawValuesY2);
            Log.d(TAG, "Y Zero offset " + yZeroOffset);
            setYZeroOffset(yZeroOffset);

        } else {
            Log.w(TAG, "null arguments in calculateConstants()");
            // With any array missing, both constants become 0, so isCalibrationValid returns
            // false.
            setKs(0);
            setYZeroOffset(0);
        }
    }

    // Calculate Ks from measurements
    protected double calculateKs(float[] refValues, float[] rawValuesY1, float[] rawValuesY2) {

        double ks;
        if (refValues != null && rawValuesY1 != null && rawValuesY2 != null) {
            int size = refValues.length;
            double[] refCalibValVectorTransposed = new double[size];
            for (int i = 0; i < size; i++) {
                refCalibValVectorTransposed[i] = refValues[i];
            }
            double[] refCalibValGroups = new double[size];
            for (int i = 0; i < size; i++) {
                // Normalised difference per sample; for y1 = 30000 and y2 = 20000 it is 0.2.
                refCalibValGroups[i] = ((double) rawValuesY1[i] - (double) rawValuesY2[i]) / ((double) rawValuesY1[i] + (double) rawValuesY2[i]);
            }

            // First-order fit of these differences against the reference values. The entry at row
            // 1, column 0 of the solution becomes Ks.
            double[][] calibrationPolynomY = GloiEquations.polynomForFittingMeasuredValues(refCalibValGroups, GloiEquations.transposed(refCalibValVectorTransposed), 1);

            ks = calibrationPolynomY[1][0];

        } else {
            Log.w(TAG, "null arguments in calculateKs()");
            ks = 0;
        }

        return ks;
    }

    // Calculate offset from measurements
    protected double calculateOffset(float[] refValues, float[] rawValuesY1, float[] rawValuesY2) {

        double yZeroOffset;

        if (refValues != null && rawValuesY1 != null && rawValuesY2 != null) {
            // Integer division picks the middle sample: with nine values, index 4.
            int midCalibIdx = refValues.length/2;
            ShaftlaserDetectorValue detVal = new ShaftlaserDetectorValue(rawValuesY1[midCalibIdx], rawValuesY2[midCalibIdx], 0.0);
            // Uses the current mKb and mKs with zero offset, so the result is the full reading at
            // that sample, which then becomes the offset.
            double yReading = ShaftlaserCalibratorCalibratedYFromDetectorValue(detVal, mKb, mKs, 0);
            yZeroOffset = yReading;

        } else {
            Log.w(TAG, "null arguments in calculateKs()");
            yZeroOffset = 0;
        }
        return yZeroOffset;
    }

    protected void setKs(double newKs) {
        mKs = newKs;      // Conversion from detector voltage output to mm
    }

    protected double getKs() {
        return mKs;
    }

    protected void setYZeroOffset(double newValue) {
        mYZeroOffset = newValue;
    }

    protected double getYZeroOffset() {
        return mYZeroOffset;
    }

    public double getKb() {
        return mKb;
    }

    /**
     * Takes effect on the next calibratedValue call; Ks and the offset keep the values computed at
     * construction with the Kb in place then.
     */
    public void setKb(double kb) {
        mKb = kb;
    }
}
