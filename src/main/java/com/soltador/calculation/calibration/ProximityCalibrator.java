/*
 * Turns raw A and B proximity readings into calibrated values using two polynomials fitted once
 * from stored reference and raw samples. The constructor calls calculatePolynoms, which fits the A
 * and B raw samples against the reference values. It stores row 0 of each transposed solution as a
 * coefficient array, and calibratedValue evaluates those arrays with polynomValue. If either fit
 * returns null, neither array is set and isCalibrationValid reports false.
 */
package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.utilities.Log;

import java.lang.reflect.Array;

public class ProximityCalibrator {
    private final static String TAG = ProximityCalibrator.class.getSimpleName();

    /**
     * Inner class whose instances calibratedValue creates when the caller passes none.
     */
    public class CalibratedData {
        private double a;
        private double b;

        public CalibratedData() {}

        public CalibratedData(double a, double b) {
            this.a = a;
            this.b = b;
        }

        public void setA(double a) {
            this.a = a;
        }

        public void setB(double b) {
            this.b = b;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }
    }

    private ProximityData mCalibrationData;
    private double[] mCalibrationPolynomA;
    private double[] mCalibrationPolynomB;
    private GloiEquations mGloiEquations = new GloiEquations();

    public ProximityCalibrator(ProximityData data) {
        mCalibrationData = data;
        calculatePolynoms();
    }

    /**
     * A non-null useData is overwritten and returned, so one holder can serve repeated readings.
     */
    public CalibratedData calibratedValue(float rawValueA, float rawValueB, CalibratedData useData) {
        CalibratedData resultData = useData;

        if (resultData == null) {
            resultData = new CalibratedData();
        }

        resultData.setA(mGloiEquations.polynomValue(mCalibrationPolynomA, rawValueA));
        resultData.setB(mGloiEquations.polynomValue(mCalibrationPolynomB, rawValueB));

        return resultData;
    }

    private double[][] transposedPolynomFromSolution(double[][] solution) {
        double[][] polynom = null;

        // An empty solution yields null instead of a transposed matrix.
        if (solution.length > 0 && solution[0].length > 0) {
            polynom = mGloiEquations.transposed(solution);
        }

        return polynom;
    }

    private void calculatePolynoms() {
        // The reference array length sets the sample count, so both raw arrays must hold at least
        // that many values or the copy loops throw.
        int size = mCalibrationData.getRefValues().length;
        // Builds a size-by-1 column of reference values, the shape passed as the second fitting
        // argument.
        double[][] transposedX = (double[][]) Array.newInstance(double.class, size, 1);
        for (int i = 0; i < size; i++) {
            double[] row = {mCalibrationData.getRefValues()[i]};
            transposedX[i] = row;
        }
        double[] rawMeasurementsA = new double[size];
        for (int i = 0; i < size; i++) {
            rawMeasurementsA[i] = mCalibrationData.getRawValuesA()[i];
        }
        double[] rawMeasurementsB = new double[size];
        for (int i = 0; i < size; i++) {
            rawMeasurementsB[i] = mCalibrationData.getRawValuesB()[i];
        }

        double[][] calibrationPolynomA = mGloiEquations.polynomForFittingMeasuredValues(rawMeasurementsA, transposedX, 7);
        double[][] calibrationPolynomB = mGloiEquations.polynomForFittingMeasuredValues(rawMeasurementsB, transposedX, 7);
        // Both coefficient arrays are set together or not at all.
        if (calibrationPolynomA != null && calibrationPolynomB != null) {
            this.mCalibrationPolynomA = transposedPolynomFromSolution(calibrationPolynomA)[0];
            this.mCalibrationPolynomB = transposedPolynomFromSolution(calibrationPolynomB)[0];
        } else {
            Log.w(TAG, "Could not solve equation system for indushaft sensor calibration");
        }
    }

    /**
     * A timestamp of 1000 or less, including the default 0, also makes the calibration invalid.
     */
    public boolean isCalibrationValid() {
        // Returns false when fitting failed and the polynomials were never set.
        return this.mCalibrationData.getTimestamp() > 1000 && this.mCalibrationPolynomA != null && this.mCalibrationPolynomB != null && this.mCalibrationPolynomA.length > 0 && this.mCalibrationPolynomB.length > 0;
    }
}
