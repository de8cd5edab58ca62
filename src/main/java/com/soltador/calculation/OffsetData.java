package com.soltador.calculation;

/**
 * Offsets and angles of one shaft, as {@link TrainCalculationHelper} updates them.
 */
public class OffsetData {
    /**
     * Public mutable fields, all 0 until set. Instances are shared by reference.
     */
    public double horizontalOffset;
    public double verticalOffset;
    public double horizontalAngle;
    public double verticalAngle;
}
