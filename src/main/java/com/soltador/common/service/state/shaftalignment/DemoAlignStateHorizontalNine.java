/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state along with
 * constant targets at a zero angle. It schedules the state machine's timer while active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontalNine extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalNine.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    private static final double TO_ANGLE = Math.toRadians(0-0);

    /**
     * These two constant pairs equal those in DemoAlignStateHorizontal; only the target angle
     * differs, 0.0 here against ±π there.
     */
    private static final double MOVABLE_TO_Y1 = 32590.0;
    private static final double MOVABLE_TO_Y2 = 30670.0;

    private static final double STATIONARY_TO_Y1 = 29397.0;
    private static final double STATIONARY_TO_Y2 = 33515.0;

    public DemoAlignStateHorizontalNine(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                        DeviceValue movable, DeviceValue stationary) {
        // Both constant targets use a literal 0.0 angle. The caller's values fill the other two
        // slots, and 3000 is the final argument.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(0.0, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(0.0, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 3000);
    }

    @Override
    public void onEnterState() {
        // Queues a timer of UPDATE_INTERVAL_MS (100); onExitState removes it when the state is
        // left.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
