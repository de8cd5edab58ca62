/*
 * Configures a BaseState with the STATE_NOT_MEASURING_ID id, a target roll of -1.0, and the same
 * string resource for subtitle and button text, and marks it as an IResultState.
 */
package com.soltador.common.measurement.state;

import com.soltador.common.R;

public class NotMeasuringState extends BaseState implements IResultState
{
    private static final String TAG = NotMeasuringState.class.getSimpleName();

    private static final int ID = BaseStateMachine.STATE_NOT_MEASURING_ID;
    private static final int SUBTITLE = R.string.abc_action_mode_done;
    private static final int BUTTON_TEXT = R.string.abc_action_mode_done;
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    /**
     * Stored as -1.0f; unlike the NaN targets of other states it compares as an ordinary number.
     */
    private static final double TARGET_ANGLE = -1.0;

    /**
     * Reflective creation in BaseStateMachine and in the parcel restore relies on this
     * one-argument constructor.
     */
    public NotMeasuringState(IStateMachine stateMachine)
    {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }

}
