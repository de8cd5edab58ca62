/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at a zero angle, using STATE_TIME as the final argument. It schedules the state
 * machine's timer while the state is active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoNineStateCorrected extends DemoCalibrationState {
    private static final String TAG = DemoNineStateCorrected.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;
    private static final int STATE_TIME = 2000;

    /**
     * 0.0 radians; the movable target's −TO_ANGLE becomes −0.0.
     */
    private static final double TO_ANGLE = Math.toRadians(0+0);

    /**
     * These readings equal those in DemoAlignStateHorizontalCorrected, DemoThreeStateCorrected and
     * DemoTwelveStateCorrected.
     */
    private static final double MOVABLE_TO_Y1 = 32610.0;
    private static final double MOVABLE_TO_Y2 = 30730.0;

    private static final double STATIONARY_TO_Y1 = 29327.0;
    private static final double STATIONARY_TO_Y2 = 33515.0;


    public DemoNineStateCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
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
