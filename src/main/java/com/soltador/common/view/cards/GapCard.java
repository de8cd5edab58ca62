/*
 * Card fragment for entering a diameter, with a title that shows the current distance unit. User
 * edits arrive through the SKFEditText callback, are stored in mCurrentGapDiameter and are
 * forwarded to the listener. setDiameter pushes values the other way. Both paths compare against
 * the stored value, so an unchanged number is neither written again nor reported again. A click on
 * the whole card is reported as onCardClicked.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.UnitTextHelper;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;

public class GapCard extends FontHandlingFragment {

    public static final String TAG = GapCard.class.getSimpleName();

    private SKFEditText mGapDiameterValue;
    private OnGapCardChangedListener mListener;
    /**
     * Holds the last value seen from either direction and starts at 0.0, so calling
     * setDiameter(0.0) before any edit leaves the field untouched.
     */
    private double mCurrentGapDiameter;
    
    public static GapCard newInstance() {
    	Log.v(TAG, "newInstance()");
        Bundle args = new Bundle();
        GapCard fragment = new GapCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gap_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(GapCard.this);
                }
            }
        });
        TextView title = (TextView) view.findViewById(R.id.gap_id_title);
        title = (TextView)setFont(title, FontHelper.FontStyle.MEDIUM);
        // The title is the coupling-diameter string followed by the distance unit in parentheses,
        // resolved once when the view is created.
        title.setText(getResources().getString(R.string.MachineInfoCouplingDiameterKey) + " (" +
                UnitTextHelper.getDistanceUnitText(getActivity()) + ")");

        mGapDiameterValue = (SKFEditText) view.findViewById(R.id.gap_id_text);
        mGapDiameterValue.registerListener(new SKFEditText.ISKFEditText() {
            @Override
            public void onValueChanged(SKFEditText view, String text, double value) {
                // This is an exact double comparison. Because the value is stored before the
                // listener is notified, a later setDiameter with the same number will not write it
                // back into the field.
                if (mCurrentGapDiameter != value) {
                    mCurrentGapDiameter = value;
                    if (mListener != null) {
                        mListener.onDiameterChanged(mCurrentGapDiameter);
                    }
                }
            }

            @Override
            public void onFocusChanged(SKFEditText view, boolean focused) {
                // Do nothing
            }
        });
    }

    /**
     * Needs onViewCreated to have run first, because it writes straight into mGapDiameterValue.
     */
    public void setDiameter(double diameterMeters) {
        Log.v(TAG, "setDiameter() " + diameterMeters);
        if(mCurrentGapDiameter != diameterMeters) {
            mCurrentGapDiameter = diameterMeters;
            mGapDiameterValue.setValue(mCurrentGapDiameter);
        }
    }

    public void setListener(OnGapCardChangedListener listener) {
    	Log.v(TAG, "setListener()");
        mListener = listener;
    }

    public interface OnGapCardChangedListener {
        void onCardClicked(GapCard card);
        void onDiameterChanged(double diameterMeters);
    }
}
