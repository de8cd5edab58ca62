package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

/**
 * Card with two switches: automatic measurement, and fixed measuring positions (shown only where
 * the app uses fixed positions). Tapping a row toggles its switch.
 */
public class MeasurementOptionsCard extends FontHandlingFragment implements View.OnClickListener {
    public static final String TAG = MeasurementOptionsCard.class.getSimpleName();

    private TextView mAutoMeasureText;
    private Switch mAutoMeasureSwitch;
    private TextView mFixedPositionsText;
    private Switch mFixedPositionsSwitch;

    private OnMeasurementOptionsCardChangedListener mListener;

    public interface OnMeasurementOptionsCardChangedListener {
        void onCardClicked(MeasurementOptionsCard card);

        void onAutomaticMeasurementChanged(boolean autoMeasure);

        void onFixedPositionsChanged(boolean fixedPositions);
    }

    public static MeasurementOptionsCard newInstance() {
        Bundle args = new Bundle();
        MeasurementOptionsCard fragment = new MeasurementOptionsCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnMeasurementOptionsCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.measurement_options_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mAutoMeasureText = (TextView) setFont(view.findViewById(R.id.auto_measure_text), FontHelper.FontStyle.BOLD);
        mAutoMeasureSwitch = (Switch) view.findViewById(R.id.auto_measure_switch);
        view.findViewById(R.id.auto_measure_row).setOnClickListener(this);

        mFixedPositionsText = (TextView) setFont(view.findViewById(R.id.fixed_positions_text), FontHelper.FontStyle.BOLD);
        mFixedPositionsSwitch = (Switch) view.findViewById(R.id.fixed_positions_switch);
        View fixedRow = view.findViewById(R.id.fixed_positions_row);
        fixedRow.setOnClickListener(this);
        // The row is hidden where the uses_fixed_positions resource is false. useFixedPositions
        // still sets its switch then.
        fixedRow.setVisibility(getResources().getBoolean(R.bool.uses_fixed_positions) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.auto_measure_row) {
            // The new value is the inverse of the switch as shown. The switch must therefore
            // reflect the stored setting before the card is used.
            boolean autoMeasure = !mAutoMeasureSwitch.isChecked();
            // The views change before the listener is notified.
            useAutomaticMeasurement(autoMeasure);
            if (mListener != null) {
                mListener.onAutomaticMeasurementChanged(autoMeasure);
            }
        } else if (v.getId() == R.id.fixed_positions_row) {
            boolean fixedPositions = !mFixedPositionsSwitch.isChecked();
            useFixedPositions(fixedPositions);
            if (mListener != null) {
                mListener.onFixedPositionsChanged(fixedPositions);
            }
        }
    }

    /**
     * Shows the value without notifying the listener; the views must exist.
     */
    public void useAutomaticMeasurement(boolean autoMeasure) {
        mAutoMeasureSwitch.setChecked(autoMeasure);
        mAutoMeasureText.setTextColor(ContextCompat.getColor(getActivity(), autoMeasure ? R.color.skf_blue : R.color.black));
    }

    /**
     * Shows the value without notifying the listener. The views must exist, even when the row is
     * hidden.
     */
    public void useFixedPositions(boolean fixedPositions) {
        mFixedPositionsSwitch.setChecked(fixedPositions);
        mFixedPositionsText.setTextColor(ContextCompat.getColor(getActivity(), fixedPositions ? R.color.skf_blue : R.color.black));
    }
}
