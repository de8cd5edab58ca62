/*
 * Builds all four DeviceValues for the base calibration state from its own constants at ±90
 * degrees, with 5000 as the final argument. It schedules the state machine's timer while the state
 * is active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateVerticalCorrected extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateVerticalCorrected.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    private static final double TO_ANGLE = Math.toRadians(90);

    private static final double MOVABLE_TO_Y1 = 31580.0;
    private static final double MOVABLE_TO_Y2 = 29232.0;

    private static final double STATIONARY_TO_Y1 = 29047.0;
    private static final double STATIONARY_TO_Y2 = 33092.0;

    public DemoAlignStateVerticalCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction, double pffset) {
        // Each device fills both of its slots with two separate DeviceValue objects of equal
        // contents, so the values in each pair match.
        super(stateMachine, TAG, position, direction,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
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
