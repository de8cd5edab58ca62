package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;

/**
 * One state of the sensor service. The service routes every request to its current state.
 */
public interface ISensorServiceState
{
    /**
     * A state may refuse entry by throwing; the exception is checked, so callers must handle it.
     */
    void onEnterState() throws UnexpectedMethodCallException;

    void onExitState();

    void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary);

    void onDisconnectRequest();

    void onPauseRequest();

    void onResumeRequest();

    boolean isResumed();

    void onCalibrationDataRequest();

    void onControlLaser(MeasuringUnit unit, boolean on);

    /**
     * Called when the machine's single timer expires.
     */
    void onTimer();

    /**
     * Demo states receive the demo events.
     */
    void onDemoEvent(int eventId);

    SensorState getCurrentState();
}
