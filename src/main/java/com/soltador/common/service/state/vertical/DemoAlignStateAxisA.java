package com.soltador.common.service.state.vertical;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * Vertical demo (event 36): the first axis reading at six o'clock; the readings drift from the
 * fixed start values the event gives to those of axis A.
 */
public class DemoAlignStateAxisA extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateAxisA.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    /**
     * Stays at six o'clock: movable +pi/2, stationary -pi/2.
     */
    private static final double TO_ANGLE = Math.toRadians(-90);

    /**
     * Where the movable unit's readings end; the movable argument passed in holds where they
     * start.
     */
    private static final double MOVABLE_TO_Y1 = 32110.0;
    private static final double MOVABLE_TO_Y2 = 30880.0;

    /**
     * Where the stationary unit's readings end.
     */
    private static final double STATIONARY_TO_Y1 = 28330.0;
    private static final double STATIONARY_TO_Y2 = 34320.0;

    public DemoAlignStateAxisA(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                DeviceValue movable, DeviceValue stationary) {
        // The movable target takes the negated angle, so the two units always end mirrored:
        // -(-90°) puts the movable unit at +pi/2 and the stationary unit at -pi/2.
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
