/*
 * Sets up the loose step under the Pos4 subtitle in the found sequence. It passes its id, tag,
 * zero target angle and string IDs to BaseState and names MeasureBLTightenedFound as the next
 * state.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBLLooseFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BLL_FOUND_ID;
    private static final String TAG = MeasureBLLooseFound.class.getSimpleName();

    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBLTightenedFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos4Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureBLLooseFound(IStateMachine stateMachine) {
        // ID, SUBTITLE and BUTTON_TEXT are all ints, so the argument order must match BaseState
        // exactly; swapping two of them still compiles.
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
