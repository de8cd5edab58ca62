package com.soltador.common.measurement.listener;

import com.soltador.common.measurement.state.IMeasureState;

/**
 * Told by the state machine each time a new measure state has been entered.
 */
public interface IMeasureStateListener {

    /**
     * state may be an IResultState, so check for that before expecting a reading step.
     */
    void onNewMeasurementState(IMeasureState state);
}
