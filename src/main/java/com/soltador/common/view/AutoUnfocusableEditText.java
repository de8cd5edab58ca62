package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that gives up its focus when the user presses the keyboard's done action or closes the
 * keyboard with back, so that the cards' "commit on focus loss" listeners run.
 */
public class AutoUnfocusableEditText extends AppCompatEditText {

    public AutoUnfocusableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onEditorAction(int actionCode) {
        // The default action runs first. Only Done gives up focus, not Next.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            unfocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back on key-up gives up focus whether or not the keyboard is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            unfocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void unfocus() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // Clearing focus is what runs the focus-loss listeners.
        clearFocus();
    }
}
