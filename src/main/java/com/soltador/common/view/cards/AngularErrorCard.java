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

/**
 * Card choosing how the angular error is shown: as a gap over the coupling diameter, or as an
 * angle in the display unit. The two rows act as a pair of exclusive checkboxes.
 */
public class AngularErrorCard extends FontHandlingFragment implements View.OnClickListener {
    public static final String TAG = AngularErrorCard.class.getSimpleName();

    public enum AngularErrorType {
        GAP,
        RAD
    }

    private TextView mGapText;
    private CheckBox mGapCheckbox;
    private TextView mRadText;
    private CheckBox mRadCheckbox;

    /**
     * Null until the first setAngularErrorType call, so that first call always updates both rows.
     */
    private AngularErrorType mType;
    private OnAngularErrorCardCardChangedListener mListener;

    public interface OnAngularErrorCardCardChangedListener {
        void onCardClicked(AngularErrorCard card);

        void onAngularErrorTypeChanged(AngularErrorType type);
    }

    public static AngularErrorCard newInstance() {
        Bundle args = new Bundle();
        AngularErrorCard fragment = new AngularErrorCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnAngularErrorCardCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.angular_error_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mGapText = (TextView) setFont(view.findViewById(R.id.gap_text), FontHelper.FontStyle.BOLD);
        mGapCheckbox = (CheckBox) view.findViewById(R.id.gap_check);
        view.findViewById(R.id.gap_row).setOnClickListener(this);

        mRadText = (TextView) setFont(view.findViewById(R.id.rad_text), FontHelper.FontStyle.BOLD);
        mRadCheckbox = (CheckBox) view.findViewById(R.id.rad_check);
        view.findViewById(R.id.rad_row).setOnClickListener(this);

        // Fills the angle text as soon as the views exist. Earlier calls do nothing, because
        // mRadText is still null then.
        updatemRadText();
    }

    @Override
    public void onClick(View v) {
        // Any row other than the gap row counts as the angle row.
        AngularErrorType type = v.getId() == R.id.gap_row ? AngularErrorType.GAP : AngularErrorType.RAD;
        // The views update before the listener hears of the change. The listener is told even when
        // the tapped type was already selected.
        setAngularErrorType(type);
        if (mListener != null) {
            mListener.onAngularErrorTypeChanged(type);
        }
    }

    /**
     * Shows the type without notifying the listener; the views must exist.
     */
    public void setAngularErrorType(AngularErrorType type) {
        // Repeating the current type leaves the checkboxes and colours as they are.
        if (type != mType) {
            boolean gap = type == AngularErrorType.GAP;
            mGapCheckbox.setChecked(gap);
            mRadCheckbox.setChecked(!gap);
            mGapText.setTextColor(ContextCompat.getColor(getActivity(), gap ? R.color.skf_blue : R.color.black));
            mRadText.setTextColor(ContextCompat.getColor(getActivity(), gap ? R.color.black : R.color.skf_blue));
            mType = type;
        }
    }

    /**
     * Writes the current angle unit into the angle row, after the display unit changed.
     */
    public void updatemRadText() {
        // Either may be missing before the view is created or after the fragment is detached. The
        // text is then left unchanged.
        if (mRadText != null && getActivity() != null) {
            mRadText.setText(getString(R.string.AngularErrorRadKey, ValueFormatter.getInstance(getActivity()).getAngleUnit()));
        }
    }
}
