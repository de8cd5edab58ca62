package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.utilities.Log;

import java.util.Objects;

/**
 * Base of the demo states. It holds the two simulated units and gives every demo state the way out
 * of demo mode: disconnect goes to idle, a connect with other units starts connecting to them, and
 * a calibration request resends the units once they carry calibration data.
 */
public abstract class DemoBaseState extends BaseState
{
    private final MeasuringUnit mMovable;
    private final MeasuringUnit mStationary;

    public DemoBaseState(ISensorServiceStateMachine stateMachine, String tag, MeasuringUnit movable, MeasuringUnit stationary)
    {
        super(stateMachine, tag);
        mMovable = movable;
        mStationary = stationary;
    }

    public MeasuringUnit getMovable()
    {
        return mMovable;
    }

    public MeasuringUnit getStationary()
    {
        return mStationary;
    }

    @Override
    public void onDisconnectRequest()
    {
        Log.v(getTag(), "onDisconnectRequest()");
        // Leaving demo mode goes straight to idle with no disconnecting step.
        getStateMachine().onNextState(new IdleState(getStateMachine()));
    }

    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary)
    {
        if (movable == null || stationary == null)
        {
            Log.w(getTag(), "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
            return;
        }
        // Same serial numbers as the running demo: nothing to do, the animation keeps running.
        if (Objects.equals(movable.getSerialNo(), mMovable.getSerialNo())
                && Objects.equals(stationary.getSerialNo(), mStationary.getSerialNo()))
        {
            Log.i(getTag(), "onConnectRequest() Got redundant connect request for the demo units.");
            return;
        }

        BaseState nextState;
        // Only the movable unit's class selects a new demo; the stationary unit is passed on as it
        // is.
        if (movable instanceof Demo)
        {
            nextState = new DemoConnectingState(getStateMachine(), movable, stationary);
        }
        else if (movable instanceof BleMeasuringUnit && stationary instanceof BleMeasuringUnit)
        {
            // A real connection requires both units to be BLE units.
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary);
        }
        else
        {
            Log.w(getTag(), "onConnectRequest() Unknown MeasuringUnit subclass");
            // An unknown unit type ends the demo and leaves the service idle.
            nextState = new IdleState(getStateMachine());
        }
        getStateMachine().onNextState(nextState);
    }

    /**
     * Before the connecting state has installed the calibration data there is nothing to send; the
     * connecting state sends it on exit.
     */
    @Override
    public void onCalibrationDataRequest()
    {
        if (mMovable.hasCalibrationData() && mStationary.hasCalibrationData())
        {
            sendCalibrationData(DeviceType.MOVABLE, mMovable);
            sendCalibrationData(DeviceType.STATIONARY, mStationary);
        }
    }
}
