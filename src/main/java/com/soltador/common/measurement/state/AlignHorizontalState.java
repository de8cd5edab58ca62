/*
 * Configures a BaseState with the STATE_ALIGN_HORIZONTAL id and the negated FloatMath.HALF_PI as
 * target, and gives it a tighter acceptable deviance than the BaseState default.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;
import com.soltador.math.FloatMath;

public class AlignHorizontalState extends BaseState
{
    private static final String TAG = AlignHorizontalState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_ALIGN_HORIZONTAL;
    private static final int SUBTITLE = R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    private static final double TARGET_ANGLE = -FloatMath.HALF_PI;

    public AlignHorizontalState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
        // Replaces the default of 0.388 * FloatMath.PI with a quarter of FloatMath.PI; the
        // deviance is not parcelled, but the parcel restore reruns this constructor, so the value
        // comes back.
        setAcceptableDeviance(FloatMath.PI * 0.25f);
    }
}
