/*
 * Configures the first loose step under the Pos1 subtitle in the corrected sequence. None of the
 * states here names it as a successor, so within these classes it begins the corrected chain.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFLLooseCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FLL_CORRECTED_ID;
    private static final String TAG = MeasureFLLooseCorrected.class.getSimpleName();

    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureFLTightenedCorrected.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos1Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    /**
     * TARGET_ANGLE is 0.0 in every state here, so changing the angle for one step means changing
     * that class alone.
     */
    public MeasureFLLooseCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
