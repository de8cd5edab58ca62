package com.soltador.common.service.state;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IPhotoDiodeListener;

/**
 * What a state needs from the machine that runs it: a context, one timer whose expiry calls the
 * current state's onTimer(), the switch to the next state and the listener lists it broadcasts to.
 */
public interface ISensorServiceStateMachine
{
    Context getContext();

    /**
     * Replaces any pending timer. A delay of zero or less fires on the next loop.
     */
    void queueTimer(long delayMs);

    /**
     * A state calls this on exit so that a pending expiry cannot reach the next state's onTimer().
     */
    void removeTimer();

    /**
     * Exits the current state, makes the given state current and enters it.
     */
    void onNextState(ISensorServiceState nextState);

    /**
     * A broadcast on a RemoteCallbackList must pair beginBroadcast() with finishBroadcast(), and
     * one list cannot run two broadcasts at the same time.
     */
    RemoteCallbackList<IConnectionListener> getConnectionListeners();

    /**
     * A separate list is kept for each DeviceType.
     */
    RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType deviceType);

    RemoteCallbackList<IPhotoDiodeListener> getPhotoDiodeListeners();

    RemoteCallbackList<IBatteryListener> getBatteryListeners();
}
