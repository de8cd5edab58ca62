/*
 * Configures the tightened step under Pos3 in the found sequence and sends it on to
 * MeasureBLLooseFound, the start of the last pair.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFRTightenedFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FRT_FOUND_ID;
    private static final String TAG = MeasureFRTightenedFound.class.getSimpleName();

    /**
     * The ID constants from BaseStateMachine differ between FOUND and CORRECTED states, even where
     * the subtitle and button text match the corrected twin.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBLLooseFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos3Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureFRTightenedFound(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
