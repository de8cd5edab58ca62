/*
 * Builds a dialog base for thermal growth compensation that, in onCreate, picks a maximum
 * tolerance from a resource matching the effective display unit. MILS and THOU use the imperial
 * value, and every other unit uses the metric one. Subclasses supply updateCompensationPapers and
 * use the paper and image view fields.
 */
package com.soltador.common.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;

import com.soltador.common.R;
import com.soltador.common.drawable.ThermalGrowthHorizontalPaper;
import com.soltador.common.drawable.ThermalGrowthVerticalPaper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public abstract class CommonThermalGrowthFragment extends DialogFragment {
    public static final String TAG = CommonThermalGrowthFragment.class.getSimpleName();

    protected ValueFormatter mVf;

    /** Maximum tolerance value in the current display unit */
    protected float mToleranceMaxValue;

    /** Universal numbers for horizontal machine compensation */
    protected ThermalGrowthHorizontalPaper mHorizontalPaper;
    /** Universal numbers for vertical machine compensation */
    protected ThermalGrowthVerticalPaper mVerticalPaper;

    protected ImageView mHorizontalView;
    protected ImageView mVerticalView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        mVf = ValueFormatter.getInstance(getActivity());
        final TypedValue maxValueTolerance = new TypedValue();

        final ValueFormatter.DisplayUnit u = mVf.getDisplayUnit();
        // Resolves SYSTEM_DEFAULT to a concrete unit, so the switch only sees real units.
        final ValueFormatter.DisplayUnit actualDisplayUnit = mVf.resolveSystemDefaultUnit(u);
        switch (actualDisplayUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                getResources().getValue(R.dimen.custom_tolerance_max_value_imp, maxValueTolerance, true);
                break;
            default:
                getResources().getValue(R.dimen.custom_tolerance_max_value_metric, maxValueTolerance, true);
        }
        // getFloat reads the raw resource data as a float, so both resources need to hold plain
        // float values.
        mToleranceMaxValue = maxValueTolerance.getFloat();
    }

    protected abstract void updateCompensationPapers();
}
