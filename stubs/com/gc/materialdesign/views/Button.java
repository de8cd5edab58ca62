// Stand-in for the com.gc.materialdesign library (not served by any registry here): what its
// buttons share. A RelativeLayout with a centred label read from android:text, a ripple that
// spreads from the touch point at the ripple speed, and half opacity while disabled.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.utils.Utils;

public abstract class Button extends RelativeLayout
{
	static final String ANDROIDXML = "http://schemas.android.com/apk/res/android";

	protected TextView textButton;
	private float rippleSpeed = 10f;
	private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float rippleX = -1;
	private float rippleY = -1;
	private float rippleRadius;

	public Button(Context context, AttributeSet attrs, int rippleColor)
	{
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		setMinimumHeight(Utils.dpToPx(36, getResources()));
		setMinimumWidth(Utils.dpToPx(80, getResources()));
		ripplePaint.setColor(rippleColor);
		setAttributes(attrs);
	}

	/**
	 * Adds the label and reads the button's XML attributes.
	 */
	protected abstract void setAttributes(AttributeSet attrs);

	/**
	 * Adds the centred bold label, showing android:text when the attributes give one.
	 */
	protected void addLabel(AttributeSet attrs, int textColor, int margin)
	{
		textButton = new TextView(getContext());
		textButton.setTextColor(textColor);
		textButton.setTypeface(null, Typeface.BOLD);
		textButton.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params.setMargins(margin, margin, margin, margin);
		textButton.setLayoutParams(params);
		addView(textButton);
		if (attrs == null)
		{
			return;
		}
		int textResource = attrs.getAttributeResourceValue(ANDROIDXML, "text", -1);
		String text = textResource != -1 ? getResources().getString(textResource) : attrs.getAttributeValue(ANDROIDXML, "text");
		if (text != null)
		{
			textButton.setText(text);
		}
	}

	/**
	 * The colour an android: attribute gives (a colour resource or #value), else the default.
	 */
	protected int colorAttribute(AttributeSet attrs, String name, int defaultColor)
	{
		if (attrs == null)
		{
			return defaultColor;
		}
		int colorResource = attrs.getAttributeResourceValue(ANDROIDXML, name, -1);
		String colorValue = attrs.getAttributeValue(ANDROIDXML, name);
		try
		{
			if (colorResource != -1)
			{
				return getResources().getColor(colorResource);
			}
			else if (colorValue != null && colorValue.startsWith("#"))
			{
				return Color.parseColor(colorValue);
			}
		}
		catch (RuntimeException e)
		{
			// Not a colour (e.g. a drawable): the default colour stays.
		}
		return defaultColor;
	}

	public TextView getTextView()
	{
		return textButton;
	}

	public void setRippleSpeed(float rippleSpeed)
	{
		this.rippleSpeed = rippleSpeed;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			rippleX = event.getX();
			rippleY = event.getY();
			rippleRadius = getHeight() / 3f;
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (rippleX >= 0)
		{
			canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
			rippleRadius += rippleSpeed;
			if (rippleRadius > Math.max(getWidth(), getHeight()) * 1.5f)
			{
				rippleX = rippleY = -1;
			}
			invalidate();
		}
	}
}
