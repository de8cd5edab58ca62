/*
 * Configures the tightened step under the Pos4 subtitle that closes the corrected sequence begun
 * at MeasureFLLooseCorrected. It adds only constants and inherits all behaviour from BaseState.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBLTightenedCorrected extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BLT_CORRECTED_ID;
    private static final String TAG = MeasureBLTightenedCorrected.class.getSimpleName();

    /**
     * Passes null where the other states give a successor class, so no next step is named from
     * here; how that null is handled is up to BaseState.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = null;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos4Key;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public MeasureBLTightenedCorrected(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
