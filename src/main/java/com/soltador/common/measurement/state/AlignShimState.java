/*
 * Configures a BaseState with the STATE_ALIGN_SHIM id, no target angle, and the shim-correction
 * subtitle with the move button text.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class AlignShimState extends BaseState
{
    private static final String TAG = AlignShimState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_ALIGN_SHIM;
    private static final int SUBTITLE = R.string.NavCorrectionShimKey;
    private static final int BUTTON_TEXT = R.string.MoveKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;
    /**
     * A narrowing cast keeps NaN, so the stored float target is NaN and every comparison against
     * it is false.
     */
    private static final double TARGET_ANGLE = Double.NaN;

    /**
     * Reflective creation in BaseStateMachine and in the parcel restore both need this exact
     * one-argument constructor.
     */
    public AlignShimState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
