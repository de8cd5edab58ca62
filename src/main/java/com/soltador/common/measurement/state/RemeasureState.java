/*
 * Configures a BaseState with the STATE_REMEASURE id, no target angle, the correction-done
 * subtitle and the alignment-done button, and marks it as an IResultState.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class RemeasureState extends BaseState implements IResultState
{
    private static final String TAG = RemeasureState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_REMEASURE;
    private static final int SUBTITLE = R.string.NavCorrectionDoneKey;
    private static final int BUTTON_TEXT = R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * NaN survives the narrowing to float, so every comparison against this target is false.
     */
    private static final double TARGET_ANGLE = Double.NaN;

    /**
     * BaseStateMachine.createState and the parcel restore both look up this exact constructor by
     * reflection.
     */
    public RemeasureState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }

}
