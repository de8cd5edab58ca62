/*
 * Supplies the base calibration state with the caller's movable and stationary DeviceValues plus a
 * fixed target reading for each, and schedules the state machine's timer while active. Timer setup
 * and removal happen in onEnterState and onExitState.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontal extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontal.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Math.toRadians(180) is π, about 3.14159. The movable target gets +π and the stationary
     * target gets −π.
     */
    private static final double TO_ANGLE = Math.toRadians(0+180);

    private static final double MOVABLE_TO_Y1 = 32590.0;
    private static final double MOVABLE_TO_Y2 = 30670.0;

    private static final double STATIONARY_TO_Y1 = 29397.0;
    private static final double STATIONARY_TO_Y2 = 33515.0;

    public DemoAlignStateHorizontal(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                    DeviceValue movable, DeviceValue stationary) {
        // Argument order is the movable device (caller value, then constant value), then the
        // stationary device in the same pattern, then 3000.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(-TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 3000);
    }

    @Override
    public void onEnterState() {
        // Queues a timer of UPDATE_INTERVAL_MS (100); onExitState removes it, so the two calls
        // stay paired.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
