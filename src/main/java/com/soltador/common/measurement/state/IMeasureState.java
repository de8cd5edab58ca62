package com.soltador.common.measurement.state;

import android.os.Parcelable;

/**
 * One step of a measurement: its id, the texts shown for it, the roll the units should have and
 * the state that follows it.
 */
public interface IMeasureState extends Parcelable {

    void onEnterState();

    void onExitState();

    int getId();

    /**
     * @return string resource of the step's title
     */
    int getSubtitle();

    /**
     * @return string resource of the record button's text
     */
    int getButtonText();

    float getTargetRoll();

    void setTargetRoll(float targetRoll);

    void reverseTargetRoll();

    float[] getPreviousMeasurements();

    void setPreviousMeasurements(float[] measurements);

    /**
     * The machine builds this class through its constructor taking the machine, so every state
     * class needs a constructor of that form.
     */
    Class<? extends IMeasureState> getNextState();

    void setNextState(Class<? extends IMeasureState> state);

    IStateMachine getStateMachine();
}
