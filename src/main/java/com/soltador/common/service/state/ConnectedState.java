/*
 * Holds the session once both units are connected. On entry it broadcasts CONNECTED, sends
 * calibration data for both units, subscribes to unit events and replays each unit's current state
 * through onStateChange. While subscribed it forwards battery, charging, accelerometer and photo
 * diode updates from either unit to client listeners through the BaseState broadcast helpers. A
 * unit ERROR moves to ReconnectState. A unit DISCONNECTED is counted per unit, and once both units
 * have reported it the state moves to IdleState. A connect request for a different pair
 * disconnects both units and hands off to a connecting state chosen by the type of the new movable
 * unit.
 */
package com.soltador.common.service.state;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * Class handling state. This class will provide the framework for handling commands
 * for connect, disconnect, pause, resume etc. Such commands may be handled or not, and the operations
 * taken in subclasses will depend on the current state.
 */
public class ConnectedState extends BaseState implements BleMeasuringUnit.MeasuringUnitListener {
    /**
     * Passed to BaseState as the state name, so toString and the base log messages use the simple
     * class name.
     */
    private static final String TAG = ConnectedState.class.getSimpleName();

    /**
     * Set by checkDisconnected as each unit reports DISCONNECTED; leaving for IdleState needs both
     * set, and both are cleared by disconnect() and after that transition.
     */
    boolean mMDisconnected;
    boolean mSDisconnected;

    private BleMeasuringUnit mMovable;
    private BleMeasuringUnit mStationary;

    /**
     * True from disconnect() until both units have reported DISCONNECTED; onDisconnectRequest uses
     * it to skip a second disconnect.
     */
    boolean mPendingDisconnect = false;

    /**
     * Both units must be non-null, because onEnterState dereferences them without checks.
     */
    public ConnectedState(ISensorServiceStateMachine stateMachine, BleMeasuringUnit movable, BleMeasuringUnit statiionary) {
        super(stateMachine, TAG);
        this.mMovable = movable;
        this.mStationary = statiionary;
    }

    @Override
    public void onEnterState() {
        sendSensorState(SensorState.CONNECTED);

        // The same pair of calls is repeated by onCalibrationDataRequest, so clients get the data
        // for both units again on request.
        sendCalibrationData(DeviceType.MOVABLE, mMovable);
        sendCalibrationData(DeviceType.STATIONARY, mStationary);

        // Register if necessary
        mMovable.registerListener(this);
        // Registering before reading getState below means a change that happens between the two
        // steps still reaches onStateChange.
        mStationary.registerListener(this);

        // Process the current state of the units
        onStateChange(mMovable, mMovable.getState(), null);
        // A null status replays the present state, so a unit that dropped or failed before entry
        // goes through the same DISCONNECTED or ERROR branches; a unit that is CONNECTED causes
        // nothing.
        onStateChange(mStationary, mStationary.getState(), null);
    }

    @Override
    public void onExitState() {
        // Unregister if necessary
        mMovable.unregisterListener(this);
        mStationary.unregisterListener(this);

        // Clear out reference to classes
        mMovable = null;
        // After exit, onResumeRequest and the serial lookup in onConnectRequest see null here and
        // skip the units.
        mStationary = null;
    }

    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {
        Log.v(TAG, "onConnectRequest()");

        if (movable == null || stationary == null) {
            Log.w(TAG, "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
            return;
        }

        // The request counts as redundant only when both serials match the held units; for
        // example, the same movable with a different stationary leads to a full disconnect and a
        // new connecting state.
        String mSerialNo = mMovable!=null ? mMovable.getSerialNo() : "";
        String sSerialNo = mStationary!=null ? mStationary.getSerialNo() : "";

        if (mSerialNo.equals(movable.getSerialNo()) && sSerialNo.equals(stationary.getSerialNo())) {
            Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state.");

            // However, just to be safe, issue a connect to both
            mStationary.connect(getStateMachine().getContext());
            mMovable.connect(getStateMachine().getContext());
            // Marks the state resumed and re-reads extra data for any unit that is not yet
            // device-ready.
            onResumeRequest();

            return;
        }

        Log.v(TAG, "onConnectRequest()");

        // Perform cleanup
        disconnect();

        // The next state depends on the concrete type of the movable unit: Demo, BleMeasuringUnit
        // (the stationary is then cast too), or anything else, which falls back to IdleState; the
        // switch happens at once, without waiting for DISCONNECTED events.
        BaseState nextState;

        if (movable instanceof Demo) {
            nextState = new DemoConnectingState(getStateMachine(), movable, stationary);
        } else if (movable instanceof BleMeasuringUnit) {
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary);
        } else {
            nextState = new IdleState(getStateMachine());
        }
        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onDisconnectRequest() {
        Log.v(TAG, "onDisconnectRequest()");
        // Only the first request calls disconnect; repeats while the units are still going down
        // are logged and dropped.
        if (!mPendingDisconnect) {
            disconnect();
        } else {
            Log.w(TAG, "Disconnection already in progress.");
        }
    }

    @Override
    public void onPauseRequest() {
        super.onPauseRequest();
        Log.v(TAG, "onPauseRequest()");
    }

    @Override
    public void onResumeRequest() {
        super.onResumeRequest();
        Log.d(TAG, "onResumeRequest()");

        // Attempt to re-read device information
        if (mStationary != null) {
            // Extra data is read again only for a unit that is present and not yet device-ready.
            if (!mStationary.isDeviceReady()) {
                mStationary.readExtraData();
            }
        }
        if (mMovable != null) {
            if (!mMovable.isDeviceReady()) {
                mMovable.readExtraData();
            }
        }

        Log.v(TAG, "onResumeRequest()");
    }

    @Override
    public void onCalibrationDataRequest() {
        Log.v(TAG, "onCalibrationDataRequest()");
        sendCalibrationData(DeviceType.MOVABLE, mMovable);
        sendCalibrationData(DeviceType.STATIONARY, mStationary);
    }

    @Override
    public void onControlLaser(MeasuringUnit receivedMeasUnit, boolean onOff) {
        Log.d("Test", "ConnectedState onControlLaser " + (receivedMeasUnit != null ? receivedMeasUnit.getName() : null) + " onOff " + onOff);
        // Laser control acts only on a BLE unit passed in by the caller, not on the held fields.
        if (receivedMeasUnit != null && receivedMeasUnit instanceof BleMeasuringUnit) {
            ((BleMeasuringUnit) receivedMeasUnit).controlMeasuring(onOff);
        }
    }

    @Override
    public void onDemoEvent(int eventId) {
    }

    // MEASURING UNIT HANDLING =================================================================

    @Override
    public void onTimer() {
    }

    @Override
    public void onStateChange(BleMeasuringUnit unit, BleMeasuringUnit.State newState, BleMeasuringUnit.StatusRequest newStatus) {
        Log.i("Test", "Connected onStateChange() unit: " + unit.getSerialNo() + " newState: " + newState + " newStatus: " + newStatus);

        // Only DISCONNECTED and ERROR act. DISCONNECTED is counted even without a pending
        // disconnect, so both units dropping on their own also ends in IdleState.
        if (BleMeasuringUnit.State.CONNECTED != newState) {
            if (BleMeasuringUnit.State.DISCONNECTED== newState) {
                Log.d("Test", "@disconnected ");
                checkDisconnected(unit);
            } else if (BleMeasuringUnit.State.ERROR == newState ) {
                reconnect();
            }
        }
    }

    @Override
    public void onBatteryUpdate(BleMeasuringUnit unit, int percent) {
        // The unit's device type selects which listeners, or which tag in the broadcast, the value
        // goes to.
        sendBatteryUpdate(unit.getDeviceType(), percent);
    }

    @Override
    public void onChargingUpdate(BleMeasuringUnit unit, boolean isCharging) {
        sendChargingUpdate(unit.getDeviceType(), isCharging);
    }

    @Override
    public void onAccelerometerUpdate(BleMeasuringUnit unit, double x, double y, double z) {
        sendAccelerometerUpdate(unit.getDeviceType(), x, y, z);
    }

    @Override
    public void onPsdUpdate(BleMeasuringUnit unit, double y1, double y2, double amplification) {
        // The detector values are passed on in the order the unit delivers them.
        // y1, y2 and amplification go to the photo diode listeners unchanged.
        sendPhotoDiodeUpdate(unit.getDeviceType(), y1, y2, amplification);
    }



    @Override
    public void storeCache(BleMeasuringUnit unit) {
        Log.v(TAG, "storeCache(" + unit.getLogName() + ")  [This is just a log call, doesn't act on the call here]");
    }

    @Override
    public void onCalibrationUpdate(BleMeasuringUnit unit, CalibrationData cal) {
        // Any calibration change resends the data of both units, not only the one that changed.
        onCalibrationDataRequest();
    }

    // PRIVATE METHODS ===============================================================================

    private void disconnect() {
        Log.v(TAG, "disconnect()");

        // Disconnect from the units
        mStationary.disconnect();
        mMovable.disconnect();

        // We do NOT go to any new state here. Just transient, await disconnection events

        mPendingDisconnect = true;
        // Flags are reset so checkDisconnected waits for fresh DISCONNECTED events from both
        // units.
        mMDisconnected = false;
        mSDisconnected = false;
        try {
            // Blocks the calling thread for 100 ms; an interrupt is only printed, and the method
            // returns normally.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transition to reconnecting state.
     */
    private void reconnect() {
        Log.v(TAG, "reconnect()");

        // ReconnectState receives the currently held units.
        ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable, mStationary);
        getStateMachine().onNextState(nextState);
    }

    private void checkDisconnected(BleMeasuringUnit unit) {
        Log.d("Test", "checkDisconnected()" + mPendingDisconnect);

        Log.d("Test", "checkDisconnected() inside if" + mPendingDisconnect);

        // isMovable picks the flag; any unit that is not movable is counted as the stationary one.
        if (unit.isMovable()) {
            mMDisconnected = true;
        } else {
            mSDisconnected = true;
        }


        // For example, the movable reports first (movable flag true, stationary false, no change),
        // then the stationary reports, so both are true: the flags and the pending mark are
        // cleared, listeners are removed and IdleState follows.
        if (mSDisconnected && mMDisconnected) {

            mPendingDisconnect = false;
            mSDisconnected = false;
            mMDisconnected = false;

            // Unregister if necessary
            mMovable.unregisterListener(this);
            // Listeners are removed here as well as in onExitState.
            mStationary.unregisterListener(this);

            IdleState nextState = new IdleState(getStateMachine());
            getStateMachine().onNextState(nextState);
        }
        Log.d("Test", "checkDisconnected() inside else " + mPendingDisconnect);
    }
}
