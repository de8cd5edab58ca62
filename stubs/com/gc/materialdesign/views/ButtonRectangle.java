// Stand-in for the com.gc.materialdesign library (not served by any registry here): only the
// members this app calls, written from its callers. A filled rectangular button: a centred white
// label (android:text) on a coloured rounded background (android:background).
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.gc.materialdesign.utils.Utils;

public class ButtonRectangle extends Button
{
	private static final int DEFAULT_COLOR = Color.parseColor("#1E88E5");

	public ButtonRectangle(Context context, AttributeSet attrs)
	{
		super(context, attrs, Color.argb(60, 255, 255, 255));
	}

	/**
	 * Reads the label and the background colour from the XML attributes and adds the label.
	 */
	@Override
	protected void setAttributes(AttributeSet attrs)
	{
		addLabel(attrs, Color.WHITE, Utils.dpToPx(5, getResources()));
		setBackgroundColor(colorAttribute(attrs, "background", DEFAULT_COLOR));
	}

	public void setText(String text)
	{
		textButton.setText(text);
	}

	public void setTextColor(int color)
	{
		textButton.setTextColor(color);
	}

	/**
	 * Fills the button with the colour, keeping its rounded corners.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(Utils.dpToPx(2, getResources()));
		shape.setColor(color);
		setBackground(shape);
	}
}
