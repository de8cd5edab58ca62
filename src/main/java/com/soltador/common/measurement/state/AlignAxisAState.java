/*
 * Configures a BaseState with the STATE_ALIGN_AXIS_A id, a target roll of 0.0, no preset next
 * state, the move-correction subtitle and the adjustment-done button text.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class AlignAxisAState extends BaseState
{
    private static final String TAG = AlignAxisAState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_ALIGN_AXIS_A;
    private static final int SUBTITLE = R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = 0.0;

    /**
     * BaseStateMachine.createState and the parcel restore in BaseState both look up this
     * one-argument IStateMachine constructor by reflection, so its signature must stay.
     */
    public AlignAxisAState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
