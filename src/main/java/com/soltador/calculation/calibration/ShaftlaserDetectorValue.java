package com.soltador.calculation.calibration;

/**
 * One reading of a laser unit's position detector: the raw outputs Y1 (bottom) and Y2 (top) and
 * the amplitude.
 */
public class ShaftlaserDetectorValue {

    /**
     * Public final fields; the getters return the same values, so either access is equivalent.
     */
    public final double y1;
    public final double y2;
    public final double amp;

    public ShaftlaserDetectorValue(double y1, double y2, double amp) {
        this.y1 = y1;
        this.y2 = y2;
        this.amp = amp;
    }

    public double getY1() {
        return y1;
    }

    public double getY2() {
        return y2;
    }

    public double getAmp() {
        return amp;
    }
}
