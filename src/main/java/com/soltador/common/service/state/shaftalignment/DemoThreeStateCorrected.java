/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state with
 * constant targets at ±180 degrees and 2000 as the final argument. It schedules the state
 * machine's timer while active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoThreeStateCorrected extends DemoCalibrationState {
    private static final String TAG = DemoThreeStateCorrected.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    private static final double TO_ANGLE = Math.toRadians(0+180);

    /**
     * Same readings as DemoNineStateCorrected and DemoTwelveStateCorrected; only the angle sets
     * these apart.
     */
    private static final double MOVABLE_TO_Y1 = 32610.0;
    private static final double MOVABLE_TO_Y2 = 30730.0;

    private static final double STATIONARY_TO_Y1 = 29327;
    private static final double STATIONARY_TO_Y2 = 33515;

    public DemoThreeStateCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                   DeviceValue movable, DeviceValue stationary) {
        // Movable (caller value, then constant), stationary (same pattern), then 2000.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 2000);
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
