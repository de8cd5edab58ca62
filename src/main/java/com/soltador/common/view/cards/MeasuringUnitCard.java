package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

/**
 * Card choosing the display unit: the region's default, metric, or imperial (mils or thou, as
 * last chosen on the imperial card). A choice is saved through ValueFormatter.setUnit before the
 * listener hears of it.
 */
public class MeasuringUnitCard extends FontHandlingFragment implements View.OnClickListener {
    public static final String TAG = MeasuringUnitCard.class.getSimpleName();

    private TextView mSystemDefaultText;
    private CheckBox mSystemDefaultCheckbox;
    private TextView mMetricText;
    private CheckBox mMetricCheckbox;
    private TextView mImperialText;
    private CheckBox mImperialCheckbox;

    private OnMeasuringUnitCardChangedListener mListener;

    public interface OnMeasuringUnitCardChangedListener {
        void onCardClicked(MeasuringUnitCard card);

        void onMeasuringUnitChanged(DisplayUnit unit);
    }

    public static MeasuringUnitCard newInstance() {
        Bundle args = new Bundle();
        MeasuringUnitCard fragment = new MeasuringUnitCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnMeasuringUnitCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.measuring_unit_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mSystemDefaultText = (TextView) setFont(view.findViewById(R.id.system_default_text), FontHelper.FontStyle.BOLD);
        mSystemDefaultCheckbox = (CheckBox) view.findViewById(R.id.system_default_check);
        view.findViewById(R.id.system_default_row).setOnClickListener(this);

        mMetricText = (TextView) setFont(view.findViewById(R.id.metric_text), FontHelper.FontStyle.BOLD);
        mMetricCheckbox = (CheckBox) view.findViewById(R.id.metric_check);
        view.findViewById(R.id.metric_row).setOnClickListener(this);

        mImperialText = (TextView) setFont(view.findViewById(R.id.imperial_text), FontHelper.FontStyle.BOLD);
        mImperialCheckbox = (CheckBox) view.findViewById(R.id.imperial_check);
        view.findViewById(R.id.imperial_row).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        DisplayUnit unit;
        if (v.getId() == R.id.metric_row) {
            unit = DisplayUnit.METRIC;
        } else if (v.getId() == R.id.imperial_row) {
            // The imperial row takes whichever imperial unit ValueFormatter prefers, so the mils
            // or thou choice is kept rather than reset.
            unit = ValueFormatter.getInstance(getActivity()).getDisplayUnitImperialPreferred();
        } else {
            // Any other row, the system default row included, selects SYSTEM_DEFAULT.
            unit = DisplayUnit.SYSTEM_DEFAULT;
        }
        // Saved first, so the listener, and anything it reads from ValueFormatter, already sees
        // the new unit.
        ValueFormatter.setUnit(getActivity(), unit);
        setUnit(unit);
        // Tapping the chosen row again saves and reports the same unit again.
        if (mListener != null) {
            mListener.onMeasuringUnitChanged(unit);
        }
    }

    /**
     * Shows the unit without saving it or notifying the listener; the views must exist.
     */
    public void setUnit(DisplayUnit unit) {
        boolean systemDefault = unit == DisplayUnit.SYSTEM_DEFAULT;
        boolean metric = unit == DisplayUnit.METRIC;
        // Every unit other than SYSTEM_DEFAULT and METRIC counts as imperial, so each imperial
        // variant checks the same row and exactly one box is checked.
        boolean imperial = !systemDefault && !metric;
        mSystemDefaultCheckbox.setChecked(systemDefault);
        mMetricCheckbox.setChecked(metric);
        mImperialCheckbox.setChecked(imperial);
        mSystemDefaultText.setTextColor(ContextCompat.getColor(getActivity(), systemDefault ? R.color.skf_blue : R.color.black));
        mMetricText.setTextColor(ContextCompat.getColor(getActivity(), metric ? R.color.skf_blue : R.color.black));
        mImperialText.setTextColor(ContextCompat.getColor(getActivity(), imperial ? R.color.skf_blue : R.color.black));
    }
}
