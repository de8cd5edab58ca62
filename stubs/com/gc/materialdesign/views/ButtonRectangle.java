// Stand-in for the com.gc.materialdesign library (not served by any registry here): only the
// members this app calls, written from its callers. A filled rectangular button: a RelativeLayout
// with a centred label (android:text), a coloured rounded background (android:background) and a
// ripple that spreads from the touch point at the ripple speed.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.utils.Utils;

public class ButtonRectangle extends RelativeLayout
{
	static final String ANDROIDXML = "http://schemas.android.com/apk/res/android";
	private static final int DEFAULT_COLOR = Color.parseColor("#1E88E5");

	private TextView textButton;
	private int backgroundColor = DEFAULT_COLOR;
	private float rippleSpeed = 10f;
	private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float rippleX = -1;
	private float rippleY = -1;
	private float rippleRadius;

	public ButtonRectangle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
		setMinimumHeight(Utils.dpToPx(36, getResources()));
		setMinimumWidth(Utils.dpToPx(80, getResources()));
		ripplePaint.setColor(Color.argb(60, 255, 255, 255));
		setAttributes(attrs);
	}

	/**
	 * Reads the label and the background colour from the XML attributes and adds the label.
	 */
	protected void setAttributes(AttributeSet attrs)
	{
		textButton = new TextView(getContext());
		textButton.setTextColor(Color.WHITE);
		textButton.setTypeface(null, Typeface.BOLD);
		textButton.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		int margin = Utils.dpToPx(5, getResources());
		params.setMargins(margin, margin, margin, margin);
		textButton.setLayoutParams(params);
		addView(textButton);
		if (attrs == null)
		{
			setBackgroundColor(backgroundColor);
			return;
		}

		int textResource = attrs.getAttributeResourceValue(ANDROIDXML, "text", -1);
		String text = textResource != -1 ? getResources().getString(textResource) : attrs.getAttributeValue(ANDROIDXML, "text");
		if (text != null)
		{
			textButton.setText(text);
		}

		int colorResource = attrs.getAttributeResourceValue(ANDROIDXML, "background", -1);
		String colorValue = attrs.getAttributeValue(ANDROIDXML, "background");
		int color = backgroundColor;
		try
		{
			if (colorResource != -1)
			{
				color = getResources().getColor(colorResource);
			}
			else if (colorValue != null && colorValue.startsWith("#"))
			{
				color = Color.parseColor(colorValue);
			}
		}
		catch (RuntimeException e)
		{
			// Not a colour (e.g. a drawable): the default colour stays.
		}
		setBackgroundColor(color);
	}

	public TextView getTextView()
	{
		return textButton;
	}

	public void setText(String text)
	{
		textButton.setText(text);
	}

	public void setTextColor(int color)
	{
		textButton.setTextColor(color);
	}

	public void setRippleSpeed(float rippleSpeed)
	{
		this.rippleSpeed = rippleSpeed;
	}

	/**
	 * Fills the button with the colour, keeping its rounded corners.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(Utils.dpToPx(2, getResources()));
		shape.setColor(color);
		setBackground(shape);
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
