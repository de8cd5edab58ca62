// Stand-in for the com.gc.materialdesign library (not served by any registry here): only the
// members this app calls, written from its callers. A flat text button: a RelativeLayout with a
// centred, coloured label (android:text, android:textColor) on a transparent background and a
// ripple that spreads from the touch point at the ripple speed.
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

public class ButtonFlat extends RelativeLayout
{
	private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#1E88E5");

	private TextView textButton;
	private float rippleSpeed = 10f;
	private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float rippleX = -1;
	private float rippleY = -1;
	private float rippleRadius;

	public ButtonFlat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		setMinimumHeight(Utils.dpToPx(36, getResources()));
		setMinimumWidth(Utils.dpToPx(80, getResources()));
		ripplePaint.setColor(Color.argb(40, 0, 0, 0));
		setAttributes(attrs);
	}

	/**
	 * Reads the label and its colour from the XML attributes and adds the label.
	 */
	protected void setAttributes(AttributeSet attrs)
	{
		textButton = new TextView(getContext());
		textButton.setTextColor(DEFAULT_TEXT_COLOR);
		textButton.setTypeface(null, Typeface.BOLD);
		textButton.setGravity(Gravity.CENTER);
		textButton.setAllCaps(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		textButton.setLayoutParams(params);
		addView(textButton);
		if (attrs == null)
		{
			return;
		}

		int textResource = attrs.getAttributeResourceValue(ButtonRectangle.ANDROIDXML, "text", -1);
		String text = textResource != -1 ? getResources().getString(textResource) : attrs.getAttributeValue(ButtonRectangle.ANDROIDXML, "text");
		if (text != null)
		{
			textButton.setText(text);
		}
		int colorResource = attrs.getAttributeResourceValue(ButtonRectangle.ANDROIDXML, "textColor", -1);
		String colorValue = attrs.getAttributeValue(ButtonRectangle.ANDROIDXML, "textColor");
		try
		{
			if (colorResource != -1)
			{
				textButton.setTextColor(getResources().getColor(colorResource));
			}
			else if (colorValue != null && colorValue.startsWith("#"))
			{
				textButton.setTextColor(Color.parseColor(colorValue));
			}
		}
		catch (RuntimeException e)
		{
			// Not a colour: the default colour stays.
		}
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
