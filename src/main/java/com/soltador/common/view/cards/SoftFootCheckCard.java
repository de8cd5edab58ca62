/*
 * Tracks whether a soft foot check was performed, shown as a checkbox and a label whose colour
 * follows the state. Tapping the label flips the stored flag through setSoftFootCheckPerformed,
 * which keeps the checkbox, the label colour and mIsPerformed in step, and then tells the
 * listener. isChecked reads the flag, not the checkbox.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class SoftFootCheckCard extends FontHandlingFragment {
    public static final String TAG = SoftFootCheckCard.class.getSimpleName();

    private OnSoftFootCardCardChangedListener mOnSoftFootCardCardChangedListener;

    private CheckBox mCheck;
    private TextView mText;

    public void setListener(OnSoftFootCardCardChangedListener onNotesCardChangedListener) {
        mOnSoftFootCardCardChangedListener = onNotesCardChangedListener;
    }

    /**
     * Starts false, and setSoftFootCheckPerformed is the only method that changes it.
     */
    private boolean mIsPerformed;

    public static SoftFootCheckCard newInstance() {
        Bundle args = new Bundle();
        SoftFootCheckCard fragment = new SoftFootCheckCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.soft_foot_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mText = (TextView) setFont(view.findViewById(R.id.softfoot_text), FontHelper.FontStyle.BOLD);
        mCheck = (CheckBox) view.findViewById(R.id.softfoot_check);

        // Only the label gets a click handler here; the checkbox itself is not wired.
        if (mText != null) {
            mText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is flipped before the listener runs, so isChecked already returns
                    // the new value inside onCardClicked.
                    setSoftFootCheckPerformed(!mIsPerformed);
                    if (mOnSoftFootCardCardChangedListener != null) {
                        mOnSoftFootCardCardChangedListener.onCardClicked(SoftFootCheckCard.this);
                    }
                }
            });
        }
    }


    public boolean isChecked() {
        return mIsPerformed;
    }

    /**
     * This does nothing when the value is unchanged. An early call with false therefore leaves the
     * checkbox and colour at their layout defaults. It touches the views, so it must follow
     * onViewCreated.
     */
    public void setSoftFootCheckPerformed(boolean isPerformed) {
        if (isPerformed != mIsPerformed) {
            mCheck.setChecked(isPerformed);
            if (isPerformed)
                mText.setTextColor(this.getResources().getColor(R.color.skf_blue));
            else
                mText.setTextColor(this.getResources().getColor(R.color.black));


            mIsPerformed = isPerformed;
        }
    }

    public interface OnSoftFootCardCardChangedListener {
        void onCardClicked(SoftFootCheckCard softFootCard);
    }
}
