/*
 * Demo calibration step that moves the movable unit toward +HALF_PI and the stationary unit toward
 * -HALF_PI, each with its own pair of fixed target values, from start values the caller supplies.
 * The base class receives start and target values and the 2000 ms duration. Entering arms a 100 ms
 * timer and leaving cancels it.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.math.FloatMath;

public class DemoSixState extends DemoCalibrationState
{
    private static final int STATE_TIME = 2000;
    /**
     * Negative, so the movable target -TO_ANGLE works out to +HALF_PI and the stationary target to
     * -HALF_PI.
     */
    private static final double TO_ANGLE = -FloatMath.HALF_PI;
    private static final int UPDATE_INTERVAL_MS = 100;
    private static final String TAG = DemoSixState.class.getSimpleName();
    private static final double MOVABLE_TO_Y1 = 32520;
    private static final double MOVABLE_TO_Y2 = 30932;
    private static final double STATIONARY_TO_Y1 = 28047;
    private static final double STATIONARY_TO_Y2 = 34902;
    
    public DemoSixState( ISensorServiceStateMachine stateMachine
            , MeasuringUnit movable 
            , MeasuringUnit stationary
            , DeviceValue movableFrom
            , DeviceValue stationaryFrom )
    {
        super(stateMachine, TAG, movable, stationary, movableFrom
                , new DeviceValue(-TO_ANGLE, MOVABLE_TO_Y1, MOVABLE_TO_Y2)
                , stationaryFrom
                , new DeviceValue(TO_ANGLE, STATIONARY_TO_Y1, STATIONARY_TO_Y2)
                , STATE_TIME );
    }
    
    @Override
    public void onEnterState() {        
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    @Override
    public void onExitState() {
        getStateMachine().removeTimer();
    }
}
