package com.soltador.common.view.statusviews;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.measuringunit.MeasuringUnit;

/**
 * Status row that shows whether the units' certification has expired.
 */
public abstract class AbstractCertificationRow extends FontHandlingFragment {

    /**
     * @param muS the stationary unit
     * @param muM the movable unit
     */
    public abstract void setCertificationDates(MeasuringUnit muS, MeasuringUnit muM);
}
