/*
 * Waits out a fixed 2000 ms pause for a pair of BLE units, then retries by moving to
 * ConnectingState with the same units. On entry it reports IDLE, arms the timer and disconnects
 * each unit not in the CONNECTED state; on exit it cancels the timer and drops its unit
 * references. A connect request for the same serial numbers is ignored. One for different units
 * disconnects both held units and starts a new connection chosen by unit type. Laser requests are
 * forwarded to the held unit with the sender's role.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

public class ReconnectState extends BaseState
{
    private static final String TAG = ReconnectState.class.getSimpleName();
    private static final int RECONNECT_TIME_MS = 2000;
    
    private BleMeasuringUnit mMovable;
    private BleMeasuringUnit mStationary;
    
    public ReconnectState( ISensorServiceStateMachine stateMachine
            , BleMeasuringUnit movable, BleMeasuringUnit stationary )
    {
        super(stateMachine, TAG);
        mMovable = movable;
        mStationary = stationary;
    }

    @Override
    public void onEnterState()
    {
        sendSensorState(SensorState.IDLE);
        getStateMachine().queueTimer(RECONNECT_TIME_MS);
        
        // A unit that is still CONNECTED is left alone; only the others are told to disconnect
        // before the retry.
        if ( !isConnected(mMovable.getState() ) ) mMovable.disconnect();
        if ( !isConnected(mStationary.getState() ) ) mStationary.disconnect();        
    }

    @Override
    public void onExitState()
    {
        getStateMachine().removeTimer();
        mMovable = null;
        mStationary = null;
    }

    @Override
    public void onTimer()
    {
        Log.v( TAG, "onTimer()" );
        // Runs once, after 2000 ms; the units stored at construction go unchanged into the next
        // connection attempt.
        ConnectingState state = new ConnectingState( getStateMachine(), mMovable, mStationary );
        getStateMachine().onNextState( state );
    }    
    
    /**
     * Pause and resume only delegate to BaseState.
     */
    @Override
    public void onPauseRequest()
    {
        super.onPauseRequest();
    }

    @Override
    public void onResumeRequest()
    {
        super.onResumeRequest();
    }

    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary)
    {
        // Serial numbers are the identity check: when both match the held pair, the request counts
        // as a repeat and nothing changes.
        String movableSerialNo = mMovable != null ? mMovable.getSerialNo() : "";
        String stationarySerialNo = mStationary != null ? mStationary.getSerialNo() : "";
        
        if ( movableSerialNo.equals( movable.getSerialNo() ) 
                && stationarySerialNo.equals( stationary.getSerialNo() ) )
        {
            Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state." );
        }
        else
        {
            Log.v(TAG, "onConnectRequest()" );
            // Both held units are disconnected, stationary first, before the new state is chosen.
            disconnect();
            
            BaseState newState;
            
            if( movable instanceof Demo )
            {
                newState = new DemoConnectingState(getStateMachine(), movable, stationary );
            }
            else if ( movable instanceof BleMeasuringUnit )
            {
                newState = new ConnectingState( getStateMachine(),
                        (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary );
            }            
            else
            {
                Log.w( TAG, "Unknown MeasuringUnit subclass" );
                IdleState state = new IdleState( getStateMachine() );
                newState = state;                
            }
            
            getStateMachine().onNextState( newState );    
        }
    }
    
    @Override
    public void onControlLaser( MeasuringUnit sender, boolean on)
    {
        // The sender only selects the role; the command goes to the held unit of that role, not to
        // the sender object itself.
        if ( sender != null && sender instanceof BleMeasuringUnit )
        {
            if ( sender.isMovable() )
            {
                mMovable.controlMeasuring(on);
            }
            else
            {
                mStationary.controlMeasuring(on);
            }            
        }        
    }
    
    @Override
    public void onDemoEvent(int event) {
        
    }
    
    private void disconnect()
    {
        mStationary.disconnect();
        mMovable.disconnect();
    }
    
    /**
     * Any state other than CONNECTED counts as not connected.
     */
    private boolean isConnected(BleMeasuringUnit.State state )
    {
        return (state == BleMeasuringUnit.State.CONNECTED);
    }
    
    @Override
    public void onDisconnectRequest()
    {
        
    }    
}
