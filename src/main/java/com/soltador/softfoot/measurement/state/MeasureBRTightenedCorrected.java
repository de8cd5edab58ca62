/*
 * Configures the tightened step under Pos2 in the corrected sequence and links it onward to
 * MeasureFRLooseCorrected, so the chain moves from the BR states to the FR ones.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBRTightenedCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BRT_CORRECTED_ID;
    private static final String TAG = MeasureBRTightenedCorrected.class.getSimpleName();

    /**
     * Changing this link changes the order the states are visited in; the corrected chain runs FL,
     * BR, FR, then BL.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureFRLooseCorrected.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos2Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureBRTightenedCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
