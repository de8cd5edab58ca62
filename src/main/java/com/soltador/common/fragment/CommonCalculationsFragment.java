package com.soltador.common.fragment;

import com.soltador.objects.Machine;

/**
 * Base of the calculation screens' fragment (thermal growth, feet values, hot/cold check): a card
 * screen for a machine. {@link com.soltador.common.activity.CommonCalculationActivity} finds it
 * under {@link #TAG}, so a subclass activity adds it with that tag.
 */
public abstract class CommonCalculationsFragment<T extends Machine> extends CardFragment<T> {

    /**
     * Subclasses share this tag, since the activity looks up the fragment by it.
     */
    public static final String TAG = CommonCalculationsFragment.class.getSimpleName();
}
