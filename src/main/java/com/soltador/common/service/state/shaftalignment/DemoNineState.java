/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at a zero angle and STATE_TIME as the final argument. It schedules the state
 * machine's timer while the state is active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoNineState extends DemoCalibrationState {
    private static final String TAG = DemoNineState.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;
    /**
     * Goes to the base constructor in the same slot where the horizontal states pass 3000 and the
     * vertical ones 5000.
     */
    private static final int STATE_TIME = 2000;

    /**
     * 0 + 0 degrees is 0.0 radians, so the movable target's −TO_ANGLE is −0.0.
     */
    private static final double TO_ANGLE = Math.toRadians(0+0);

    private static final double MOVABLE_TO_Y1 = 32345;
    private static final double MOVABLE_TO_Y2 = 29000;

    private static final double STATIONARY_TO_Y1 = 29406;
    private static final double STATIONARY_TO_Y2 = 33000;


    public DemoNineState(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                         DeviceValue movable, DeviceValue stationary) {
        // Movable (caller value, then constant), stationary (same pattern), then STATE_TIME
        // (2000).
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), STATE_TIME);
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
