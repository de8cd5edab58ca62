/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at ±90 degrees. It uses 5000 as the final argument, against 3000 in the
 * horizontal states, and schedules the state machine's timer while active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateVertical extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateVertical.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    private static final double TO_ANGLE = Math.toRadians(90);

    /**
     * These readings equal those in DemoAlignStateHorizontal; the angle and the final constructor
     * argument differ.
     */
    private static final double MOVABLE_TO_Y1 = 32590.0;
    private static final double MOVABLE_TO_Y2 = 30670.0;

    private static final double STATIONARY_TO_Y1 = 29397.0;
    private static final double STATIONARY_TO_Y2 = 33515.0;

    public DemoAlignStateVertical(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                  DeviceValue movable, DeviceValue stationary) {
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
