package com.soltador.common.measurement.listener;

import com.soltador.common.service.DeviceType;

/**
 * Told by a rotation or distance helper how well its unit's value lies within tolerance.
 */
public interface IToleranceLimitListener {

    /**
     * Worst first: combining two units takes the lower ordinal. UNDEFINED comes last, so it never
     * outweighs a known state.
     */
    enum ToleranceState {
        WRONG_POS,
        WRONG_NEG,
        ACCEPTABLE_POS,
        ACCEPTABLE_NEG,
        EXCELLENT,
        UNDEFINED
    }

    /**
     * helperClass names the helper that sent the state, so a listener can keep rotation and
     * distance states apart.
     */
    void onToleranceLimitReached(Class helperClass, DeviceType type, ToleranceState state);
}
