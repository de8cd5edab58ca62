/*
 * Base fragment for cards whose root view is a CardView, tracking whether focus sits anywhere
 * inside the card. onViewCreated gives every focusable descendant a FocusListener. On each focus
 * change the listener rescans the whole card. Only when the card-level state flips does it store
 * the new state and tell the registered listener.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.soltador.common.fragment.FontHandlingFragment;

import java.util.ArrayList;

public abstract class FocusableCard extends FontHandlingFragment {

    private static final String TAG = FocusableCard.class.getSimpleName();

    private CardView mCard;
    private boolean mHasFocus;
    private OnCardFocusChangedListener mOnCardFocusChangedListener;

    public interface OnCardFocusChangedListener {
        void onFocusChanged(boolean hasFocus);
    }

    public FocusableCard() {
    }

    public void setListener(OnCardFocusChangedListener listener) {
        mOnCardFocusChangedListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses must inflate a CardView as their root view; any other root throws a
        // RuntimeException before any focus listener is attached.
        if (view instanceof CardView) {
            mCard = (CardView)view;
        } else {
            throw new RuntimeException("You cannot have a card that is NOT an instance of CardView");
        }
        ArrayList<View> focusables = mCard.getFocusables(View.FOCUS_DOWN);
        for (int i = 0; i < focusables.size(); i++) {
            // A View holds a single OnFocusChangeListener, so this replaces any listener these
            // views already had.
            focusables.get(i).setOnFocusChangeListener(new FocusListener());
        }
    }

    public class FocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ArrayList<View> focusables = mCard.getFocusables(View.FOCUS_DOWN);
            boolean foundFocus = false;
            for (int i = 0; i < focusables.size(); i++) {
                if (focusables.get(i).hasFocus()) {
                    foundFocus = true;
                    break;
                }
            }
            // hasFocus() here is the card's stored state, not the parameter, so the callback fires
            // only when the card as a whole gains or loses focus.
            if (foundFocus != hasFocus()) {
                mHasFocus = foundFocus;
                if(mOnCardFocusChangedListener != null) {
                    mOnCardFocusChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }

    public boolean hasFocus() {
        return mHasFocus;
    }

}
