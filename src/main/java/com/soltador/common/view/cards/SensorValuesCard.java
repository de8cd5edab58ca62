/*
 * Fragment card with one row that turns the display of sensor values on or off. A tap anywhere on
 * the row flips the stored flag, recolours the label, sets the switch and tells the listener.
 * showSensorValues applies a host-given state the same way but does not tell the listener.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SensorValuesCard extends FontHandlingFragment {
    public static final String TAG = SensorValuesCard.class.getSimpleName();

    private Switch mSensorValuesSwitch;
    private TextView mSensorValuesText;
    /**
     * The on/off state; it starts false. The switch and label colour mirror it and change only
     * together with it.
     */
    private boolean mSensorValues;

    private OnSensorValuesCardCardChangedListener mOnSensorValuesCardCardChangedListener;

    public interface OnSensorValuesCardCardChangedListener {
        void onCardClicked(SensorValuesCard card);

        void onChangedShowSensorValues(boolean showSensorValuesCard);
    }

    public void setListener(OnSensorValuesCardCardChangedListener onSensorValuesCardCardChangedListener) {
        mOnSensorValuesCardCardChangedListener = onSensorValuesCardCardChangedListener;
    }

    public static SensorValuesCard newInstance() {
        Bundle args = new Bundle();
        SensorValuesCard fragment = new SensorValuesCard();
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
        return inflater.inflate(R.layout.sensor_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mSensorValuesText = (TextView) setFont(view.findViewById(R.id.sensor_values_text), FontHelper.FontStyle.BOLD);
        mSensorValuesSwitch = (Switch) view.findViewById(R.id.sensor_values_switch);
        view.findViewById(R.id.sensor_values_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSensorValues();
            }
        });
    }


    /**
     * User path: it always flips the state and always notifies, so each tap produces one
     * onChangedShowSensorValues call with the new value. Example: with false stored, a tap makes
     * it true, turns the label skf_blue, checks the switch and sends true.
     */
    private void toggleSensorValues() {
        mSensorValues = !mSensorValues;
        if (mSensorValues) {
            mSensorValuesText.setTextColor(getResources().getColor(R.color.skf_blue));
        } else {
            mSensorValuesText.setTextColor(getResources().getColor(R.color.black));
        }
        mSensorValuesSwitch.setChecked(mSensorValues);

        if (mOnSensorValuesCardCardChangedListener != null) {
            mOnSensorValuesCardCardChangedListener.onChangedShowSensorValues(mSensorValues);
        }
    }

    /**
     * Host path: it does nothing when the value already matches and never notifies, so pushing a
     * saved setting causes no callback. It touches the label and switch, so onViewCreated must
     * have run.
     */
    public void showSensorValues(boolean showSensorValues) {
        if (showSensorValues != mSensorValues) {
            mSensorValues = showSensorValues;
            if (mSensorValues) {
                mSensorValuesText.setTextColor(getResources().getColor(R.color.skf_blue));
            } else {
                mSensorValuesText.setTextColor(getResources().getColor(R.color.black));
            }
            mSensorValuesSwitch.setChecked(showSensorValues);
        }
    }
}
