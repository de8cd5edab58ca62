package com.soltador.common.service.state.vertical;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * Vertical demo (event 38): both units turn to nine o'clock (movable and stationary at 0).
 */
public class DemoAlignStateRotateToNinety extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateRotateToNinety.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    /**
     * Zero degrees: nine o'clock for both units.
     */
    private static final double TO_ANGLE = Math.toRadians(0);

    /**
     * Where the movable unit's readings end; the movable argument holds where they start.
     */
    private static final double MOVABLE_TO_Y1 = 32329.0;
    private static final double MOVABLE_TO_Y2 = 31900.0;

    /**
     * Where the stationary unit's readings end.
     */
    private static final double STATIONARY_TO_Y1 = 28547.0;
    private static final double STATIONARY_TO_Y2 = 33002.0;

    public DemoAlignStateRotateToNinety(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                DeviceValue movable, DeviceValue stationary) {
        // Both targets are 0 rad because -0 equals 0. This state passes 3000 to the base where the
        // neighbouring demo states pass 5000.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 3000);
    }

    @Override
    public void onEnterState() {
        // Starts the 100 ms update timer while this state is active.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Removes the timer queued on entry so that it does not outlive this state.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
