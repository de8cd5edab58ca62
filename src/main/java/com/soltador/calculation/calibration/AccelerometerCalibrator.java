/*
 * Corrects three-axis accelerometer readings with a matrix fitted from six stored calibration
 * poses. The data constructor runs calculateCalibration, which can derive per-axis offsets,
 * subtracts them from every pose and passes the result to calibrationMatrixForMeasurements. That
 * method runs a least-squares fit against the rows of mCalibrationOrder. calibratedValue loads a
 * reading into a CalibratedData, and calibrateX subtracts the same offsets when mRemoveOffsetFirst
 * is set, then multiplies the reading, extended to {x, y, z, 1}, by the stored matrix. With the
 * no-argument constructor mCalibrationData stays null and readings come back unchanged.
 */
package com.soltador.calculation.calibration;

import com.soltador.calculation.GloiEquations;
import com.soltador.calculation.LinearEquationSystem;
import com.soltador.utilities.Log;

import java.lang.reflect.Array;

public class AccelerometerCalibrator {
    private double mOffsetX;
    private double mOffsetY;
    private double mOffsetZ;

    /**
     * Read by both calculateCalibration and calibrateX. The offsets are computed only inside the
     * data constructor, so setting this flag later changes whether calibrateX subtracts them, not
     * their values.
     */
    private boolean mRemoveOffsetFirst;

    private AccelerometerData mCalibrationData;
    /**
     * Stays null until a least-squares solve succeeds; a failed solve leaves it as it was.
     */
    private double[][] mCalibrationMatrix;

    private static String TAG = AccelerometerCalibrator.class.getSimpleName();

    /**
     * Non-static inner class, so each instance belongs to a calibrator. Its fields are protected
     * so calibrateX and multiplyX can overwrite them in place.
     */
    public class CalibratedData {
        protected double x;
        protected double y;
        protected double z;

        public CalibratedData(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX() {
            return this.x;
        }

        public double getY() {
            return this.y;
        }

        public double getZ() {
            return this.z;
        }

        public void set(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public AccelerometerCalibrator() {
    }

    public AccelerometerCalibrator(AccelerometerData accelerometerData) {
        mCalibrationData = accelerometerData;
        calculateCalibration();
    }

    // Calibrates the given values, reusing useData when it is not null
    public CalibratedData calibratedValue(double xValue, double yValue, double zValue, CalibratedData useData) {
        // Reusing the caller's object avoids an allocation per reading; its previous contents are
        // overwritten and the same instance is returned.
        CalibratedData resultData = useData;

        if (resultData == null) {
            resultData = new CalibratedData(xValue, yValue, zValue);
        } else {
            resultData.set(xValue, yValue, zValue);
        }
        return calibrateX(resultData);
    }

    // Calibrates the three values using the calibration matrix
    private CalibratedData calibrateX(CalibratedData x) {
        // A calibrator built without data skips both the offset and the matrix step and returns
        // the values as given.
        if (mCalibrationData != null) {
            if(mRemoveOffsetFirst) {
                x.x = x.x - mOffsetX;
                x.y = x.y - mOffsetY;
                x.z = x.z - mOffsetZ;
            }
            double[][] matrix = mCalibrationMatrix;
            multiplyX(x, matrix);
        }

        return x;
    }

    private void multiplyX(CalibratedData x, double[][] a2d) {
        // The trailing 1 makes the row homogeneous, so it acts as a constant term in the product
        // with the matrix.
        double[][] b = { { x.x, x.y, x.z, 1 } };
        try
        {
            double[][] aMulB = GloiEquations.multiply(b, a2d);

            x.x = aMulB[0][0];
            x.y = aMulB[0][1];
            x.z = aMulB[0][2];
        }
        catch(Exception e)
        {
            // On failure x keeps the values it had before the multiply, including any offset
            // subtraction.
            Log.e(TAG, "Failed to multiply matrices");
        }
    }

    // To use these calibration matrices, try "multiplyX(qMx, matrix)".
    // Where qMx is the measured acceleration, stored in the first 3 positions of a 1x4 matrix where the 4th element is a 1
    //  {x, y, z, 1;}
    private double[][] calibrationMatrixForMeasurements(double[][] measurements) {
        // Every row is replaced in the loop below, so only the row count from this allocation
        // matters.
        double[][] homogeneousMeasurements = (double[][]) Array.newInstance(double.class, measurements.length, 4);

        for(int i = 0; i < measurements.length; i++) {
            homogeneousMeasurements[i] = new double[]{measurements[i][0], measurements[i][1], measurements[i][2], 1};
        }

        // Solve for: [A]{x} = {b}
        LinearEquationSystem lEq = null;
        try
        {
            // Field initialisers run before the constructor body, so mCalibrationOrder is already
            // filled when this is reached from the constructor. Any exception is logged and leaves
            // lEq null, so the method returns null.
            lEq = GloiEquations.leastSquareTransform(homogeneousMeasurements, mCalibrationOrder);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to perform leastSquareTransform");
        }

        double x[][] = null;

        if(lEq != null)
        {
            x = GloiEquations.solveLinear(lEq.getA(), lEq.getB());
        }
        return x;
    }

    // The measured values that were received from Indushaft is not aligned with the sensor coordinate system.
    // The following matrix is a column swap matrix that corrects for this.
    private double[][] mCalibrationOrder = {
            { 0, 0, -1},
            { 0, 1, 0},
            {-1, 0, 0},
            { 0,-1, 0},
            { 1, 0, 0},
            { 0, 0, 1}
    };

    private void calculateCalibration() {
        double x;
        double y;
        double z;
        if(mRemoveOffsetFirst) {
            x=0.0;
            y=0.0;
            z=0.0;
            for(int i = 0; i < AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
                // A pose where |x| exceeds 0.6 adds that pose's y and z readings to the x sum. The
                // y and z checks below follow the same pattern with the other two axes.
                if(Math.abs(mCalibrationData.getxValues()[i]) > 0.6) {
                    x = x + mCalibrationData.getyValues()[i] + mCalibrationData.getzValues()[i];
                }
                if(Math.abs(mCalibrationData.getyValues()[i]) > 0.6) {
                    y = y + mCalibrationData.getxValues()[i] + mCalibrationData.getzValues()[i];
                }
                if(Math.abs(mCalibrationData.getzValues()[i]) > 0.6) {
                    z = z + mCalibrationData.getxValues()[i] + mCalibrationData.getyValues()[i];
                }
            }
        } else {
            x=0.0;
            y=0.0;
            z=0.0;
        }
        // Each sum is divided by N - 2. With six poses that is 4, so a sum of 0.08 gives an offset
        // of 0.02. When the flag is off, all three offsets are 0.
        mOffsetX = x / (AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS - 2);
        mOffsetY = y / (AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS - 2);
        mOffsetZ = z / (AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS - 2);

        // Offsets are subtracted from every pose before fitting, so the matrix is fitted to the
        // same offset-adjusted values that calibrateX later multiplies.
        double[][] rawAccelerometer = new double[AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS][3];
        for(int i=0; i<AccelerometerData.NO_OF_ACCELEROMETER_MEASUREMENTS; i++) {
            rawAccelerometer[i] = new double[]{mCalibrationData.getxValues()[i] - mOffsetX, mCalibrationData.getyValues()[i] - mOffsetY, mCalibrationData.getzValues()[i] - mOffsetZ};
        }
        double[][] calibrationMatrix = calibrationMatrixForMeasurements(rawAccelerometer);
        // Only a successful solve replaces the stored matrix.
        if(calibrationMatrix != null)
            mCalibrationMatrix = calibrationMatrix;
    }

    public boolean isRemoveOffsetFirst() {
        return mRemoveOffsetFirst;
    }

    public void setRemoveOffsetFirst(boolean removeOffsetFirst) {
        mRemoveOffsetFirst = removeOffsetFirst;
    }
}
