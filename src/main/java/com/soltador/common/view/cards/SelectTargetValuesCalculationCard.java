/*
 * Fragment card offering three ways to compute target values: thermal growth, feet values, and hot
 * and cold. Each option is a row with a label and a trailing chevron. A tap on a row reports the
 * matching choice to the listener set through setListener, and a tap elsewhere on the card reports
 * onCardClicked with the card itself. The card keeps no state beyond its listener, so what happens
 * after a choice is left entirely to the host.
 */
package com.soltador.common.view.cards;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SelectTargetValuesCalculationCard extends FontHandlingFragment {
    public static final String TAG = SelectTargetValuesCalculationCard.class.getSimpleName();


    /**
     * Null until setListener is called. Every click handler checks it, so taps made before then
     * are dropped.
     */
    private OnSelectTargetValuesCalculationCardChangedListener mOnSelectTargetValuesCalculationCardChangedListener;

    public interface OnSelectTargetValuesCalculationCardChangedListener {
        void onCardClicked(SelectTargetValuesCalculationCard card);

        void onThermalGrowthSelected();

        void onFootValuesSelected();

        void onHotAndColdSelected();
    }

    public void setListener(OnSelectTargetValuesCalculationCardChangedListener onSelectTargetValuesCalculationCardChangedListener) {
        mOnSelectTargetValuesCalculationCardChangedListener = onSelectTargetValuesCalculationCardChangedListener;
    }

    public static SelectTargetValuesCalculationCard newInstance() {
        Bundle args = new Bundle();
        SelectTargetValuesCalculationCard fragment = new SelectTargetValuesCalculationCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_target_values_calculation_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This chevron is looked up from the card root rather than from a row, so it resolves to
        // the first view with that id in the layout. The other two chevrons are looked up inside
        // their own rows.
        AppCompatTextView iconView = ((AppCompatTextView) view.findViewById(R.id.next_button_selection));
        Drawable nextDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        // On API 17 and newer the drawable comes from AppCompatResources. Below that, the vector
        // is built directly with VectorDrawableCompat. Either way it goes into the third, end
        // slot, so it sits after the text in the reading direction.
        if(android.os.Build.VERSION.SDK_INT >= 17) {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);
        }else {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null), null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onCardClicked(SelectTargetValuesCalculationCard.this);
                }
            }
        });
        // Each row holds its own views with the ids text and next_button_selection, so the lookups
        // go through the row's view to reach that row's copy.
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        ((TextView) setFont(view.findViewById(R.id.selected_thermal_growth).findViewById(R.id.text), FontHelper.FontStyle.MEDIUM)).setText(R.string.ThermalGrowthKey);
        // A tap on the row is handled by the row, so it reports the choice rather than
        // onCardClicked.
        view.findViewById(R.id.selected_thermal_growth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onThermalGrowthSelected();
                }
            }
        });


        // Feet-values row: same chevron setup, label styling and click wiring as the
        // thermal-growth row, reporting onFootValuesSelected.
        iconView = ((AppCompatTextView) view.findViewById(R.id.selected_feet_values).findViewById(R.id.next_button_selection));
        nextDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);
        }else {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null), null);
        }
        ((TextView) setFont(view.findViewById(R.id.selected_feet_values).findViewById(R.id.text), FontHelper.FontStyle.MEDIUM)).setText(R.string.TargetValuesFromFeetKey);
        view.findViewById(R.id.selected_feet_values).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onFootValuesSelected();
                }
            }
        });


        // Hot-and-cold row: same setup again, reporting onHotAndColdSelected.
        iconView = ((AppCompatTextView) view.findViewById(R.id.selected_hot_to_cold).findViewById(R.id.next_button_selection));
        nextDrawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        if(android.os.Build.VERSION.SDK_INT >= 17) {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, nextDrawable, null);
        }else {
            iconView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_right_lightgrey_24px, null), null);
        }
        ((TextView) setFont(view.findViewById(R.id.selected_hot_to_cold).findViewById(R.id.text), FontHelper.FontStyle.MEDIUM)).setText(R.string.HotAlignmentCheckKey);
        view.findViewById(R.id.selected_hot_to_cold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectTargetValuesCalculationCardChangedListener != null) {
                    mOnSelectTargetValuesCalculationCardChangedListener.onHotAndColdSelected();
                }
            }
        });
    }
}
