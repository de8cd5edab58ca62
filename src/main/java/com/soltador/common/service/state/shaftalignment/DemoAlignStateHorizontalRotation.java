/*
 * Passes the caller's movable and stationary DeviceValues to the base calibration state together
 * with constant targets at ±π radians. It schedules the state machine's timer while the state is
 * active.
 */
package com.soltador.common.service.state.shaftalignment;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

public class DemoAlignStateHorizontalRotation extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateHorizontalRotation.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    /**
     * Math.toRadians(180) is about 3.14159. The movable target gets −π and the stationary target
     * gets +π, the reverse of DemoAlignStateHorizontal.
     */
    private static final double TO_ANGLE = Math.toRadians(0+180);

    /**
     * These constant pairs equal those in DemoThreeState and DemoAlignStateHorizontalRotationNine.
     */
    private static final double MOVABLE_TO_Y1 = 32329.0;
    private static final double MOVABLE_TO_Y2 = 31900.0;

    private static final double STATIONARY_TO_Y1 = 28547.0;
    private static final double STATIONARY_TO_Y2 = 33002.0;

    public DemoAlignStateHorizontalRotation(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                            DeviceValue movable, DeviceValue stationary) {
        // Movable (caller value, then constant), then stationary in the same pattern, then 3000.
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
