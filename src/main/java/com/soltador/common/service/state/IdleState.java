/*
 * Resting state of the sensor state machine: on entry it reports IDLE and then ignores timers,
 * disconnects, calibration requests, laser control and demo events. A connect request with both
 * units present chooses the next state by unit type. A Demo movable unit leads to
 * DemoConnectingState, two BleMeasuringUnit units lead to ConnectingState, and anything else leads
 * to a fresh IdleState. A request with a null unit is only logged, and the machine stays where it
 * is.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

public class IdleState extends BaseState
{
    private static final String TAG = IdleState.class.getSimpleName();
    
    public IdleState(ISensorServiceStateMachine stateMachine)
    {
        super(stateMachine, TAG);
    }

    @Override
    public void onEnterState()
    {
        sendSensorState( SensorState.IDLE );
    }

    @Override
    public void onExitState()
    {
        
    }

    @Override
    public void onTimer()
    {
        
    }
    
    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary)
    {
        Log.v( TAG, "onConnectRequest()");
        
        if ( movable != null && stationary != null )
        {            
            BaseState newState;
            
            // Only the movable unit's type decides the demo path; the stationary unit is passed on
            // whatever its type.
            if( movable instanceof Demo )
            {
                newState = new DemoConnectingState(getStateMachine(), movable, stationary );
            }
            else if ( movable instanceof BleMeasuringUnit
                    && stationary instanceof BleMeasuringUnit )
            {
                newState = new ConnectingState( getStateMachine()
                        , (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary);
            }
            else
            {
                Log.w( TAG, "onConnectRequest() Unknown MeasuringUnit subclass" );
                // An unknown unit type still causes a transition, to a new IdleState instance
                // rather than staying in this one.
                IdleState state = new IdleState( getStateMachine() );
                newState = state;                
            }
            
            getStateMachine().onNextState( newState );    
        }
        else
        {
            Log.w( TAG, "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
        }
    }

    @Override
    public void onDisconnectRequest()
    {
        
    }

    @Override
    public void onCalibrationDataRequest() {
        
    }

    @Override
    public void onControlLaser(MeasuringUnit sender, boolean on) {
       
    }

    @Override
    public void onDemoEvent(int event) {
        
    }
}
