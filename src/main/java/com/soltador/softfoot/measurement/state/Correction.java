/*
 * Defines one measurement step that, when built with a state machine, hands BaseState its id, tag,
 * zero target angle, subtitle and button text, and names ResultAsCorrectedState as the step that
 * follows it.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.measurement.state.ResultAsCorrectedState;
import com.soltador.softfoot.R;

public class Correction extends BaseState {
    private static final int ID = BaseStateMachine.STATE_CORRECTION_ID;
    private static final String TAG = MeasureBLLooseFound.class.getSimpleName();

    /**
     * Given as a class rather than an instance, so the successor is named here without being
     * built.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = ResultAsCorrectedState.class;

    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavCorrectionShimKey;
    private static final int BUTTON_TEXT = R.string.MeasureTightenedKey;

    public Correction(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
