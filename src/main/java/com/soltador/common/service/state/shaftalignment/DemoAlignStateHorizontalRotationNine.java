/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at a zero angle. It schedules the state machine's timer while active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontalRotationNine extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalRotationNine.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Math.toRadians(0) is 0.0. The movable target's −TO_ANGLE is therefore −0.0, which == treats
     * as equal to 0.0 but Double.equals does not.
     */
    private static final double TO_ANGLE = Math.toRadians(0);

    /**
     * These readings match DemoAlignStateHorizontalRotation; only the angle changes, from ±π to
     * zero.
     */
    private static final double MOVABLE_TO_Y1 = 32329.0;
    private static final double MOVABLE_TO_Y2 = 31900.0;

    private static final double STATIONARY_TO_Y1 = 28547.0;
    private static final double STATIONARY_TO_Y2 = 33002.0;

    public DemoAlignStateHorizontalRotationNine(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                                DeviceValue movable, DeviceValue stationary) {
        // Movable (caller value, then constant), stationary (same pattern), then 3000.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 3000);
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
