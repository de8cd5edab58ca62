/*
 * Inflates the grid_news_view layout into this RelativeLayout and lets callers toggle a "new"
 * badge made of three children: a banner image, its overlay and a banner label. All constructors
 * run init, which caches the badge views and applies FontLoader font 0 to the badge label and to
 * the layout's text view.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

@Deprecated
public class GridNewsView extends RelativeLayout {

	private ImageView mNewBanner;
	private ImageView mNewBannerOverlay;
	private TextView mNewBannerText;
	
	public GridNewsView(Context context) {
		super(context, null);
		init(context);
	}
	
	public GridNewsView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init(context);
	}

	public GridNewsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.grid_news_view, this, true);
		mNewBanner = (ImageView) findViewById(R.id.new_banner);
		mNewBannerOverlay = (ImageView) findViewById(R.id.new_banner_overlay);
		mNewBannerText = (TextView) findViewById(R.id.new_banner_text);
		mNewBannerText.setTypeface(FontLoader.getTypeface(context, 0));
		
		// This text view is styled once here and not kept as a field, so nothing in this class
		// changes it afterwards.
		TextView text = (TextView) findViewById(R.id.text);
		text.setTypeface(FontLoader.getTypeface(context, 0));
	}
	
	/**
	 * The three badge parts switch together. GONE rather than INVISIBLE lets the layout reclaim
	 * their space while hidden.
	 */
	public void showNewsIcon(boolean show) {
        if (show) {
        	mNewBanner.setVisibility(View.VISIBLE);
        	mNewBannerOverlay.setVisibility(View.VISIBLE);
        	mNewBannerText.setVisibility(View.VISIBLE);
        } else {
        	mNewBanner.setVisibility(View.GONE);
        	mNewBannerOverlay.setVisibility(View.GONE);
        	mNewBannerText.setVisibility(View.GONE);
        }
	}
}
