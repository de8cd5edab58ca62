/*
 * Shows the alignment tolerance on a card: a speed string plus the maximum angular error and
 * offset. The angle and offset titles get their units from ValueFormatter in onViewCreated.
 * setTolerance formats the numbers with the same formatter, so values and titles use matching
 * units. setTolerance writes to views found in onViewCreated, so it must be called after that.
 * Taps on the card go to the listener.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public class ToleranceCard extends FontHandlingFragment {
    private final static String TAG = ToleranceCard.class.getSimpleName();

    private OnToleranceCardChangedListener mListener;
    private TextView mToleranceRpm;
    private TextView mAngularError;
    private TextView mOffset;
    private String mRpm;
    /**
     * The raw, unformatted limits as passed to setTolerance.
     */
    private double mAcceptableAngleTolerance;
    private double mAcceptableOffsetTolerance;
    private CardView mCardView;

    public static ToleranceCard newInstance() {
        Bundle args = new Bundle();
        ToleranceCard fragment = new ToleranceCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tolerances_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ValueFormatter formatter = ValueFormatter.getInstance(getActivity());

        // The layout's root view is cast to CardView, so tolerances_card must have a CardView at
        // its root.
        mCardView = (CardView) view;

        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(ToleranceCard.this);
                }
            }
        });

        // The angle and offset titles are filled from format strings that take the unit from the
        // formatter.
        setFont(view.findViewById(R.id.tolerances_title), FontHelper.FontStyle.MEDIUM);
        setFont(view.findViewById(R.id.speed_title), FontHelper.FontStyle.BOLD);
        ((TextView) setFont(view.findViewById(R.id.angular_error_title), FontHelper.FontStyle.BOLD)).setText(getString(R.string.ToleranceAngularErrorKey, formatter.getAngleUnit()));
        ((TextView) setFont(view.findViewById(R.id.offset_title), FontHelper.FontStyle.BOLD)).setText(getString(R.string.ToleranceOffsetKey, formatter.getOffsetUnit()));

        mToleranceRpm = (TextView) setFont(view.findViewById(R.id.speed), FontHelper.FontStyle.BOLD);
        mAngularError = (TextView) setFont(view.findViewById(R.id.angular_error), FontHelper.FontStyle.BOLD);
        mOffset = (TextView) setFont(view.findViewById(R.id.offset), FontHelper.FontStyle.BOLD);
    }

    /**
     * The rpm string is shown as given. Both numbers are stored raw and displayed through the
     * formatter's angle and offset conversions.
     */
    public void setTolerance(String rpm, double maxAngularError, double maxOffset) {
        Log.d(TAG, "setTolerance(" + rpm + ", " + maxAngularError + ", " + maxOffset + ")");
        ValueFormatter formatter = ValueFormatter.getInstance(getActivity());

        mRpm = rpm;
        mAcceptableAngleTolerance = maxAngularError;
        mAcceptableOffsetTolerance = maxOffset;

        mToleranceRpm.setText(rpm);
        mAngularError.setText(formatter.fromAngleValue(maxAngularError, false));
        mOffset.setText(formatter.fromOffsetValue(maxOffset, false));
    }

    public String getRpm() {
        return mRpm;
    }

    /**
     * Null until onViewCreated has run.
     */
    public CardView getCardView() {
        return mCardView;
    }
    public void setListener(OnToleranceCardChangedListener onToleranceCardChangedListener) {
        mListener = onToleranceCardChangedListener;
    }

    public interface OnToleranceCardChangedListener {
        void onCardClicked(ToleranceCard toleranceCard);
    }
}
