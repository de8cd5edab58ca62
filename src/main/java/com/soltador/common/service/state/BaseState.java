package com.soltador.common.service.state;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IPhotoDiodeListener;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * Base class handling state. This class will provide the framework for handling commands
 * for connect, disconnect, pause, resume etc. Such commands may be handled or not, and the operations
 * taken in subclasses will depend on the current state.
 *
 */

public abstract class BaseState implements ISensorServiceState {

    private static final boolean DEBUG_LOGGING = false;
    private static final boolean THROW_EXCEPTION_FOR_DEBUGGING = false;

    private final ISensorServiceStateMachine mStateMachine;
    /**
     * Used as the log tag in every fallback message and as the text returned by toString(), so it
     * identifies the state in logs.
     */
    private final String mTag;

    /**
     * Starts false, so a freshly built state reports not resumed until onResumeRequest() is called
     * on that same instance.
     */
    private boolean mResumed;
    /**
     * Starts as IDLE and changes only through sendSensorState(); getCurrentState() returns the
     * last value sent, not one read from the units.
     */
    private SensorState mSensorState = SensorState.IDLE;

    public BaseState(ISensorServiceStateMachine stateMachine, String tag) {
        this.mStateMachine = stateMachine;
        this.mTag = tag;
    }

    protected ISensorServiceStateMachine getStateMachine() {
        return mStateMachine;
    }

    protected String getTag() {
        return mTag;
    }

    /**
     * Default handlers only log, so a subclass that does not override a command silently ignores
     * it in that state.
     */
    @Override
    public void onEnterState() throws UnexpectedMethodCallException {
        Log.v(mTag, "onEnterState() not implemented in state " + mTag);
    }

    @Override
    public void onExitState() {
        Log.v(mTag, "onExitState() not implemented in state " + mTag);
    }

    @Override
    public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {
        Log.v(mTag, "onConnectRequest() not implemented in state " + mTag);
    }

    @Override
    public void onDisconnectRequest() {
        Log.v(mTag, "onDisconnectRequest() not implemented in state " + mTag);
    }

    /**
     * Pause and resume only flip a flag here; subclasses call super first and then add their own
     * work.
     */
    @Override
    public void onPauseRequest() {
        mResumed = false;
    }

    @Override
    public void onResumeRequest() {
        mResumed = true;
    }

    @Override
    public boolean isResumed() {
        return mResumed;
    }

    @Override
    public void onCalibrationDataRequest() {
        Log.v(mTag, "onCalibrationDataRequest() not implemented in state " + mTag);
    }

    /**
     * Ignored by default; only states that can drive a unit's measuring override this.
     */
    @Override
    public void onControlLaser(MeasuringUnit receivedMeasUnit, boolean onOff) {
        // NOOP
    }

    @Override
    public void onTimer() {
        Log.v(mTag, "onTimer() not implemented in state " + mTag);
    }

    @Override
    public void onDemoEvent(int eventId) {
        Log.v(mTag, "onDemoEvent() not implemented in state " + mTag);
    }

    /**
     * Sends the current service state.
     *  @param state the new state
     */

    protected void sendSensorState(SensorState state) {
        // The field is assigned before the broadcast, so getCurrentState() already returns the new
        // state while listeners are being notified.
        mSensorState = state;
        // This locks on the enum constant itself, which is shared across all instances, so every
        // broadcast of the same state value is serialized.
        synchronized (mSensorState) {
            RemoteCallbackList<IConnectionListener> listeners = mStateMachine.getConnectionListeners();
            try {
                // beginBroadcast() must be paired with finishBroadcast(); an IllegalStateException
                // here means another broadcast on this list is still open.
                int N = listeners.beginBroadcast();
                // Counts down from N-1 to 0, so listeners are called in reverse registration
                // order; with zero listeners the loop body never runs.
                while (N > 0) {
                    N--;
                    try {
                        listeners.getBroadcastItem(N).onConnectionStatus(state);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead listeners.
                    }
                }
                // If a listener throws anything other than RemoteException, this is skipped and
                // the broadcast stays open.
                listeners.finishBroadcast();
            } catch (IllegalStateException ex) {
                // Broadcast could not be performed, ignore
            }
        }
    }

    /**
     * Query the current state
     * @return the latest sent sensor state
     */
    @Override
    public SensorState getCurrentState() {
        return mSensorState;
    }
    /**
     * Sends the calibration data of a unit
     *  @param deviceType type of sensor
     * @param calibrationData calibrationData to send
     */
    protected void sendCalibrationData(DeviceType deviceType, MeasuringUnit calibrationData) {
        RemoteCallbackList<IConnectionListener> listeners = mStateMachine.getConnectionListeners();
        // Unlike sendSensorState(), this has no IllegalStateException guard, so a nested broadcast
        // on the same list throws to the caller.
        int N = listeners.beginBroadcast();

        while (N > 0) {
            N--;
            try {
                listeners.getBroadcastItem(N).onCalibrationData(deviceType, calibrationData);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead listeners.
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Sends an acceleration click event from a sensor
     *
     * @param deviceType which unit sent the event
     * @param x acceleration along x
     * @param y acceleration along y
     * @param z acceleration along z
     */
    protected void sendAccelerometerUpdate(DeviceType deviceType, double x, double y, double z) {
        // Accelerometer listeners are kept per device type, while photo diode and battery
        // listeners share one list that carries the device type in each call.
        RemoteCallbackList<IAccelerometerListener> listeners = mStateMachine.getAccelerometerListeners(deviceType);
        int N = listeners.beginBroadcast();

        while (N > 0) {
            N--;
            try {
                listeners.getBroadcastItem(N).onAccelerometerValue(x, y, z);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead listeners.
            }
        }
        listeners.finishBroadcast();
    }



    /**
     * Sends an photo diode click event from a sensor
     *
     * @param deviceType which unit sent the event
     * @param y1 first detector value
     * @param y2 second detector value
     * @param amplification detector amplification
     */
    protected void sendPhotoDiodeUpdate(DeviceType deviceType, double y1, double y2, double amplification) {

        RemoteCallbackList<IPhotoDiodeListener> listeners = mStateMachine.getPhotoDiodeListeners();
        // N is kept final and a separate counter is used, but the order is still last listener
        // first.
        final int N = listeners.beginBroadcast();

        int i = N;
        while (i > 0) {
            i--;
            try {
                listeners.getBroadcastItem(i).onPhotoDiodeValue(deviceType, y1, y2, amplification);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead listeners.
            }
        }

        listeners.finishBroadcast();
    }
    /**
     * Sends information about the battery level
     *
     * @param deviceType which unit sends the event
     * @param percent battery level in percent
     */
    protected void sendBatteryUpdate(DeviceType deviceType, int percent) {
        RemoteCallbackList<IBatteryListener> listeners = mStateMachine.getBatteryListeners();
        int N = listeners.beginBroadcast();

        while (N > 0) {
            N--;
            try {
                listeners.getBroadcastItem(N).onBatteryLevel(deviceType, percent);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the dead listeners.
            }
        }
        listeners.finishBroadcast();
    }

    /**
     * Sends information about charging
     *
     * @param deviceType which unit is charging
     * @param charging true if charging
     */
    protected void sendChargingUpdate(DeviceType deviceType, boolean charging) {
        RemoteCallbackList<IBatteryListener> listeners = mStateMachine.getBatteryListeners();
        int N = listeners.beginBroadcast();

        while (N > 0) {
            N--;
            try {
                listeners.getBroadcastItem(N).onChargingStatus(deviceType, charging);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing the dead listeners.
            }
        }
        listeners.finishBroadcast();
    }

    @Override
    public String toString() {
        return mTag;
    }

    /**
     * Returns a compile-time constant, so code guarded by it is dead unless the constant is
     * changed.
     */
    protected boolean shouldThrowExceptionForDebugging() {
        return THROW_EXCEPTION_FOR_DEBUGGING;
    }
}
