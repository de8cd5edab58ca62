/*
 * Sets up the loose step under Pos2 in the found sequence, which MeasureFLTightenedFound points
 * to. Construction hands its constants to BaseState and names MeasureBRTightenedFound as the next
 * class.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureBRLooseFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_BRL_FOUND_ID;
    private static final String TAG = MeasureBRLooseFound.class.getSimpleName();

    /**
     * The loose step leads to the tightened step at the same position, a pattern every loose state
     * in this package follows.
     */
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureBRTightenedFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    private static final int SUBTITLE = R.string.NavMeasurePos2Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureBRLooseFound(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
