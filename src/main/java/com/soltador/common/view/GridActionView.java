/*
 * Builds a compound tile by inflating the grid_action_view layout into this LinearLayout and
 * keeping its button image, icon image and text label. Every constructor runs init, so the child
 * references exist before any setter is called. The setters pass resource ids or a typeface
 * straight to those children.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

@Deprecated
public class GridActionView extends LinearLayout {
	
	private ImageView mButton;
	private ImageView mIcon;
	private TextView mText;
	
	public GridActionView(Context context) {
		super(context, null);
		init(context);
	}
	
	public GridActionView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public GridActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Inflation has to come before the findViewById calls, because the children exist only once
	 * the layout is attached to this view. FontLoader font 0 is the label's starting typeface.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.grid_action_view, this, true);
		mButton = (ImageView) findViewById(R.id.button);
		mIcon = (ImageView) findViewById(R.id.icon);
		mText = (TextView) findViewById(R.id.text);
		mText.setTypeface(FontLoader.getTypeface(context, 0));
	}
	
	public void setImageResource(int imageResoure) {
		mButton.setImageResource(imageResoure);
	}
	
	public void setIconResource(int iconResource) {
		mIcon.setImageResource(iconResource);
	}
	
	public void setText(int textResource) {
		mText.setText(textResource);
	}

	public void setTypeface(Typeface typeface) {
		mText.setTypeface(typeface);
	}
	
	public ImageView getButton() {
		return mButton;
	}
}
