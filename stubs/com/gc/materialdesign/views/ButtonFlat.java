// Stand-in for the com.gc.materialdesign library (not served by any registry here): only the
// members this app calls, written from its callers. A flat text button: a centred, coloured
// label (android:text, android:textColor) on a transparent background.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ButtonFlat extends Button
{
	private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#1E88E5");

	public ButtonFlat(Context context, AttributeSet attrs)
	{
		super(context, attrs, Color.argb(40, 0, 0, 0));
	}

	/**
	 * Reads the label and its colour from the XML attributes and adds the label.
	 */
	@Override
	protected void setAttributes(AttributeSet attrs)
	{
		addLabel(attrs, colorAttribute(attrs, "textColor", DEFAULT_TEXT_COLOR), 0);
		textButton.setAllCaps(true);
	}
}
