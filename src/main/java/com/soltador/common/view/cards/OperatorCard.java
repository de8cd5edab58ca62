/*
 * Fragment card holding one editable operator name field. A host sets a listener and then hears
 * about taps on the card body, changes in whether the name field is focused, and a trimmed name
 * committed on Done or when the field loses focus. mOperatorName caches the last committed or set
 * value, so committing the same text twice (Done, then losing focus) notifies once.
 * setOperatorName fills the field without notifying and, like a commit, needs onViewCreated to
 * have run.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoUnfocusableEditText;

public class OperatorCard extends FontHandlingFragment {

    public static final String TAG = OperatorCard.class.getSimpleName();

    public interface OnOperatorCardChangedListener {

        /**
         * Call back for Operator name select.
         */
        void onOperatorNameChanged(String newVal);

        /**
         * Listens for when this card has focus on it so it can show the card is open
         */
        void onFocusChanged(boolean hasFocus);
        void onCardClicked(OperatorCard operatorCard);
    }

    /**
     * Null until setListener is called; each callback site checks it, so events before then are
     * dropped.
     */
    private OnOperatorCardChangedListener mOnOperatorCardChangedListener;

    /**
     * Card focus state last reported to the listener; FocusListener changes it and calls
     * onFocusChanged only on a flip, so the listener never gets two equal values in a row.
     */
    private boolean mHasFocus;

    /**
     * Already trimmed; null until the first commit or setOperatorName, so the first name committed
     * always differs from it.
     */
    private String mOperatorName;

    private AutoUnfocusableEditText mOperatorNameInput;

    public void setListener(
            OnOperatorCardChangedListener listener) {
        this.mOnOperatorCardChangedListener = listener;
    }

    public static OperatorCard newInstance() {
        Bundle arguments = new Bundle();

        OperatorCard fragment = new OperatorCard();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.operator_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnOperatorCardChangedListener) mOnOperatorCardChangedListener.
                        onCardClicked(OperatorCard.this);
            }
        });
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        mOperatorNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.name), FontHelper.FontStyle.MEDIUM);
        // Calling super first keeps the card's focus reporting before the name is committed on
        // blur.
        mOperatorNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                // Commit the typed name once the field loses focus
                if (!hasFocus) {
                    String name = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(name);
                }
            }
        });
        mOperatorNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only Done commits; returning false leaves the event unconsumed, so the editor's
                // default handling of the action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(name);
                }
                return false;
            }
        });

    }

    /**
     * When the trimmed name differs from mOperatorName, it is cached, reported, and written back
     * so the field shows the trimmed form. Example: typing "  Ann " commits "Ann"; a later blur
     * with the same text finds it equal and does nothing.
     */
    private void updateOperatorName(String name) {
        if (!name.equals(mOperatorName)) {
            mOperatorName = name;

            if (null != mOnOperatorCardChangedListener) {
                mOnOperatorCardChangedListener.onOperatorNameChanged(name);
            }
            mOperatorNameInput.setText(name);
        }
    }

    /**
     * Reports focus to the listener only when the state changes. mNameHasFocus follows the focus
     * of the view with id name.
     */
    public class FocusListener implements View.OnFocusChangeListener {

        protected boolean mNameHasFocus = false;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Focus events from other views leave mNameHasFocus unchanged, and the card state is
            // recomputed from its last value.
            if (v.getId() == R.id.name) {
                mNameHasFocus = hasFocus;
            }

            if (mNameHasFocus == true) {
                // mHasFocus changes only while a listener is set, so focus changes with no
                // listener are not recorded.
                if (null != mOnOperatorCardChangedListener) {

                    if (!mHasFocus) {
                        mHasFocus = true;
                        mOnOperatorCardChangedListener.onFocusChanged(mHasFocus);
                    }
                }
            } else {
                if (null != mOnOperatorCardChangedListener) {

                    if (mHasFocus) {
                        mHasFocus = false;
                        mOnOperatorCardChangedListener.onFocusChanged(mHasFocus);
                    }
                }
            }
        }
    }

    /**
     * operatorName must be non-null. It is trimmed and cached without calling
     * onOperatorNameChanged, so a later Done or blur with the same text is not reported.
     */
    public void setOperatorName(String operatorName) {
        operatorName = operatorName.trim();
        if (!operatorName.equals(mOperatorName)) {
            mOperatorName = operatorName;
            mOperatorNameInput.setText(operatorName);
        }
    }
}
