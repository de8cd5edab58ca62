/*
 * Extends the material-design ButtonRectangle with a horizontal row centered in the button,
 * holding an optional icon followed by a bold two-line label. The row is built in setAttributes
 * after the parent applies its own attributes. Its contents come from the custom "text" and
 * "iconImage" attributes in the res-auto namespace. Public setters return early while textView or
 * iconView is still null.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.utils.Utils;
import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.utilities.Log;

public class ImageAndTextButton extends ButtonRectangle {

	private static final String TAG = ImageAndTextButton.class.getSimpleName();
	/**
	 * Custom attributes are looked up under the application's own namespace rather than the
	 * android one.
	 */
	private static final String CUSTOM_XML = "http://schemas.android.com/apk/res-auto";
	private static final String TEXT_ATTRIBUTE = "text";
	private static final String ICON_ATTRIBUTE = "iconImage";
	private static final int OUTER_MARGIN_RIGHT = 4;
	private static final int OUTER_MARGIN_LEFT = 4;
	private static final int ICON_MARGIN_END = 4;
	private static final int ICON_ID = 1;
	private TextView textView;
	private ImageView iconView;
	/**
	 * Both fields hold a resource id, and -1 means none was given.
	 */
	private int mTextResource = -1; 
	private int mIonResource = -1; 

	public ImageAndTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void setAttributes(AttributeSet attrs){
		// The parent's attributes come first. The text and icon setup need the views that
		// createViews has just added.
		super.setAttributes(attrs);
		createViews();
		setTextAttributes(attrs);
        setIconAttributes(attrs);
	}
	
	private void createViews() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(Utils.dpToPx(OUTER_MARGIN_LEFT, getResources()), 0, Utils.dpToPx(OUTER_MARGIN_RIGHT,getResources()), 0);
		// -1 equals RelativeLayout.TRUE, so the row is centered both ways within the button.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		linearLayout.setLayoutParams(layoutParams);
		addView(linearLayout);
		
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                                      LinearLayout.LayoutParams.MATCH_PARENT);
		// This end margin separates icon from label: 4 dp becomes 8 px at density 2.
		iconParams.setMarginEnd(Utils.dpToPx(ICON_MARGIN_END, getResources()));
		
		iconView = new ImageView(getContext());
		iconView.setId(ICON_ID);
		iconView.setLayoutParams(iconParams);
		linearLayout.addView(iconView);
		
		textView = new TextView(getContext());
		textView.setTypeface(null, Typeface.BOLD);
		textView.setGravity(Gravity.CENTER);
		textView.setLines(2);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
		                                                                     LinearLayout.LayoutParams.WRAP_CONTENT,
		                                                                     LinearLayout.LayoutParams.MATCH_PARENT);
		textView.setLayoutParams(textParams);
		linearLayout.addView(textView);
	}
	
	private void setTextAttributes(AttributeSet attrs) {
		// A reference such as @string/save yields its id and is resolved with getString. A literal
		// such as "Save" gives -1 here and is read as a raw string instead. If the attribute is
		// absent, both lookups fail and the label gets no text.
		mTextResource = attrs.getAttributeResourceValue(CUSTOM_XML,TEXT_ATTRIBUTE, -1);
        String text = null;
        if (mTextResource != -1) {
                text = getResources().getString(mTextResource);
        } else {
                text = attrs.getAttributeValue(CUSTOM_XML, TEXT_ATTRIBUTE);
        }
        if (text != null)
                textView.setText(text);
	}
	
	private void setIconAttributes(AttributeSet attrs) {
		mIonResource = attrs.getAttributeResourceValue(CUSTOM_XML,ICON_ATTRIBUTE, -1);
		
		Log.d(TAG, "iconResource: " + mIonResource);
		
        // A GONE icon takes its end margin with it, so the label moves to the start of the row.
        if (mIonResource != -1) {
        	iconView.setVisibility(View.VISIBLE);
        	iconView.setImageResource(mIonResource);
        } else {
        	iconView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void setTextColor(int textColor) {
		if(textView == null) return;
		textView.setTextColor(textColor);
	}
	
	@Override
	public void setText(String text) {
		if(textView == null) return;
		textView.setText(text);
	}
	
	public void onCreateView() {}
	
	public void setIcon(int iconResource) {
        mIonResource = iconResource;
		
		if(iconView == null) return;
		
        // Passing -1 hides the icon, the same result as a missing iconImage attribute.
        if (-1 == mIonResource) {
        	iconView.setVisibility(View.GONE);
        } else {
        	iconView.setVisibility(View.VISIBLE);
        	iconView.setImageResource(mIonResource);
        }
	}
	
	public void setTypeface(Typeface typeface) {
		if(typeface != null && textView != null) {
			textView.setTypeface(typeface);
		}
	}
	
	public void setTextSize(float pixelSize) {
		if(textView == null) return;
		
		// TextView.setTextSize with one float reads the value in scaled pixels (sp).
		textView.setTextSize(pixelSize);
	}
}
