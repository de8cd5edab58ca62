package com.soltador.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Single-line text view that shrinks its text, down to a minimum size, until it fits its width,
 * and grows it back to the size it was given when there is room again.
 */
public class AutoAdjustingTextView extends AppCompatTextView {

    /**
     * Lower bound in sp; the constructor converts it to pixels.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoAdjustingTextView(Context context) {
        this(context, null);
    }

    public AutoAdjustingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoAdjustingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
        // The size from XML or the style becomes the largest size the text may take.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    /**
     * A size set from outside becomes the size the text starts from.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels, so the maximum is kept in pixels whatever unit the caller
        // used.
        mMaxTextSize = getTextSize();
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    /**
     * Picks the largest size from the original size down to the minimum at which the text fits;
     * before the first layout (no width yet) nothing changes.
     */
    private void adjustTextSize() {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the width is 0, so the size is left untouched.
        if (available <= 0 || mMaxTextSize <= 0) {
            return;
        }
        String text = String.valueOf(getText());
        // A copy, so trial sizes do not change the paint the view draws with.
        Paint paint = new Paint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // Shrinks in 1 px steps and stops at the minimum, even if the text still overflows there.
        while (size > mMinTextSize && paint.measureText(text) > available) {
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }
        // Skipped when nothing changed, to avoid a needless relayout.
        if (size != getTextSize()) {
            // Calls super so that the override does not overwrite mMaxTextSize with the shrunken
            // size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
