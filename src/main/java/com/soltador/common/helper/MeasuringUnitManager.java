package com.soltador.common.helper;

import com.soltador.common.measuringunit.MeasuringUnit;

/**
 * The process-wide currently selected pair of units. The units are kept by reference (a Bluetooth
 * unit holds its live connection), so they are never parcelled here.
 */
public class MeasuringUnitManager {

    /**
     * Null until set; callers must handle no unit being selected. A new process starts with none.
     */
    private static MeasuringUnit sMovable;
    private static MeasuringUnit sStationary;

    private MeasuringUnitManager() {
    }

    public static MeasuringUnit getMovable() {
        return sMovable;
    }

    public static void setMovable(MeasuringUnit movable) {
        sMovable = movable;
    }

    public static MeasuringUnit getStationary() {
        return sStationary;
    }

    public static void setStationary(MeasuringUnit stationary) {
        sStationary = stationary;
    }
}
