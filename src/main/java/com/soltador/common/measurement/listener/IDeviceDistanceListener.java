package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Receives the laser position on a unit's detector from its DeviceDistanceHelper, in metres; NaN
 * when the unit sees no laser.
 */
public interface IDeviceDistanceListener {

    /**
     * value is NaN when the unit sees no laser, so check it before any arithmetic.
     */
    void onDistanceMeasurementValue(DeviceType type, double value);

    void onDistanceFeedbackValue(DeviceType type, double value);

    void onMeasurementComplete();
}
