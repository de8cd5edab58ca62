package com.soltador.calculation.calibration;

/**
 * The parsed calibration record of one measuring unit: production data, the accelerometer
 * calibration and the alignment (detector) calibration. Each unit model has its own memory layout
 * and subclass.
 */
public abstract class CalibrationData {

    /**
     * Getters and setters for the three parts. The concrete subclass for each unit model defines
     * how they are filled.
     */
    public abstract ProductionData getProductionData();

    public abstract void setProductionData(ProductionData productionData);

    public abstract AccelerometerData getAccelerometerData();

    public abstract void setAccelerometerData(AccelerometerData accelerometerData);

    public abstract AlignmentData getAlignmentData();

    public abstract void setAlignmentData(AlignmentData alignmentData);

    /**
     * Logs the record.
     */
    public abstract void print();

    /**
     * True when the other record carries the same calibration, told by its timestamps.
     */
    public abstract boolean doesTimestampsMatch(CalibrationData other);
}
