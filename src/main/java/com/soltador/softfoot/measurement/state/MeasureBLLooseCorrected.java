/*
 * Configures the loose step of the corrected sequence under the Pos4 subtitle. Every setting goes
 * to BaseState in one constructor call, and MeasureBLTightenedCorrected follows with the same
 * subtitle and the tightened button text.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

/**
 * MeasureFRTightenedCorrected names this class as its next state, so the corrected chain reaches
 * the BL pair from there.
 */
public class MeasureBLLooseCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BLL_CORRECTED_ID;
    private static final String TAG = MeasureBLLooseCorrected.class.getSimpleName();

    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBLTightenedCorrected.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos4Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureBLLooseCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
