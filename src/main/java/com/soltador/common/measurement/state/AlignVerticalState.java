/*
 * Configures a BaseState with the STATE_ALIGN_VERTICAL id, a target roll of 0.0, no preset next
 * state, and the vertical-correction subtitle with the adjustment-done button.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class AlignVerticalState extends BaseState
{
    private static final String TAG = AlignVerticalState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_ALIGN_VERTICAL;
    private static final int SUBTITLE = R.string.NavCorrectionVerticalKey;
    private static final int BUTTON_TEXT = R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = 0.0;

    /**
     * The one-argument IStateMachine signature is what BaseStateMachine.createState and the parcel
     * restore look up reflectively.
     */
    public AlignVerticalState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
