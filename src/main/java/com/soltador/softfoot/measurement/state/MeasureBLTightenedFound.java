/*
 * Configures the final step of the found sequence, the tightened reading under the Pos4 subtitle,
 * which is reached from MeasureBLLooseFound.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBLTightenedFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BLT_FOUND_ID;
    private static final String TAG = MeasureBLTightenedFound.class.getSimpleName();

    /**
     * Null means no successor class is given, unlike the links between the earlier states in this
     * chain.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos4Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureBLTightenedFound(IStateMachine stateMachine) {
        // The subtitle and button text are both int resource IDs, so their order in this call must
        // be kept.
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
