/*
 * Configures the loose step under Pos3 in the found sequence, between MeasureBRTightenedFound and
 * MeasureFRTightenedFound. BaseState does all the work from the constants passed in.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFRLooseFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FRL_FOUND_ID;
    /**
     * TAG is taken from this class's own simple name, so renaming the class changes the tag as
     * well.
     */
    private static final String TAG = MeasureFRLooseFound.class.getSimpleName();

    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureFRTightenedFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos3Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureFRLooseFound(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
