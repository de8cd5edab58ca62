/*
 * Simulates the connection phase for demo measuring units. On entry it reports CONNECTING and arms
 * a 500 ms timer. When the timer fires, it picks the next demo state from the last demo event
 * number and hands it to the state machine. Leaving the state cancels the timer, installs fixed
 * calibration tables on both units, and broadcasts CONNECTED, the calibration data, not-charging
 * and a battery level of 50 for each unit. The demo event number is the only mutable state, and
 * event 0 goes straight to IdleState without waiting for the timer.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontal;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalNine;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalRotation;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVertical;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalRotation;
import com.soltador.common.service.state.shaftalignment.DemoNineState;
import com.soltador.common.service.state.shaftalignment.DemoNineStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoThreeState;
import com.soltador.common.service.state.shaftalignment.DemoThreeStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoTwelveState;
import com.soltador.common.service.state.shaftalignment.DemoTwelveStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateFound;
import com.soltador.common.service.state.softfoot.DemoBLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLTStateFound;
import com.soltador.common.service.state.softfoot.DemoBRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRLStateFound;
import com.soltador.common.service.state.softfoot.DemoBRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRTStateFound;
import com.soltador.common.service.state.softfoot.DemoFLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLLStateFound;
import com.soltador.common.service.state.softfoot.DemoFLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLTStateFound;
import com.soltador.common.service.state.softfoot.DemoFRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRLStateFound;
import com.soltador.common.service.state.softfoot.DemoFRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRTStateFound;

/**
 * Keeps its own references to both units so that onTimer can pass them to whichever demo state
 * follows, and onExitState can fill in their calibration.
 */
public class DemoConnectingState extends DemoBaseState
{
    private static final String TAG = DemoConnectingState.class.getSimpleName();
    /**
     * Calibration payload stored on the movable unit in onExitState and then sent out with it;
     * this class passes it along unchanged and never reads its contents.
     */
    private static final byte[] CALIBRATION_DATA_MOVABLE = { 0x01, 0x00, 0x00, 0x00, (byte) 0xC1, (byte) 0xF2, (byte) 0xA5, 0x19, (byte) 0xC6, (byte) 0xF3, (byte) 0xA5, 0x19, (byte) 0x86, 0x01, 0x43, (byte) 0xBB,
            (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, 0x00, 0x00,
            0x40, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, 0x56, (byte) 0xAC, 0x55, (byte) 0xBB, (byte) 0x86, 0x01, 0x43,
            (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB,
            (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, 0x64, 0x67, (byte) 0xA4, 0x1A, (byte) 0xEB, (byte) 0xFF, (byte) 0xFF, 0x40, (byte) 0xF6, (byte) 0xFF, 0x0F, 0x41, (byte) 0xEB, (byte) 0xFF, 0x1F, 0x41, 0x00, 0x00, 0x30, 0x41,
            0x00, 0x00, 0x40, 0x41, 0x00, 0x00, 0x50, 0x41, 0x00, 0x00, 0x60, 0x41, (byte) 0xF6, (byte) 0xFF, 0x6F, 0x41, (byte) 0xF6, (byte) 0xFF, 0x7F, 0x41, 0x60, 0x5A, 0x1F, 0x47, (byte) 0x80, (byte) 0x80, 0x16, 0x47,
            (byte) 0xE0, (byte) 0xA7, 0x0C, 0x47, 0x60, (byte) 0xFD, 0x02, 0x47, 0x40, (byte) 0x98, (byte) 0xF3, 0x46, (byte) 0x80, 0x7D, (byte) 0xDF, 0x46, (byte) 0xC0, 0x1A, (byte) 0xCB, 0x46, (byte) 0xC0, 0x03,
            (byte) 0xB7, 0x46, (byte) 0x80, 0x1C, (byte) 0xA5, 0x46, (byte) 0xC0, (byte) 0xE3, (byte) 0xA7, 0x46, (byte) 0x80, 0x75, (byte) 0xBB, 0x46, 0x00, (byte) 0xB2, (byte) 0xCD, 0x46, (byte) 0x80, (byte) 0xA4,
            (byte) 0xE0, 0x46, 0x40, (byte) 0xBC, (byte) 0xF3, 0x46, (byte) 0x80, (byte) 0xA1, 0x02, 0x47, 0x00, 0x3C, 0x0B, 0x47, (byte) 0xC0, 0x7A, 0x13, 0x47, (byte) 0x80, (byte) 0xD6, 0x1D, 0x47, 0x00, 0x00,
            0x00, 0x00 };
    /**
     * Counterpart table for the stationary unit, applied and sent in the same exit step as the
     * movable one.
     */
    private static final byte[] CALIBRATION_DATA_STATIONARY = { 0x01, 0x00, 0x00, 0x00, (byte) 0xC1, (byte) 0xF2, (byte) 0xA5, 0x19, (byte) 0xC6, (byte) 0xF3, (byte) 0xA5, 0x19, (byte) 0x86, 0x01, 0x43, (byte) 0xBB,
            (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, 0x00, 0x00,
            0x40, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, 0x56, (byte) 0xAC, 0x55, (byte) 0xBB, (byte) 0x86, 0x01, 0x43,
            (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xBF, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB, (byte) 0x86, 0x01, 0x43, (byte) 0xBB,
            (byte) 0xFF, (byte) 0xFF, 0x7F, 0x3F, 0x64, 0x67, (byte) 0xA4, 0x1A, (byte) 0xEB, (byte) 0xFF, (byte) 0xFF, 0x40, (byte) 0xF6, (byte) 0xFF, 0x0F, 0x41, (byte) 0xEB, (byte) 0xFF, 0x1F, 0x41, 0x00, 0x00, 0x30, 0x41,
            0x00, 0x00, 0x40, 0x41, 0x00, 0x00, 0x50, 0x41, 0x00, 0x00, 0x60, 0x41, (byte) 0xF6, (byte) 0xFF, 0x6F, 0x41, (byte) 0xF6, (byte) 0xFF, 0x7F, 0x41, 0x60, 0x5A, 0x1F, 0x47, (byte) 0x80, (byte) 0x80, 0x16, 0x47,
            (byte) 0xE0, (byte) 0xA7, 0x0C, 0x47, 0x60, (byte) 0xFD, 0x02, 0x47, 0x40, (byte) 0x98, (byte) 0xF3, 0x46, (byte) 0x80, 0x7D, (byte) 0xDF, 0x46, (byte) 0xC0, 0x1A, (byte) 0xCB, 0x46, (byte) 0xC0, 0x03,
            (byte) 0xB7, 0x46, (byte) 0x80, 0x1C, (byte) 0xA5, 0x46, (byte) 0xC0, (byte) 0xE3, (byte) 0xA7, 0x46, (byte) 0x80, 0x75, (byte) 0xBB, 0x46, 0x00, (byte) 0xB2, (byte) 0xCD, 0x46, (byte) 0x80, (byte) 0xA4,
            (byte) 0xE0, 0x46, 0x40, (byte) 0xBC, (byte) 0xF3, 0x46, (byte) 0x80, (byte) 0xA1, 0x02, 0x47, 0x00, 0x3C, 0x0B, 0x47, (byte) 0xC0, 0x7A, 0x13, 0x47, (byte) 0x80, (byte) 0xD6, 0x1D, 0x47, 0x00, 0x00,
            0x00, 0x00 };
    
    /**
     * Demo event number that onTimer switches on. It starts at 3, so with no demo event the
     * connection leads into DemoTwelveState. onDemoEvent overwrites it, and it is read only when
     * the timer fires, so the last event before the timer wins.
     */
    private int nextEvent = 3;
    /**
     * These are the same unit objects given to the base constructor; they are kept here for the
     * calibration step on exit and for handing to the next demo state.
     */
    private MeasuringUnit mMovable;
    private MeasuringUnit mStationary;
    
    public DemoConnectingState(ISensorServiceStateMachine stateMachine
            , MeasuringUnit movable, MeasuringUnit stationary)
    {
        super(stateMachine, TAG, movable, stationary);
        mMovable = movable;
        mStationary = stationary;
    }

    @Override
    public void onEnterState()
    {
        // CONNECTING is published before the timer is armed, so listeners see the connecting phase
        // for the whole 500 ms it lasts.
        sendSensorState( SensorState.CONNECTING );
        // The connection phase is this one 500 ms delay; when it expires, onTimer chooses the
        // follow-on state.
        getStateMachine().queueTimer( 500L );
    }

    @Override
    public void onExitState()
    {
        // The pending timer is cancelled first, so leaving early (for example through event 0)
        // cannot make onTimer fire afterwards.
        getStateMachine().removeTimer();
        // Calibration must be on the units before the sendCalibrationData calls below read them
        // from the units.
        mMovable.setCalibrationData( CALIBRATION_DATA_MOVABLE );
        mStationary.setCalibrationData( CALIBRATION_DATA_STATIONARY );
        // CONNECTED is broadcast on every exit, including the event-0 path that goes straight to
        // IdleState.
        sendSensorState( SensorState.CONNECTED );
        sendCalibrationData( DeviceType.MOVABLE, mMovable );
        sendCalibrationData( DeviceType.STATIONARY, mStationary );
        // Each unit is reported as not charging with a battery level of 50; these are fixed
        // values, not read from the units.
        sendChargingUpdate( DeviceType.MOVABLE, false );
        sendBatteryUpdate( DeviceType.MOVABLE, 50 );
        sendChargingUpdate( DeviceType.STATIONARY, false );
        sendBatteryUpdate( DeviceType.STATIONARY, 50 );
    }

    @Override
    public void onTimer()
    {
        // Every branch of the switch, the default included, assigns this, so it is always set when
        // handed to the state machine.
        BaseState newState;
        
        // The last demo event decides which demo state follows the connection
        switch (nextEvent) {
        // Same outcome as the default branch: event 0 ends the demo in IdleState.
        case 0:
            newState = new IdleState(getStateMachine());
            break;
        case 2:
            // Each alignment case passes a start value for the movable and then the stationary
            // unit; cases 2 and 5 start both at zero.
            newState = new DemoNineState(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(0.0, 0.0, 0.0), new DeviceValue(0.0, 0.0, 0.0));
            break;
        case 3:
            // Cases 3, 6, 8 and 13, like every soft-foot case, start the units at -PI/2 and +PI/2
            // in the first component, mirror images of each other.
            newState = new DemoTwelveState(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 4:
            // Cases 4, 7, 11 and 14 start the units at -PI and +PI; case 15 swaps those signs.
            newState = new DemoThreeState(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI, 0.0, 0.0), new DeviceValue(Math.PI, 0.0, 0.0));
            break;
        case 5:
            newState = new DemoNineStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(0.0, 0.0, 0.0), new DeviceValue(0.0, 0.0, 0.0));
            break;
        case 6:
            newState = new DemoTwelveStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 7:
            newState = new DemoThreeStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI, 0.0, 0.0), new DeviceValue(Math.PI, 0.0, 0.0));
            break;
        case 8:
            newState = new DemoAlignStateVertical(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 9:
            // The two corrected align states, cases 9 and 12, take a single angle of PI instead of
            // a pair of start values.
            newState = new DemoAlignStateVerticalCorrected(getStateMachine(), mMovable, mStationary
                    , Math.PI);
            break;
        case 11:
            newState = new DemoAlignStateHorizontal(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI, 0.0, 0.0), new DeviceValue(Math.PI, 0.0, 0.0));
            break;
        case 12:
            newState = new DemoAlignStateHorizontalCorrected(getStateMachine(), mMovable, mStationary
                    , Math.PI);
            break;
        case 13:
            newState = new DemoAlignStateVerticalRotation(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 14:
            newState = new DemoAlignStateHorizontalRotation(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI, 0.0, 0.0), new DeviceValue(Math.PI, 0.0, 0.0));
            break;
        case 15:
            newState = new DemoAlignStateHorizontalNine(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(Math.PI, 0.0, 0.0), new DeviceValue(-Math.PI, 0.0, 0.0));
            break;
            
        // Events 20 to 27 start the soft-foot found scenarios, and 28 to 35 their corrected
        // counterparts in the same order of feet, so corrected = found + 8.
        case 20:
            newState = new DemoFLLStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 21:
            newState = new DemoFLTStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 22:
            newState = new DemoBRLStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 23:
            newState = new DemoBRTStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 24:
            newState = new DemoFRLStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 25:
            newState = new DemoFRTStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 26:
            newState = new DemoBLLStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 27:
            newState = new DemoBLTStateFound(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 28:
            newState = new DemoFLLStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 29:
            newState = new DemoFLTStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 30:
            newState = new DemoBRLStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 31:
            newState = new DemoBRTStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 32:
            newState = new DemoFRLStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 33:
            newState = new DemoFRTStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 34:
            newState = new DemoBLLStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        case 35:
            newState = new DemoBLTStateCorrected(getStateMachine(), mMovable, mStationary
                    , new DeviceValue(-Math.PI / 2, 0.0, 0.0), new DeviceValue(Math.PI / 2, 0.0, 0.0));
            break;
        // Numbers with no case, such as 1, 10 or 16 to 19, fall back to IdleState just like event
        // 0.
        default:
            newState = new IdleState(getStateMachine());
            break;
        }
        
        ISensorServiceStateMachine sm = getStateMachine();
        if ( sm != null )
            sm.onNextState( newState );
    }

    /**
     * Laser requests are ignored while the demo is connecting.
     */
    @Override
    public void onControlLaser(MeasuringUnit sender, boolean on) {
    }

    @Override
    public void onDemoEvent(int event)
    {
        // Event 0 leaves the connecting state at once rather than waiting for the timer; the exit
        // step still installs calibration and sends CONNECTED.
        if ( event == 0 )
        {
            IdleState state = new IdleState(getStateMachine());
            getStateMachine().onNextState( state );
        }
         
        // Stored for every event, 0 included; if the timer still fires, 0 maps to IdleState too.
        nextEvent = event;
    }
}
