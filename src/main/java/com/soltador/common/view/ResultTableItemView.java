/*
 * Shows one result cell: a value label aligned left and a tolerance mark aligned right, both built
 * in code. init takes android:text as the starting value, then applies android:textSize and
 * android:textColor from the ResultTableItemView styleable to both labels. The two-argument
 * setValue shows a green check mark when the value is inside tolerance and a red cross otherwise.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;

public class ResultTableItemView extends RelativeLayout {
	private static final String TAG = ResultTableItemView.class.getSimpleName();

	private TextView mValue;
	private TextView mInsideTolerance;

	private static final String OK = "\u2713";
	private static final String FAIL = "\u2717";
	private static final float MARGIN_RIGHT_DP = 5.0f;

	public ResultTableItemView(Context context) {
		super(context);
		init(context, null);
	}

	public ResultTableItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ResultTableItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.text });
        CharSequence text = a.getText(0);

        LayoutParams rp1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mValue = new TextView(context);
        mValue.setText(text);
        addView(mValue, rp1);

        LayoutParams rp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels and truncates, so density 1.5 gives 7 px.
		rp2.rightMargin = (int) (MARGIN_RIGHT_DP * scale);
        mInsideTolerance = new TextView(context);
        addView(mInsideTolerance, rp2);

        if (attrs != null) {
            // The size stays 14 when no size attribute is given or when it is not written in sp.
            float fontSize = 14;
            ColorStateList colors = null;
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.ResultTableItemView, 0, 0);

            try {
				String size = ta.getString(R.styleable.ResultTableItemView_android_textSize);
				// Only sp strings are parsed. "18sp" loses its suffix and becomes 18f, while
				// "12dp" keeps the default 14. setTextSize below reads the number as sp.
				if (!TextUtils.isEmpty(size) && size.endsWith("sp")) {
					fontSize = Float.parseFloat(size.substring(0, size.length() - 2));
				}
                colors = ta.getColorStateList(R.styleable.ResultTableItemView_android_textColor);
            } finally {
            	ta.recycle();
			}

            mValue.setTextSize(fontSize);
            mInsideTolerance.setTextSize(fontSize);

            if (colors != null) {
            	mValue.setTextColor(colors);
            	mInsideTolerance.setTextColor(colors);
            }
        }
	}

	public void setValue(String value, boolean inside) {
		mValue.setText(value);

		if (inside) {
			mInsideTolerance.setTextColor(getResources().getColor(R.color.green_mid));
			mInsideTolerance.setText(OK);
		} else {
			mInsideTolerance.setTextColor(getResources().getColor(R.color.red));
			mInsideTolerance.setText(FAIL);
		}
	}

	/**
	 * Leaves the tolerance mark and its color as they were.
	 */
	public void setValue(String value) {
		mValue.setText(value);
	}
	
	public void setTypeface(Typeface typeface) {
		mValue.setTypeface(typeface);
	}
}
