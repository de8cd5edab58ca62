package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

/**
 * Card showing the stored measuring units (model and both serial numbers, or demo units when none
 * is stored); its button asks the listener to open the device selection.
 */
public class MeasuringHardwareCard extends FontHandlingFragment {
    public static final String TAG = MeasuringHardwareCard.class.getSimpleName();

    private TextView mModelText;
    private TextView mSerialSText;
    private TextView mSerialMText;

    private OnMeasuringHardwareCardChangedListener mListener;

    public interface OnMeasuringHardwareCardChangedListener {
        void onCardClicked(MeasuringHardwareCard card);

        void onSelectHardware();
    }

    public static MeasuringHardwareCard newInstance() {
        Bundle args = new Bundle();
        MeasuringHardwareCard fragment = new MeasuringHardwareCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnMeasuringHardwareCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.measuring_hardware_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mModelText = (TextView) setFont(view.findViewById(R.id.model_text), FontHelper.FontStyle.BOLD);
        mSerialSText = (TextView) setFont(view.findViewById(R.id.serial_s_text), FontHelper.FontStyle.MEDIUM);
        mSerialMText = (TextView) setFont(view.findViewById(R.id.serial_m_text), FontHelper.FontStyle.MEDIUM);
        // The button is clickable and handles its own taps. Pressing it asks for device selection
        // without also counting as a tap on the card.
        setFont(view.findViewById(R.id.select_hardware_button), FontHelper.FontStyle.BOLD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectHardware();
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(MeasuringHardwareCard.this);
                }
            }
        });
    }

    /**
     * A null or empty model means no units are stored: demo units are used.
     */
    public void setModel(String model) {
        // Needs the views from onViewCreated. Null and empty models both show the demo units text.
        mModelText.setText(TextUtils.isEmpty(model) ? getString(R.string.DemoUnitsKey) : model);
    }

    public void setSerialS(String serial) {
        // A null or empty serial shows as "-". setSerialM does the same for the movable unit.
        mSerialSText.setText(getString(R.string.SerialStationaryKey, TextUtils.isEmpty(serial) ? "-" : serial));
    }

    public void setSerialM(String serial) {
        mSerialMText.setText(getString(R.string.SerialMovableKey, TextUtils.isEmpty(serial) ? "-" : serial));
    }
}
