/*
 * Configures the tightened step under Pos1 of the found sequence and passes control on to the BR
 * loose step. All of its behaviour comes from BaseState.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFLTightenedFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FLT_FOUND_ID;
    private static final String TAG = MeasureFLTightenedFound.class.getSimpleName();

    /**
     * Stays within the found chain: each Found state names only Found successors, and the last one
     * names null.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBRLooseFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos1Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureFLTightenedFound(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
