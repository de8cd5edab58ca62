/*
 * Configures the loose step under the Pos2 subtitle in the corrected sequence. It is reached from
 * MeasureFLTightenedCorrected and followed by MeasureBRTightenedCorrected, and its only code is
 * constants plus one constructor that forwards them to BaseState.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBRLooseCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BRL_CORRECTED_ID;
    private static final String TAG = MeasureBRLooseCorrected.class.getSimpleName();

    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBRTightenedCorrected.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    /**
     * All four BR states, found or corrected, share Pos2, and within each sequence the loose and
     * tightened steps differ in BUTTON_TEXT and ID.
     */
    private static final int SUBTITLE = R.string.NavMeasurePos2Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureBRLooseCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
