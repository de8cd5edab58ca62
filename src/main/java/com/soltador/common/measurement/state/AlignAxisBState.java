/*
 * Configures a BaseState with the STATE_ALIGN_AXIS_B id, the negated FloatMath.HALF_PI as target
 * roll, no preset next state, and the move-correction subtitle with the adjustment-done button.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;
import com.soltador.math.FloatMath;

public class AlignAxisBState extends BaseState
{
    private static final String TAG = AlignAxisBState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_ALIGN_AXIS_B;
    private static final int SUBTITLE = R.string.NavCorrectionMoveKey;
    private static final int BUTTON_TEXT = R.string.AdjustmentDoneKey;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * BaseState.setTargetRoll narrows this double to float when the state is constructed.
     */
    private static final double TARGET_ANGLE = -FloatMath.HALF_PI;

    /**
     * Keep this single IStateMachine parameter: both BaseStateMachine.createState and the parcel
     * restore find the constructor by that signature.
     */
    public AlignAxisBState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
