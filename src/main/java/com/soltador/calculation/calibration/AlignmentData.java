package com.soltador.calculation.calibration;

/**
 * Calibration of a unit's position detector: PSD data for the laser units, proximity data for the
 * inductive one.
 */
public abstract class AlignmentData {

    /**
     * Each subclass supplies the value from its own data. It is a signed 32-bit int.
     */
    public abstract int getTimestamp();
}
