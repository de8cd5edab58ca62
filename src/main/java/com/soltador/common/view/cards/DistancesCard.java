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

/**
 * Card for the machine's distances: stationary unit to coupling (only shown for a TKSA 71),
 * coupling to movable unit, movable unit to front feet and front feet to back feet. A value is
 * reported when its field is left or confirmed and it differs from the value the card holds.
 */
public class DistancesCard extends FontHandlingFragment {

    public static final String TAG = DistancesCard.class.getSimpleName();

    private static final String ARG_USES_TKSA71 = "uses_tksa71";

    /**
     * Indexes into mDistances and mFields. The switch in onDistanceEdited relies on this order,
     * and its default branch stands for F1_TO_F2.
     */
    private static final int S_TO_C = 0;
    private static final int C_TO_M = 1;
    private static final int M_TO_F1 = 2;
    private static final int F1_TO_F2 = 3;

    public interface OnDistancesCardChangedListener {
        void focusChanged(boolean hasFocus);

        void onNewDistanceStoC(double distance);

        void onNewDistanceCtoM(double distance);

        void onNewDistanceMtoF1(double distance);

        void onNewDistanceF1toF2(double distance);

        void onCardClicked(DistancesCard card);
    }

    private OnDistancesCardChangedListener mListener;

    /**
     * The distances in meters, indexed by S_TO_C .. F1_TO_F2.
     */
    private final double[] mDistances = new double[4];
    /**
     * Null until onViewCreated, so values set before then are kept only in mDistances.
     */
    private final SKFEditText[] mFields = new SKFEditText[4];
    private View mStoCRow;
    private boolean mUsesTksa71;

    public static DistancesCard newInstance(boolean usesTksa71) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_USES_TKSA71, usesTksa71);
        DistancesCard fragment = new DistancesCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnDistancesCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUsesTksa71 = getArguments().getBoolean(ARG_USES_TKSA71);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.distances_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(DistancesCard.this);
                }
            }
        });

        TextView title = (TextView) setFont(view.findViewById(R.id.distances_title), FontHelper.FontStyle.MEDIUM);
        title.setText(getString(R.string.DistancesKey) + " (" + UnitTextHelper.getDistanceUnitText(getActivity()) + ")");

        mStoCRow = view.findViewById(R.id.distance_stoc_row);
        bindField(view, R.id.distance_stoc, S_TO_C);
        bindField(view, R.id.distance_ctom, C_TO_M);
        bindField(view, R.id.distance_mtof1, M_TO_F1);
        bindField(view, R.id.distance_f1tof2, F1_TO_F2);
        // Applies the visibility from the arguments, or from a setUsesTksa71 call made before the
        // view existed.
        setUsesTksa71(mUsesTksa71);
    }

    private void bindField(View view, int id, final int index) {
        SKFEditText field = (SKFEditText) view.findViewById(id);
        // Seeds the field with the held value, so lengths set before the view existed still show.
        field.setValue(mDistances[index]);
        field.registerListener(new SKFEditText.ISKFEditText() {
            @Override
            public void onValueChanged(SKFEditText view, String mode, double value) {
                onDistanceEdited(index, value);
            }

            @Override
            public void onFocusChanged(SKFEditText view, boolean hasFocus) {
                if (mListener != null) {
                    mListener.focusChanged(hasFocus);
                }
            }
        });
        mFields[index] = field;
    }

    private void onDistanceEdited(int index, double value) {
        Log.v(TAG, "onDistanceEdited(" + index + ", " + value + ")");
        // Unchanged values are not reported. The array starts at 0.0, so entering 0 into a fresh
        // field sends nothing.
        if (mDistances[index] == value) {
            return;
        }
        // Stored even without a listener, so entering the same value again after a listener is set
        // is not reported.
        mDistances[index] = value;
        if (mListener == null) {
            return;
        }
        switch (index) {
            case S_TO_C:
                mListener.onNewDistanceStoC(value);
                break;
            case C_TO_M:
                mListener.onNewDistanceCtoM(value);
                break;
            case M_TO_F1:
                mListener.onNewDistanceMtoF1(value);
                break;
            default:
                mListener.onNewDistanceF1toF2(value);
                break;
        }
    }

    /**
     * Stores before touching the field. If the field echoes the value through onValueChanged,
     * onDistanceEdited then sees it unchanged and reports nothing. This method itself never
     * notifies the listener.
     */
    private void setDistance(int index, double meters) {
        mDistances[index] = meters;
        if (mFields[index] != null) {
            mFields[index].setValue(meters);
        }
    }

    public void setLengthStoC(double meters) {
        setDistance(S_TO_C, meters);
    }

    public void setLengthCtoM(double meters) {
        setDistance(C_TO_M, meters);
    }

    public void setLengthMtoF1(double meters) {
        setDistance(M_TO_F1, meters);
    }

    public void setLengthF1toF2(double meters) {
        setDistance(F1_TO_F2, meters);
    }

    public double getDistanceCtoM() {
        return mDistances[C_TO_M];
    }

    public double getDistanceMtoF1() {
        return mDistances[M_TO_F1];
    }

    /**
     * The stationary unit to coupling distance is only asked for with a TKSA 71.
     */
    public void setUsesTksa71(boolean usesTksa71) {
        mUsesTksa71 = usesTksa71;
        // Before the view exists only the flag is kept, and onViewCreated applies it.
        if (mStoCRow != null) {
            mStoCRow.setVisibility(usesTksa71 ? View.VISIBLE : View.GONE);
        }
    }
}
