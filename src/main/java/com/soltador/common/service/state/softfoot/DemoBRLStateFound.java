package com.soltador.common.service.state.softfoot;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.DemoCalibrationState;
import com.soltador.common.service.state.DeviceValue;
import com.soltador.common.service.state.ISensorServiceStateMachine;

/**
 * Soft foot demo: back right foot loosened, as found.
 */
public class DemoBRLStateFound extends DemoCalibrationState {
    private static final String TAG = DemoBRLStateFound.class.getSimpleName();
    private static final int UPDATE_INTERVAL_MS = 100;
    private static final int STATE_TIME = 2000;
    // Movable values
    // Y1 means 'bottom' sensor value
    // Y2 means 'top' sensor value

    // Both units at twelve o'clock: roll 0 for movable (-pi/2) and stationary (+pi/2).
    private static final double TO_ANGLE = Math.toRadians(90);

    /**
     * These are the same movable targets as DemoBRLStateCorrected: 30980/33020, sum 64000.
     */
    private static final double MOVABLE_TO_Y1 = 30980.0;
    private static final double MOVABLE_TO_Y2 = 33020.0;

    /**
     * Stationary 33180/30420 keeps the common sum of 63600.
     */
    private static final double STATIONARY_TO_Y1 = 33180.0;
    private static final double STATIONARY_TO_Y2 = 30420.0;

    public DemoBRLStateFound(ISensorServiceStateMachine stateMachine, MeasuringUnit movableUnit, MeasuringUnit stationaryUnit,
            DeviceValue movable, DeviceValue stationary) {
        // Movable comes first and stationary second; each pairs the reading passed in with this
        // state's target.
        super(stateMachine, TAG, movableUnit, stationaryUnit,
                movable,
                new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2),
                stationary,
                new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2), STATE_TIME);
    }

    @Override
    public void onEnterState() {
        // Schedules the first onTimer() 100 ms after entry; 2000 ms covers 20 ticks.
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        // Without this, a queued tick would call onTimer() of the following state.
        getStateMachine().removeTimer();
    }
}
