package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

/**
 * Card with a switch for the extended filter and a seek bar for its length, shown while the filter
 * is on. The listener receives filter lengths, from MIN_LENGTH to MAX_LENGTH, not raw progress.
 */
public class ExtendedFilterCard extends FontHandlingFragment {
    public static final String TAG = ExtendedFilterCard.class.getSimpleName();

    /**
     * The seek bar runs from 0 to MAX_LENGTH - MIN_LENGTH, and a length is progress + MIN_LENGTH.
     * Progress 0..8 gives lengths 2..10, and progress 3 is length 5.
     */
    private static final int MIN_LENGTH = 2;
    private static final int MAX_LENGTH = 10;

    private TextView mExtendedFilterText;
    private Switch mExtendedFilterSwitch;
    private View mLengthRow;
    private TextView mLengthText;
    private SeekBar mLengthSeekBar;
    private boolean mExtendedFilter;

    private OnExtendedFilterCardCardChangedListener mListener;

    public interface OnExtendedFilterCardCardChangedListener {
        void onCardClicked(ExtendedFilterCard card);

        void onToggledExtendedFilter(boolean extendedFilter);

        void onSeekbarUpdated(int progress);

        void onSeekbarStarted(int progress);

        void onSeekbarFinished(int progress);
    }

    public static ExtendedFilterCard newInstance() {
        Bundle args = new Bundle();
        ExtendedFilterCard fragment = new ExtendedFilterCard();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnExtendedFilterCardCardChangedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.extended_filter_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mExtendedFilterText = (TextView) setFont(view.findViewById(R.id.extended_filter_text), FontHelper.FontStyle.BOLD);
        mExtendedFilterSwitch = (Switch) view.findViewById(R.id.extended_filter_switch);
        view.findViewById(R.id.extended_filter_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from mExtendedFilter rather than from the switch. The flag starts false
                // until useExtendedFilter is called.
                useExtendedFilter(!mExtendedFilter);
                if (mListener != null) {
                    mListener.onToggledExtendedFilter(mExtendedFilter);
                }
            }
        });

        mLengthRow = view.findViewById(R.id.filter_length_row);
        mLengthText = (TextView) setFont(view.findViewById(R.id.filter_length_text), FontHelper.FontStyle.MEDIUM);
        mLengthSeekBar = (SeekBar) view.findViewById(R.id.filter_length_seekbar);
        mLengthSeekBar.setMax(MAX_LENGTH - MIN_LENGTH);
        mLengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for setProgress calls, where fromUser is false. The label updates, but
                // the listener hears only of user drags.
                showLength(progress + MIN_LENGTH);
                if (fromUser && mListener != null) {
                    mListener.onSeekbarUpdated(progress + MIN_LENGTH);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    // Start and end of a drag are reported as lengths, not as raw progress.
                    mListener.onSeekbarStarted(seekBar.getProgress() + MIN_LENGTH);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onSeekbarFinished(seekBar.getProgress() + MIN_LENGTH);
                }
            }
        });
    }

    /**
     * Shows the switch state without notifying the listener; the views must exist.
     */
    public void useExtendedFilter(boolean extendedFilter) {
        mExtendedFilter = extendedFilter;
        mExtendedFilterSwitch.setChecked(extendedFilter);
        mExtendedFilterText.setTextColor(ContextCompat.getColor(getActivity(), extendedFilter ? R.color.skf_blue : R.color.black));
        mLengthRow.setVisibility(extendedFilter ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the length without notifying the listener; values outside the range are clamped.
     */
    public void setExtendedFilterLength(int length) {
        // For example, 12 becomes length 10 at progress 8, and 0 becomes length 2 at progress 0.
        int clamped = Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, length));
        mLengthSeekBar.setProgress(clamped - MIN_LENGTH);
        // setProgress gives no callback when the progress is unchanged, so the label is set here
        // directly.
        showLength(clamped);
    }

    private void showLength(int length) {
        mLengthText.setText(getString(R.string.FilterLengthKey, length));
    }
}
