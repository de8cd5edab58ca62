/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at ±90 degrees, using 5000 as the final argument. It schedules the state
 * machine's timer while the state is active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateVerticalRotation extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateVerticalRotation.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    private static final double TO_ANGLE = Math.toRadians(90);

    /**
     * These readings equal those in DemoTwelveState, which uses the same angle but passes 2000
     * instead of 5000.
     */
    private static final double MOVABLE_TO_Y1 = 33520.0;
    private static final double MOVABLE_TO_Y2 = 31432.0;

    private static final double STATIONARY_TO_Y1 = 27547.0;
    private static final double STATIONARY_TO_Y2 = 34902.0;

    public DemoAlignStateVerticalRotation(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                          DeviceValue movable, DeviceValue stationary) {
        // Movable (caller value, then constant at −1.5708 rad), then stationary (caller value,
        // then constant at +1.5708 rad), then 5000.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 5000);
    }

    @Override
    public void onEnterState() {
        // Queues a timer of UPDATE_INTERVAL_MS (100); onExitState removes it.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
