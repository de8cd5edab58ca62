/*
 * Turns raw TKSA 71 PSD detector readings into calibrated Y values. calibratedValue rejects NaN or
 * out-of-range Y1/Y2 signals, then takes the normalised difference (Y1 - Y2)/(Y1 + Y2). It
 * multiplies that by an amplitude-dependent curve, the stored Ks and a per-range device factor. It
 * then maps the magnitude through a 43-point piecewise linear table and subtracts the stored zero
 * offset. calculateConstants, or the constructor taking Ks, supplies the Ks and offset that
 * calibratedValue reads.
 */
package com.soltador.calculation.calibration;

import com.soltador.utilities.Log;

public class Tksa71Calibrator extends ShaftLaserCalibrator {

    private static final String TAG = Tksa71Calibrator.class.getSimpleName();

    /**
     * Device factors applied to the middle and upper amplitude ranges; the lowest range uses 1.0.
     */
    private static final double kDeviceScaleFactorAmp30 = 1.00439577805037;
    private static final double kDeviceScaleFactorAmp180 = 1.00350220430432;

    /** Raw and reference points of the piecewise linear correction **/
    private static final double[] kCorrectionRaw = new double[] {0.000000,   0.100690,   0.201410,   0.299382,   0.397914,   0.496816,   0.598468,   0.702950,   0.806200,   0.910386,   1.011019,   1.110194,   1.208786,   1.306871,   1.401563,   1.497065,   1.592590,   1.686157,   1.780306,   1.878614,   1.977431,   2.079553,   2.185042,   2.288469,   2.392884,   2.493628,   2.592900,   2.692106,   2.791540,   2.892659,   2.993979,   3.095464,   3.195922,   3.294124,   3.393235,   3.492523,   3.596225,   3.702729,   3.808487,   3.911323,   4.011904,   4.499417,   4.991591};
    private static final double[] kCorrectionRef = new double[] {0.000000,   0.100010,   0.200010,   0.299990,   0.399990,   0.499990,  0.6000000,   0.700000,   0.800000,   0.900000,            1.0,            1.1,  1.2000100,  1.3000100,   1.399990,   1.499990,   1.599990,            1.7,            1.8,            1.9,            2.0,            2.1,            2.2,  2.3000100,  2.4000100,   2.499990,   2.599990,   2.699990,            2.8,            2.9,            3.0,            3.1,            3.2,            3.3,  3.4000100,  3.5000100,   3.599990,   3.699990,   3.799990,            3.9,            4.0,  4.5000100,          5.000};
    static final int kNumberOfCorrectionValues = Tksa71Calibrator.kCorrectionRef.length;

    public Tksa71Calibrator(PsdData data, String degreesOfFreedom) {
        super(data, degreesOfFreedom);
    }

    /**
     * Takes a ready Ks instead of PSD calibration data; the Y zero offset is not set here.
     */
    public Tksa71Calibrator(double ks) {
        super();
        setKs(ks);
    }

    /**
     * Scale factor for the encoded amplitude; NaN when the amplitude is 2000 or above
     */
    static double TKSA71CalibratorScaleFactorForAmp( double pAmpEncoded, double pErrorBound )
    {
        // The amplitude is inverted into a power before a curve is chosen. An amplitude of 0 gives
        // infinite power, which drives the low-range curve to its 1.012507757 limit.
        final double powerEncoded = 1.0 / pAmpEncoded;
        double factor = Double.NaN;
        double deviceScaleFactor = 1.0;

        // The ranges are half-open, so 30 picks the middle curve and 180 the upper one. For
        // amplitude 50, power is 0.02 and the middle curve gives 2.05167941 / 2.055173767 ≈
        // 0.99830; with the device factor that becomes about 1.00269, before multiplying by
        // pErrorBound.
        if ( pAmpEncoded < 30.0 )
        {
            factor = scaleFactorAmp1ForPower(powerEncoded);
        }
        else if ( pAmpEncoded < 180.0 )
        {
            factor = scaleFactorAmp30ForPower(powerEncoded);
            deviceScaleFactor = kDeviceScaleFactorAmp30;
        }
        else if ( pAmpEncoded < 2000.0 )
        {
            factor = scaleFactorAmp180ForPower(powerEncoded);
            deviceScaleFactor = kDeviceScaleFactorAmp180;
        }
        else
        {
            // At 2000 and above, or for a NaN amplitude, both factors are NaN, so the product is
            // NaN whatever pErrorBound is.
            deviceScaleFactor = Double.NaN;
        }

        return factor * pErrorBound * deviceScaleFactor;
    }

    static double TKSA71CalibratorPiecewiseLinearCorrectedYFromScaledY( double pScaledY )
    {
        double result = Double.NaN;
        // Negative inputs are mirrored, corrected on the table and given their sign back, so the
        // correction is symmetric about zero.
        double signFactor = 1.0;
        if ( pScaledY < 0.0 )
        {
            signFactor = -1.0;
            pScaledY = -pScaledY;
        }

        {
            double previousIn = kCorrectionRaw[0];
            double previousOut = kCorrectionRef[0];
            // Above the last raw point, 4.991591, the last segment is extended, so 5.1 maps to
            // about 5.110.
            if ( pScaledY < kCorrectionRaw[0] )
            {
                result = TKSA71CalibratorScaleValue(pScaledY,
                        kCorrectionRef[0],
                        kCorrectionRef[1],
                        kCorrectionRaw[0],
                        kCorrectionRaw[1]);
            }else if ( pScaledY > kCorrectionRaw[kNumberOfCorrectionValues-1] ){
                result = TKSA71CalibratorScaleValue(pScaledY,
                        kCorrectionRef[kNumberOfCorrectionValues-2],
                        kCorrectionRef[kNumberOfCorrectionValues-1],
                        kCorrectionRaw[kNumberOfCorrectionValues-2],
                        kCorrectionRaw[kNumberOfCorrectionValues-1]);
            }
            else
            {
                // A linear search finds the first segment that holds the value, and an exact table
                // point matches its lower segment first with the same output. For 0.15, the
                // segment 0.100690..0.201410 gives 0.100010 + 0.4896 * 0.1 ≈ 0.14897. A NaN input
                // matches no segment and stays NaN.
                for ( int n = 1; n < kNumberOfCorrectionValues; n++ )
                {
                    final double currentIn = kCorrectionRaw[n];
                    final double currentOut = kCorrectionRef[n];
                    if ( pScaledY >= previousIn && pScaledY <= currentIn )
                    {
                        result = TKSA71CalibratorScaleValue(pScaledY,
                                previousOut,
                                currentOut,
                                previousIn,
                                currentIn);
                        break;
                    }
                    previousIn = currentIn;
                    previousOut = currentOut;
                }
            }
        }

        return signFactor * result;
    }

    static double TKSA71CalibratorCalibratedYFromDetectorValue(ShaftlaserDetectorValue pY, double pKsSquared )
    {
        final double Yr = TKSA71CalibratorRawYFromDetectorValue(pY.getY1(), pY.getY2());
        final double YrScaled = Yr * TKSA71CalibratorScaleFactorForAmp(pY.getAmp(), pKsSquared);
        return TKSA71CalibratorPiecewiseLinearCorrectedYFromScaledY(YrScaled);
    }

    @Override
    public double calibratedValue(ShaftlaserDetectorValue value) {

        // This check is needed because the range checks below are false for NaN and would let it
        // through.
        if (Double.isNaN(value.y1) || Double.isNaN(value.y2))
            return Double.NaN;

        // Since each signal is at least 240 and their sum at least 35000, the denominator of (Y1 -
        // Y2)/(Y1 + Y2) is never zero. For example, Y1 = 30000 and Y2 = 20000 give a raw Y of 0.2.
        if ( value.y1 < 240.0 ||
                value.y1 > 62976 ||
                value.y2 < 240.0 ||
                value.y2 > 62976)
            return Double.NaN;

        if((value.y1 + value.y2) < 35000)
            return Double.NaN;

        if((value.y1 + value.y2) >  73000)
            return Double.NaN;

        // mKs is passed as the error bound, even though the parameter is named pKsSquared. The
        // zero offset of the middle calibration point is taken off, as ShaftLaserCalibrator does.
        return TKSA71CalibratorCalibratedYFromDetectorValue(value,mKs) - getYZeroOffset();
    }

    @Override
    protected void calculateConstants(float[] xInClockAngles, float[] yInClockAngles, float[] zMedian) {

        // Null input sets Ks to 0, which scales every value with amplitude below 2000 to 0. The
        // table maps 0 to 0, so calibratedValue then returns 0.
        if (xInClockAngles == null || yInClockAngles == null || zMedian == null) {
            Log.w(TAG, "null arguments in calculateConstants()");
            setKs(0.0);
            setYZeroOffset(0.0);
        }
        else {
            double ks = calculateKs(xInClockAngles, yInClockAngles, zMedian);
            Log.d(TAG, "Ks " + ks);
            setKs(ks);

            // Ks is stored before the offset is computed and stored.
            double offset = calculateOffset(xInClockAngles, yInClockAngles, zMedian);
            Log.d(TAG, "Y Zero offset " + offset);
            setYZeroOffset(offset);
        }
    }

    /**
     * For non-negative signals, the result lies between -1 and 1.
     */
    private static double TKSA71CalibratorRawYFromDetectorValue(double pY1, double pY2)
    {
        return ( pY1 - pY2 ) / ( pY1 + pY2 );
    }

    /**
     * Linear scale of value where in1 -> out1 and in2 -> out2
     */
    static double TKSA71CalibratorScaleValue(double value, double out1, double out2, double in1, double in2)
    {
        // y = a + (x-x0)*((b-a)/(x1-x0))
        return out1 + ((value - in1) / (in2 - in1)) * (out2 - out1); // straight line eq.
    }

    /**
     * Low-range curve: because x is the inverted amplitude, the first term is linear in amplitude.
     * At amplitude 10 the curve gives 1.012507757 - 0.005969924 ≈ 1.00654.
     */
    static double scaleFactorAmp1ForPower( double x )
    {
        return (-0.0005969924106 / x) + 1.012507757;
    }

    /**
     * Middle-range curve. At amplitude 100 (power 0.01), it gives 2.05167941 / 2.045173767 ≈
     * 1.00318.
     */
    static double scaleFactorAmp30ForPower( double x )
    {
        final double da = 2.035173767;
        final double db = 2.05167941;
        return db / (x + da);
    }

    /**
     * Upper-range curve, again linear in amplitude. At amplitude 1000 it gives 0.0303402278 +
     * 0.9842821942 ≈ 1.01462.
     */
    static double scaleFactorAmp180ForPower( double x )
    {
        return (3.03402278E-5 / x) + 0.9842821942000001;
    }
}
