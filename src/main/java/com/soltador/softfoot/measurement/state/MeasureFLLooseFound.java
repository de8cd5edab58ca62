/*
 * Configures the loose step under Pos1 that begins the found sequence; no class here names it as a
 * next state. It forwards its constants to BaseState and names MeasureFLTightenedFound next.
 */
package com.soltador.softfoot.measurement.state;

import com.soltador.common.measurement.state.BaseState;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.softfoot.R;

public class MeasureFLLooseFound extends BaseState {
    private static final int ID = BaseStateMachine.STATE_MEASURE_FLL_FOUND_ID;
    private static final String TAG = MeasureFLLooseFound.class.getSimpleName();
    
    private static final Class<? extends IMeasureState> NEXT_STATE_CLASS = MeasureFLTightenedFound.class;


    // Target angle and specific string IDs
    private static final double TARGET_ANGLE = 0.0;
    /**
     * Pos1 is used by the four FL states, found and corrected alike, while the other states use
     * Pos2, Pos3 or Pos4.
     */
    private static final int SUBTITLE = R.string.NavMeasurePos1Key;
    private static final int BUTTON_TEXT = R.string.MeasureLooseKey;

    public MeasureFLLooseFound(IStateMachine stateMachine) {
        super(stateMachine, ID, NEXT_STATE_CLASS, TARGET_ANGLE, SUBTITLE, TAG, BUTTON_TEXT);
    }
}
