package com.soltador.common.measurement.state;

import com.soltador.common.measurement.listener.IMeasureStateListener;

/**
 * Holds the current measure state and tells its listeners when it changes.
 */
public interface IStateMachine {

    void addListener(IMeasureStateListener listener);

    void removeListener(IMeasureStateListener listener);

    /**
     * Takes a ready instance; use the class overload when the state must be built for this
     * machine.
     */
    void setState(IMeasureState state);

    /**
     * Creates the state of the given class (through its constructor taking the machine) and enters
     * it.
     */
    void setState(Class<? extends IMeasureState> state);
}
