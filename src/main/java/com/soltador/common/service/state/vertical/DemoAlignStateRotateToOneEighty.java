package com.soltador.common.service.state.vertical;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * Vertical demo (event 39): both units turn half a turn to six o'clock (movable +pi/2, stationary
 * -pi/2), as DemoSixState.
 */
public class DemoAlignStateRotateToOneEighty extends DemoCalibrationState {
    private static final String TAG = DemoAlignStateRotateToOneEighty.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;

    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    /**
     * Negative, so the movable unit ends at +pi/2 and the stationary unit at -pi/2 (six o'clock).
     */
    private static final double TO_ANGLE = Math.toRadians(-90);

    /**
     * Where the movable unit's readings end; the movable argument holds where they start.
     */
    private static final double MOVABLE_TO_Y1 = 32520.0;
    private static final double MOVABLE_TO_Y2 = 30932.0;

    /**
     * Where the stationary unit's readings end.
     */
    private static final double STATIONARY_TO_Y1 = 28047.0;
    private static final double STATIONARY_TO_Y2 = 34902.0;

    public DemoAlignStateRotateToOneEighty(ISensorServiceStateMachine stateMachine, MeasuringUnit position, MeasuringUnit direction,
                                DeviceValue movable, DeviceValue stationary) {
        // The movable target takes -TO_ANGLE = +pi/2 and the stationary target TO_ANGLE = -pi/2,
        // which keeps the two units mirrored.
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
