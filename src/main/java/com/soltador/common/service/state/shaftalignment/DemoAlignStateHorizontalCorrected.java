/*
 * Builds every DeviceValue it hands to the base calibration state from its own constants, and
 * schedules the state machine's timer while the state is active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontalCorrected extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalCorrected.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * 0 − 0 degrees is 0.0 radians. Negating it gives −0.0, which == treats as equal to 0.0 but
     * Double.equals does not.
     */
    private static final double TO_ANGLE = Math.toRadians(0-0);

    private static final double MOVABLE_TO_Y1 = 32610.0;
    private static final double MOVABLE_TO_Y2 = 30730.0;

    private static final double STATIONARY_TO_Y1 = 29327.0;
    private static final double STATIONARY_TO_Y2 = 33515.0;

    public DemoAlignStateHorizontalCorrected(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction, double angle) {
        // Each device fills both of its slots with two separate DeviceValue objects holding equal
        // contents, and 3000 comes last.
        super(stateMachine, TAG, position, direction,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2),
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 3000);
    }

    @Override
    public void onEnterState() {
        // Queues a timer of UPDATE_INTERVAL_MS (100); onExitState removes it on the way out.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
