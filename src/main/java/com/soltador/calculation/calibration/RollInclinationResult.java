/*
 * Holds an inclination together with top and side calibration values. All three are set once in
 * the constructor and only read afterwards through getters.
 */
package com.soltador.calculation.calibration;

public class RollInclinationResult {
    private double inclination;
    private double topCalibration;
    private double sideCalibration;

    public RollInclinationResult(double inclination, double topCalibration, double sideCalibration) {
        this.inclination = inclination;
        this.topCalibration = topCalibration;
        this.sideCalibration = sideCalibration;
    }

    public double getInclination() {
        return inclination;
    }

    public double getTopCalibration() {
        return topCalibration;
    }

    public double getSideCalibration() {
        return sideCalibration;
    }
}
