/*
 * Inflates a fixed layout into itself and looks up the header, icon, overlay and title views once,
 * at construction, giving the header and title their typefaces there. setItem then fills those
 * views from a HelpItem, so one view can be rebound to different items. getImageView hands the
 * icon out to callers.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.adapter.HelpItem;
import com.soltador.utilities.FontLoader;

/**
 * Help grid tile: an optional header, the icon with an optional overlay, and the title.
 */
public class GridHelpView extends LinearLayout {

	private TextView mHeader;
	private ImageView mImage;
	private ImageView mOverlay;
	private TextView mTitle;

	public GridHelpView(Context context) {
		this(context, null);
	}

	public GridHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so this LinearLayout becomes the parent of the inflated views and
		// the findViewById calls below find them inside this view.
		LayoutInflater.from(context).inflate(R.layout.grid_help_view, this, true);
		setOrientation(VERTICAL);
		mHeader = (TextView) findViewById(R.id.header);
		mImage = (ImageView) findViewById(R.id.image);
		mOverlay = (ImageView) findViewById(R.id.overlay);
		mTitle = (TextView) findViewById(R.id.title);
		mHeader.setTypeface(FontLoader.getTypeface(context, 1));
		mTitle.setTypeface(FontLoader.getTypeface(context, 0));
	}

	public void setItem(HelpItem item) {
		// A zero resource id means no header; setting GONE also hides a header left from an item
		// bound earlier, so a reused view shows nothing stale.
		if (item.getHeaderTextResource() != 0) {
			mHeader.setText(item.getHeaderTextResource());
			mHeader.setVisibility(View.VISIBLE);
		} else {
			mHeader.setVisibility(View.GONE);
		}
		// The icon and the title are set without a zero check, so every item must supply valid ids
		// for both.
		mImage.setImageResource(item.getIconResource());
		if (item.getOverlayResource() != 0) {
			mOverlay.setImageResource(item.getOverlayResource());
			mOverlay.setVisibility(View.VISIBLE);
		} else {
			mOverlay.setVisibility(View.GONE);
		}
		mTitle.setText(item.getTitleResource());
	}

	/**
	 * The icon, used as the shared element when the tile opens another screen.
	 */
	public View getImageView() {
		return mImage;
	}
}
