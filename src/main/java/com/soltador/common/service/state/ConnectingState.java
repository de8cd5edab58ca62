/*
 * Drives two BLE units toward a connection. On entry it broadcasts CONNECTING, subscribes to both
 * units, records whether each one is already connected, asks both to connect, starts a watchdog
 * and queues a 25 second timer with the state machine. Each unit state change refreshes that
 * unit's connected flag and watchdog timestamp. Once both flags are true it moves to
 * ConnectedState, while a unit ERROR moves to ReconnectState. onTimer, fired by the state-machine
 * timeout or by the watchdog when a unit has been silent too long, also moves to ReconnectState.
 * onExitState cancels the watchdog and the timer and unsubscribes from both units.
 */
package com.soltador.common.service.state;

import android.os.Handler;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * Class handling state. This class will provide the framework for handling commands
 * for connect, disconnect, pause, resume etc. Such commands may be handled or not, and the operations
 * taken in subclasses will depend on the current state.
 *
 */
public class ConnectingState extends BaseState implements BleMeasuringUnit.MeasuringUnitListener {

    private static final String TAG = ConnectingState.class.getSimpleName();
    /**
     * Overall deadline in ms handed to queueTimer; when it fires, onTimer moves to ReconnectState.
     */
    private static final int TIMEOUT_MS = 25000;

    /**
     * Recorded on entry so onExitState can log the time spent; entering and leaving 3200 ms later
     * logs 3200.
     */
    private long mEnterStateTime;
    /**
     * Internal progress marker, separate from the SensorState broadcast to clients; it is changed
     * only through setState and read only in log messages.
     */
    private State mState = State.UNINITIALIZED;
    private ParcelCacheHelper<MeasuringUnit> mCacheHelper = new ParcelCacheHelper<>();

    private BleMeasuringUnit mMovable;
    private BleMeasuringUnit mStationary;

    /**
     * Created and started in onEnterState and cancelled in onExitState and onTimer.
     */
    private ConnectingState.ReconnectRunnable mReconnectRunnable;

    /**
     * Whether each unit last reported CONNECTED; the check for both being true runs only inside
     * onStateChange, so even units that are already connected wait for the next event.
     */
    private boolean mStationaryIsConnected;
    private boolean mMovableIsConnected;


    public ConnectingState(ISensorServiceStateMachine stateMachine, BleMeasuringUnit movable, BleMeasuringUnit stationary) {
        super(stateMachine, TAG);
        this.mMovable = movable;
        this.mStationary = stationary;
    }

    @Override
    public void onEnterState() {
        Log.d(TAG, "onEnterState");

        // Entry time for the duration logged on exit.
        mEnterStateTime = System.currentTimeMillis();

        // Notify clients that we are entering connecting state
        sendSensorState(SensorState.CONNECTING);

        // Set our own state
        setState(State.CONNECTING);

        // Listen on events from the measuring units
        mStationary.registerListener(this);
        // Subscribed before the connect calls below, so state events caused by connecting reach
        // onStateChange.
        mMovable.registerListener(this);

        // This will be reset once a new connection is established
        mMovableIsConnected = isConnected(mMovable.getState());
        // A unit that is already connected counts at once, so only the other one still needs to
        // report CONNECTED.
        mStationaryIsConnected = isConnected(mStationary.getState());

        // Connect to the units
        mStationary.connect(getStateMachine().getContext());
        mMovable.connect(getStateMachine().getContext());

        // Reconnect watchdog
        mReconnectRunnable = new ConnectingState.ReconnectRunnable();
        // Starting sets both watchdog timestamps to now and schedules the first check one second
        // later.
        mReconnectRunnable.start();

        // Set a timeout
        getStateMachine().queueTimer(TIMEOUT_MS);

        // Null serials are logged as empty text.
        Log.i(TAG, "Connecting to " + getStringSafely(mStationary.getSerialNo()) + " and " + getStringSafely(mMovable.getSerialNo()));
    }

    @Override
    public void onExitState() {
        // Terminate reconnect runnable
        if (mReconnectRunnable != null) {
            // The watchdog may never have been created if entry failed before it.
            mReconnectRunnable.cancel();
        }

        // Cancel timeout routine
        getStateMachine().removeTimer();

        // Make sure that we do not listen on the old devices any more.
        mMovable.unregisterListener(this);
        // Unsubscribing stops late unit events from calling into this state after the next state
        // has taken over.
        mStationary.unregisterListener(this);

        // Elapsed wall-clock time since onEnterState.
        long timeInConnectingState = System.currentTimeMillis() - mEnterStateTime;

        Log.i(TAG, "Leaving connecting state after " + timeInConnectingState + " ms in state: " + mState.toString());
    }

    @Override
    public void onTimer() {
        Log.w(TAG, "onTimer() The state timed out, trying to reconnect");

        // Cancelling first stops the watchdog, which itself calls this method, from firing again
        // after the transition.
        if (mReconnectRunnable != null) {
            mReconnectRunnable.cancel();
        }

        // Go to the reconnecting state
        setState(State.RECONNECTING);
        ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable, mStationary);
        // ReconnectState receives the same units this state was connecting.
        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onDisconnectRequest() {
        Log.v(TAG, "onDisconnectRequest()");

        // disconnect
        disconnect();

        // Set our own state as idle
        setState(State.IDLE);

        // Go to idle state
        IdleState idleState = new IdleState(getStateMachine());
        // Both units are unsubscribed and told to disconnect before IdleState; unlike
        // ConnectedState, it does not wait for DISCONNECTED events.
        getStateMachine().onNextState(idleState);
    }

    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {

        if (movable == null || stationary == null) {
            Log.w(TAG, "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
            return;
        }

        // Same redundancy test as in ConnectedState: both serials must match the held units, in
        // which case connect is only reissued and the state stays.
        String mSerialNo = mMovable!=null ? mMovable.getSerialNo() : "";
        String sSerialNo = mStationary!=null ? mStationary.getSerialNo() : "";

        if (mSerialNo.equals(movable.getSerialNo()) && sSerialNo.equals(stationary.getSerialNo())) {
            Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state.");

            // However, just to be safe, issue a connect to both
            mStationary.connect(getStateMachine().getContext());
            mMovable.connect(getStateMachine().getContext());

            return;
        }

        Log.v(TAG, "onConnectRequest()");

        // Perform cleanup
        disconnect();

        BaseState nextState;

        // The next state is chosen by the concrete type of the movable unit; an unknown type falls
        // back to IdleState after both current units are disconnected.
        if (movable instanceof Demo) {
            setState(State.CONNECTING);
            nextState = new DemoConnectingState(getStateMachine(), movable, stationary);
        } else if (movable instanceof BleMeasuringUnit) {
            setState(State.CONNECTING);
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) movable, (BleMeasuringUnit) stationary);
        } else {
            Log.w(TAG, "Unknown MeasuringUnit subclass");
            setState(State.IDLE);
            nextState = new IdleState(getStateMachine());
        }
        getStateMachine().onNextState(nextState);
    }

    @Override
    public void onPauseRequest() {
        // Pause and resume only toggle the base flag while connecting.
        super.onPauseRequest();
    }

    @Override
    public void onResumeRequest() {
        super.onResumeRequest();
    }

    @Override
    public void onControlLaser(MeasuringUnit receivedMeasUnit, boolean onOff) {
        // The passed unit only selects, by isMovable, which held unit receives controlMeasuring;
        // the call goes to the held unit, not to the object passed in.
        if (receivedMeasUnit != null && receivedMeasUnit instanceof BleMeasuringUnit) {
            if (receivedMeasUnit.isMovable()) {
                mMovable.controlMeasuring(onOff);
            } else {
                mStationary.controlMeasuring(onOff);

            }
        }
    }

    @Override
    public void onDemoEvent(int eventId) {
        // NOOP
    }

    // MEASURING UNIT HANDLING =================================================================

    @Override
    public void onStateChange(BleMeasuringUnit unit, BleMeasuringUnit.State newState, BleMeasuringUnit.StatusRequest newStatus) {
        // Units are matched by serial, the stationary first; an event from any other serial
        // changes no flag but still goes through both checks below.
        Log.i("Test", " Connecting onStateChange() unit: " + unit.getSerialNo() + " newState: " + newState + " newStatus: " + newStatus);

        if (unit.getSerialNo().equals(mStationary.getSerialNo())) {
            if (mReconnectRunnable != null) {
                mReconnectRunnable.stationaryEvent();
            }
            mStationaryIsConnected = isConnected(newState);
        } else  if (unit.getSerialNo().equals(mMovable.getSerialNo())) {
            if (mReconnectRunnable != null) {
                mReconnectRunnable.movableEvent();
            }
            mMovableIsConnected = isConnected(newState);
        }

        // For example, the movable was already connected at entry and the stationary now reports
        // CONNECTED, so both are true and ConnectedState follows.
        if (mStationaryIsConnected && mMovableIsConnected) {
            // Both units connected, transition to connected state
            setState(State.CONNECTED);
            ConnectedState nextState = new ConnectedState(getStateMachine(), mMovable, mStationary);
            getStateMachine().onNextState(nextState);
        }

        // An ERROR also clears that unit's flag above, so the same event cannot trigger
        // ConnectedState as well.
        if (BleMeasuringUnit.State.ERROR == newState ) {
            // The unit reported an error. We need to handle this by reconnecting
            Log.w(TAG, "Unit " + getStringSafely(unit.getSerialNo()) + " had an error, trying to reconnect");

            // Go to the reconnecting state.
            setState(State.RECONNECTING);
            ReconnectState nextState = new ReconnectState(getStateMachine(), mMovable, mStationary);
            getStateMachine().onNextState(nextState);
        }
    }

    /**
     * Data updates are dropped until ConnectedState takes over.
     */
    @Override
    public void onAccelerometerUpdate(BleMeasuringUnit unit, double x, double y, double z) {
    }

    @Override
    public void onBatteryUpdate(BleMeasuringUnit unit, int level) {
    }

    @Override
    public void onChargingUpdate(BleMeasuringUnit unit, boolean charging) {
    }

    @Override
    public void onPsdUpdate(BleMeasuringUnit unit, double y1, double y2, double amplification) {
    }

    @Override
    public void storeCache(BleMeasuringUnit unit) {
        Log.d(TAG, "storeCache(" + unit.getLogName() + ")  [Here we actually update the device cache]");
    }

    @Override
    public void onCalibrationUpdate(BleMeasuringUnit unit, CalibrationData data) {
    }

    // PRIVATE METHODS ===============================================================================

    protected void setState(State newState) {
        // Only real changes are logged and stored; setting CONNECTING twice logs once.
        if (mState != newState) {
            Log.i(TAG, mState + " -> " + newState);
            mState = newState;
        }
    }

    /**
     * Unsubscribing before disconnecting keeps the resulting DISCONNECTED events out of
     * onStateChange.
     */
    private void disconnect() {
        // Make sure that we do not listen on the old devices any more.
        mMovable.unregisterListener(this);
        mStationary.unregisterListener(this);
        mStationary.disconnect();
        mMovable.disconnect();

        setState(State.DISCONNECTED);
    }

    private boolean isConnected(BleMeasuringUnit.State state) {
        // Only CONNECTED counts; every other state, ERROR included, clears the unit's flag.
        return state == BleMeasuringUnit.State.CONNECTED;
    }

    private String getStringSafely(String str) {
        return str == null ? "" : str;
    }

    // INTERNAL CLASSES ==============================================================================

    // Internal class for handling the reconnection
    private class ReconnectRunnable implements Runnable {
        /**
         * A unit silent for longer than this many ms triggers onTimer; the check repeats every
         * CHECK_RECONNECT_TIME ms.
         */
        private static final long RECONNECT_TIME = 8000L;
        private static final long CHECK_RECONNECT_TIME = 1000L;
        private long mStationaryLastEvent;
        private long mMovableLastEvent;
        private boolean mIsCancelled;
        /**
         * Created in start with the no-argument Handler constructor, so it posts to the Looper of
         * the thread that calls start.
         */
        private Handler mHandler;

        @Override
        public void run() {
            // A run already queued before cancel does nothing.
            if (!mIsCancelled) {
                checkAndFireReconnect();
            }
        }

        private void reRun() {
            // Re-kick the handler
            if (mHandler != null) {
                mHandler.postDelayed(this, CHECK_RECONNECT_TIME);
            }
        }

        private void checkAndFireReconnect() {

            long currentTime = System.currentTimeMillis();
            boolean timedOut = false;

            // With both last events at t=0, a check at t=8000 passes (not more than 8000) and
            // reposts; a check at t=9000 fires onTimer.
            if (currentTime - mStationaryLastEvent > RECONNECT_TIME) {
                Log.i(TAG, "Stationary timed out. Reconnecting");
                timedOut = true;
            }
            if (currentTime - mMovableLastEvent > RECONNECT_TIME) {
                Log.i(TAG, "Movable timed out. Reconnecting");
                timedOut = true;
            }

            // onTimer cancels this runnable, so a timeout stops the polling; otherwise it reposts.
            if (timedOut) {
                // Something seems wrong. Reconnect!
                onTimer();
            } else {
                // Reset timer
                reRun();
            }
        }

        public void cancel() {
            Log.v(TAG, "ReconnectRunnable:cancel()");
            mIsCancelled = true;
            // Nulling the handler makes reRun a no-op, while mIsCancelled neutralises any run
            // already posted.
            mHandler = null;
        }

        public void start() {
            Log.v(TAG, "ReconnectRunnable:start()");
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // Timestamps default to 0, so without this the first check would see a huge gap and
            // fire at once.
            movableEvent();
            stationaryEvent();
            reRun();
        }

        public void movableEvent() {
            mMovableLastEvent = System.currentTimeMillis();
        }

        public void stationaryEvent() {
            mStationaryLastEvent = System.currentTimeMillis();
        }
    }

    /**
     * Progress values used only for logging in setState and onExitState.
     */
    enum State {
        UNINITIALIZED, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING, IDLE
    }
}
