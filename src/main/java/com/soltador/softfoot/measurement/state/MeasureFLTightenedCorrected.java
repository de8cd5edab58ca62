/*
 * Configures the tightened step under Pos1 in the corrected sequence, entered from
 * MeasureFLLooseCorrected, and passes its constants to BaseState unchanged.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFLTightenedCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FLT_CORRECTED_ID;
    private static final String TAG = MeasureFLTightenedCorrected.class.getSimpleName();

    /**
     * Hands over to the BR loose step of the same sequence; naming a found-sequence class here
     * would switch chains midway.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBRLooseCorrected.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos1Key;
    /**
     * Tightened steps use MeasureTightenedKey and loose ones use MeasureLooseKey, in both
     * sequences.
     */
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureFLTightenedCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
