/*
 * An editable field that paints a prefix string at its start, using an inner drawable installed as
 * the start compound drawable. onDraw records the first line's baseline before the superclass
 * draws. The drawable reads that value and the shared mTextPaint to place and style the prefix.
 * Text size is 50 where the isMobile resource is true and 30 otherwise, always with FontLoader
 * font 0.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

public class PrefixedEditText extends AutoUnfocusableEditText
{
    private static final String TAG = PrefixedEditText.class.getSimpleName();
    /**
     * This paint is shared with TagDrawable. draw and getIntrinsicWidth both set its size and
     * typeface before using it.
     */
    TextPaint mTextPaint =  new TextPaint();
    int mLine0Baseline;
    float mFontHeight;
    Rect line0bounds = new Rect();
    TagDrawable left = new TagDrawable();

    public PrefixedEditText(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
        setCompoundDrawablesRelative(left, null, null, null);
    }

    public void setPrefix(String prefix)
    {
    	Log.d(TAG, "setPrefix: " + prefix);
        left.setText(prefix);
        // Passing the drawable again makes the TextView update its compound drawables for the new
        // text.
        setCompoundDrawablesRelative(left, null, null, null);
    }

    @Override
    public void onDraw (Canvas canvas) 
    {
        // The baseline must be stored before super.onDraw, because that call draws the compound
        // drawables and TagDrawable.draw reads mLine0Baseline.
        mLine0Baseline = getLineBounds(0, line0bounds); // returns baseline of line 0
        super.onDraw(canvas);
    }

    /**
     * This is an inner class because it reads the enclosing view's resources, context, paint and
     * baseline.
     */
    public class TagDrawable extends Drawable
    {
        public String text = "";
        public float padding = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics() );

        public void setText ( String text ) {
            this.text = text;
            setBounds(100, 100, 100, 100);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas)
        {
            if(mTextPaint != null)
            {
            	Log.d(TAG, "draw: mTextPaint not null ");
            	if (getResources().getBoolean(R.bool.isMobile)) 
            	{
            		Log.d(TAG, "draw: isMobile");
            		mTextPaint.setTextSize(50);            	
            	}
            	else 
            	{
            		Log.d(TAG, "draw: isTablet");
            		mTextPaint.setTextSize(30);            		
            	}
            	mTextPaint.setTypeface(FontLoader.getTypeface(getContext(), 0));

            }
            Log.d(TAG, "draw: padding " + padding + " getIntrinsicWidth " + getIntrinsicWidth() + " getIntrinsicHeight() " + getIntrinsicHeight() );
            // The prefix starts at x = 0. Its y is the stored line-0 baseline shifted by the top
            // edge of the canvas clip.
            canvas.drawText(text, 0, mLine0Baseline + canvas.getClipBounds().top, mTextPaint );
        }

        @Override
        public int getIntrinsicHeight()
        { 
            return (int)mFontHeight;
        }

        @Override
        public int getIntrinsicWidth()
        { 
            // Width is measured with the same size and typeface that draw uses.
            mTextPaint.setTextSize(getResources().getBoolean(R.bool.isMobile) ? 50 : 30);
            mTextPaint.setTypeface(FontLoader.getTypeface(getContext(), 0));
            return (int)mTextPaint.measureText(text);
        }

        @Override
        public int getOpacity()
        {
            return 1;
        }

        @Override
        public void setAlpha(int alpha)
        {
            // not implemented
        } 

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            // not implemented
        }
    }

    @Override
    public void setTypeface(Typeface tf) 
    {
        super.setTypeface(tf);
        if(mTextPaint != null)
        {        	
        	mTextPaint.setTypeface(FontLoader.getTypeface(getContext(), 0));
        	// A typeface change resets the prefix paint to font 0 at size 50 and posts a redraw.
        	// draw then picks the size from isMobile again.
        	mTextPaint.setTextSize(50);
        }
        postInvalidate();
    }
}
