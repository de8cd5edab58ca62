/*
 * Creates a main-looper handler that both delivers the single timer message and runs posted client
 * requests, so state callbacks and service requests run one after another on that looper. onCreate
 * enters idle from an uninitialized placeholder. Binding resumes the current state and unbinding
 * pauses it. onDestroy asks the state to disconnect, exits it, then drops pending messages and
 * releases GATT connections and listener lists. States reach back into the service through the
 * state-machine methods to queue the timer, switch state and fetch listener lists.
 */
package com.soltador.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.helper.GattManager;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.IdleState;
import com.soltador.common.service.state.ISensorServiceState;
import com.soltador.common.service.state.ISensorServiceStateMachine;
import com.soltador.common.service.state.UnexpectedMethodCallException;
import com.soltador.common.service.state.UninitializedState;
import com.soltador.utilities.Log;

/**
 * Bound service that owns the connection to the measuring units. It runs the states of
 * com.soltador.common.service.state: it keeps the listener lists, the one timer and the current
 * state, and routes every request of its clients to that state. It runs in the app's own process,
 * so the binder handed to clients is this service's object and units are passed by reference.
 */
public class SensorService extends Service implements ISensorServiceStateMachine
{
    private static final String TAG = SensorService.class.getSimpleName();

    /**
     * The only message code the handler acts on. Posted runnables carry no code.
     */
    private static final int MSG_TIMER = 1;

    /**
     * RemoteCallbackList drops a listener whose process died and lets broadcasts run over a
     * snapshot.
     */
    private final RemoteCallbackList<IConnectionListener> mConnectionListeners = new RemoteCallbackList<>();
    /**
     * Chosen by getAccelerometerListeners: STATIONARY picks the second list, and every other
     * value, null included, picks this one.
     */
    private final RemoteCallbackList<IAccelerometerListener> mMovableAccelerometerListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IAccelerometerListener> mStationaryAccelerometerListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IPhotoDiodeListener> mPhotoDiodeListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IBatteryListener> mBatteryListeners = new RemoteCallbackList<>();

    /**
     * Set in onCreate. Every binder request and timer goes through it, so none may run before
     * onCreate.
     */
    private Handler mHandler;
    /**
     * Replaced only by onNextState. Every client request and timer is forwarded to whatever it
     * holds.
     */
    private ISensorServiceState mCurrentState;
    /**
     * True while at least one client is bound; states are resumed then and paused when the last
     * client leaves.
     */
    private boolean mClientsBound;
    /**
     * The units of the last connect request, reported by requestSelectedDevices().
     */
    private MeasuringUnit mMovable;
    private MeasuringUnit mStationary;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v(TAG, "onCreate()");
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Any other message is consumed and ignored, since the callback returns true.
                if (msg.what == MSG_TIMER && mCurrentState != null)
                {
                    mCurrentState.onTimer();
                }
                return true;
            }
        });
        // A placeholder so that onNextState has a real previous state to log and exit when idle is
        // entered.
        mCurrentState = new UninitializedState(this);
        onNextState(new IdleState(this));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v(TAG, "onBind()");
        onClientsBound(true);
        // Each bind returns the same Stub. In this process, clients reach it directly through
        // asInterface.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.v(TAG, "onRebind()");
        onClientsBound(true);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.v(TAG, "onUnbind()");
        // Runs once the last client unbinds, so the current state is paused.
        onClientsBound(false);
        // Ask for onRebind() when a client binds again.
        return true;
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy()");
        // Disconnect is requested before the state exits, so it can still act on its units.
        mCurrentState.onDisconnectRequest();
        mCurrentState.onExitState();
        // Drops the pending timer and any posted requests that have not run yet.
        mHandler.removeCallbacksAndMessages(null);
        GattManager.clearGatts();
        mConnectionListeners.kill();
        mMovableAccelerometerListeners.kill();
        mStationaryAccelerometerListeners.kill();
        mPhotoDiodeListeners.kill();
        mBatteryListeners.kill();
        super.onDestroy();
    }

    private void onClientsBound(boolean bound)
    {
        mClientsBound = bound;
        if (bound)
        {
            // Binding and unbinding go only to the current state. onNextState repeats the resume
            // for a state entered later.
            mCurrentState.onResumeRequest();
        }
        else
        {
            mCurrentState.onPauseRequest();
        }
    }

    // STATE MACHINE ===================================================================================

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public void queueTimer(long delayMs)
    {
        // Only one timer can be pending: a new call replaces the old one. A negative delay is
        // clamped to 0, so queueTimer(-5) fires on the next handler turn.
        mHandler.removeMessages(MSG_TIMER);
        mHandler.sendEmptyMessageDelayed(MSG_TIMER, Math.max(0L, delayMs));
    }

    @Override
    public void removeTimer()
    {
        mHandler.removeMessages(MSG_TIMER);
    }

    @Override
    public void onNextState(ISensorServiceState nextState)
    {
        Log.i(TAG, mCurrentState + " -> " + nextState);
        if (mCurrentState != null)
        {
            // Called for every outgoing state, including the uninitialized placeholder, before the
            // new one is stored.
            mCurrentState.onExitState();
        }
        mCurrentState = nextState;
        try
        {
            nextState.onEnterState();
        }
        catch (UnexpectedMethodCallException e)
        {
            // The state stays current even when entering it threw. The error is only logged.
            Log.e(TAG, "onEnterState() of " + nextState, e);
        }
        // A state entered while clients are bound is resumed, so it starts reading the units
        // (the connected state reads device information and calibration on resume). The check
        // skips a state that already handed over to another one while being entered.
        if (mClientsBound && mCurrentState == nextState)
        {
            nextState.onResumeRequest();
        }
    }

    @Override
    public RemoteCallbackList<IConnectionListener> getConnectionListeners()
    {
        return mConnectionListeners;
    }

    @Override
    public RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType deviceType)
    {
        // Any type other than STATIONARY, null included, gives the movable list.
        return deviceType == DeviceType.STATIONARY ? mStationaryAccelerometerListeners : mMovableAccelerometerListeners;
    }

    @Override
    public RemoteCallbackList<IPhotoDiodeListener> getPhotoDiodeListeners()
    {
        return mPhotoDiodeListeners;
    }

    @Override
    public RemoteCallbackList<IBatteryListener> getBatteryListeners()
    {
        return mBatteryListeners;
    }

    // BINDER ==========================================================================================

    /**
     * Requests run later on the service's handler, never inside the caller: a client that calls
     * the service from one of its listener callbacks would otherwise re-enter a broadcast.
     * Listener registration takes effect at once.
     */
    private void post(Runnable request)
    {
        // Runs the request on the main looper after the current call returns, even when the caller
        // is already on that thread.
        mHandler.post(request);
    }

    private void sendSelectedDevices()
    {
        // beginBroadcast takes a snapshot and returns its size. Counting down visits indices n-1
        // to 0.
        int n = mConnectionListeners.beginBroadcast();
        while (n > 0)
        {
            n--;
            try
            {
                // Stationary is passed first and movable second, the reverse of connect's order. A
                // disconnect or a connect with a null unit leaves nulls or the previous pair here.
                mConnectionListeners.getBroadcastItem(n).onSelectedDevices(mStationary, mMovable);
            }
            catch (RemoteException e)
            {
                // The RemoteCallbackList removes dead listeners.
            }
        }
        // Must pair with beginBroadcast, or the next broadcast on this list throws
        // IllegalStateException.
        mConnectionListeners.finishBroadcast();
    }

    private final ISensorService.Stub mBinder = new ISensorService.Stub()
    {
        @Override
        public void connect(final MeasuringUnit movable, final MeasuringUnit stationary)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a complete pair replaces the stored units. A request with a null unit
                    // keeps the previous pair but still reaches the state.
                    if (movable != null && stationary != null)
                    {
                        mMovable = movable;
                        mStationary = stationary;
                    }
                    mCurrentState.onConnectRequest(movable, stationary);
                }
            });
        }

        @Override
        public void disconnect()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before the state acts, so a later requestSelectedDevices reports
                    // nulls.
                    mMovable = null;
                    mStationary = null;
                    mCurrentState.onDisconnectRequest();
                }
            });
        }

        @Override
        public void controlLaser(final MeasuringUnit unit, final boolean on)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    mCurrentState.onControlLaser(unit, on);
                }
            });
        }

        @Override
        public void onDemoEvent(final int event)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    mCurrentState.onDemoEvent(event);
                }
            });
        }

        @Override
        public void requestCalibrationData()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    mCurrentState.onCalibrationDataRequest();
                }
            });
        }

        @Override
        public void requestSelectedDevices()
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the handler too, so it reports the units stored by connect and
                    // disconnect requests posted before it.
                    sendSelectedDevices();
                }
            });
        }

        @Override
        public void registerConnectionListener(IConnectionListener listener)
        {
            // Not posted: a listener added right after connect is already registered when the
            // posted connect request runs.
            mConnectionListeners.register(listener);
        }

        @Override
        public void unregisterConnectionListener(IConnectionListener listener)
        {
            mConnectionListeners.unregister(listener);
        }

        @Override
        public void registerAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener)
        {
            // A null device type registers with the movable list, the same list used when it is
            // unregistered.
            getAccelerometerListeners(deviceType).register(listener);
        }

        @Override
        public void unregisterAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener)
        {
            getAccelerometerListeners(deviceType).unregister(listener);
        }

        @Override
        public void registerPhotoDiodeListener(IPhotoDiodeListener listener)
        {
            mPhotoDiodeListeners.register(listener);
        }

        @Override
        public void unregisterPhotoDiodeListener(IPhotoDiodeListener listener)
        {
            mPhotoDiodeListeners.unregister(listener);
        }

        @Override
        public void registerBatteryListener(IBatteryListener listener)
        {
            mBatteryListeners.register(listener);
        }

        @Override
        public void unregisterBatteryListener(IBatteryListener listener)
        {
            mBatteryListeners.unregister(listener);
        }
    };
}
