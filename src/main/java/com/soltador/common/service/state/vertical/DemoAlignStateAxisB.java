package com.soltador.common.service.state.vertical;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * Vertical demo (event 37): the units turn to nine o'clock for the second axis and settle on its
 * readings.
 */
public class DemoAlignStateAxisB extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateAxisB.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    /**
     * Nine o'clock for the second axis, 90 degrees from axis A.
     */
    private static final double TO_ANGLE = Math.toRadians(0);

    /**
     * Where the movable unit's readings end; the movable argument holds where they start.
     */
    private static final double MOVABLE_TO_Y1 = 32345.0;
    private static final double MOVABLE_TO_Y2 = 30990.0;

    /**
     * Where the stationary unit's readings end.
     */
    private static final double STATIONARY_TO_Y1 = 29406.0;
    private static final double STATIONARY_TO_Y2 = 33000.0;

    public DemoAlignStateAxisB(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                DeviceValue movable, DeviceValue stationary) {
        // With TO_ANGLE at 0 the negation has no effect, and both units end at 0 rad.
        super(stateMachine, TAG, position, direction,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), 5000);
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
