package com.soltador.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field that hands its text to a listener when editing ends: when it loses focus, the
 * keyboard's Done/Next key is pressed or the keyboard is closed with Back. Text left blank is reset
 * to what it was before editing began, so a value can be changed but not erased.
 */
public class AutoResettingEditText extends AppCompatEditText {

    public interface AutomaticSaveListener {
        void onPerformSave(String text);
    }

    private AutomaticSaveListener mAutomaticSaveListener;

    /**
     * The text when editing began; blank text is reset to it.
     */
    private String mTextBeforeEditing;

    public AutoResettingEditText(Context context) {
        super(context);
    }

    public AutoResettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResettingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAutomaticSaveListener(AutomaticSaveListener listener) {
        mAutomaticSaveListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Records the baseline each time editing starts.
            mTextBeforeEditing = String.valueOf(getText());
        } else {
            // Every loss of focus saves, even when the text is unchanged.
            performSave();
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Saves before the default action runs. With Next, the focus move that follows can save
        // again through onFocusChanged.
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_NEXT) {
            performSave();
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts only on key-up while focused; clearing focus triggers the save in onFocusChanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void performSave() {
        // Text of only whitespace also counts as blank.
        if (String.valueOf(getText()).trim().isEmpty() && mTextBeforeEditing != null) {
            setText(mTextBeforeEditing);
        }
        // The saved text becomes the new baseline, and the listener gets the text after any reset.
        mTextBeforeEditing = String.valueOf(getText());
        if (mAutomaticSaveListener != null) {
            mAutomaticSaveListener.onPerformSave(mTextBeforeEditing);
        }
    }
}
