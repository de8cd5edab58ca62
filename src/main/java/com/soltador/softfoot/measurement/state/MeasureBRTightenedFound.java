/*
 * Configures the tightened step under Pos2 in the found sequence. It is entered from
 * MeasureBRLooseFound and hands over to MeasureFRLooseFound.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBRTightenedFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BRT_FOUND_ID;
    private static final String TAG = MeasureBRTightenedFound.class.getSimpleName();

    /**
     * Mirrors the corrected chain's link, so both sequences visit the pairs in the same order: FL,
     * BR, FR, BL.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureFRLooseFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos2Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureBRTightenedFound(IStateMachine stateMachine) {
        // Forwards the constants unchanged; the class adds no behaviour of its own.
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
