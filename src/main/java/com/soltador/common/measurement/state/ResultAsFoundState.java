/*
 * Configures a BaseState with the STATE_RESULT_AS_FOUND_ID id, no target angle, the as-found
 * result subtitle and the alignment-done button, and marks it as an IResultState.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class ResultAsFoundState extends BaseState implements IResultState
{
    private static final String TAG = ResultAsFoundState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_RESULT_AS_FOUND_ID;
    private static final int SUBTITLE = R.string.NavResultAsFoundKey;
    private static final int BUTTON_TEXT = R.string.AlignmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * NaN is kept through the cast to float, so any comparison with this target is false.
     */
    private static final double TARGET_ANGLE = Double.NaN;

    /**
     * BaseStateMachine.createState and the parcel restore need this exact one-argument
     * constructor.
     */
    public ResultAsFoundState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }

}
