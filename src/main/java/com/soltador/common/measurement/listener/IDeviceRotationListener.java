package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Receives the roll (and tilt) of a unit from its DeviceRotationHelper, in radians.
 */
public interface IDeviceRotationListener {

    /**
     * The third argument is pitch here but tilt in the feedback call; both are in radians.
     */
    void onRotationMeasurementValue(DeviceType type, float roll, float pitch);

    void onRotationFeedbackValue(DeviceType type, float roll, float tilt);

    void onMeasurementComplete();
}
