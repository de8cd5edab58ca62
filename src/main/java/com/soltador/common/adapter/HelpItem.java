package com.soltador.common.adapter;

import android.view.View;

/**
 * One tile of a help grid: what it shows and what a tap on it does.
 */
public interface HelpItem {

	/**
	 * Runs the item's action; the view is the tapped GridHelpView.
	 */
	void execute(View view);

	/**
	 * Drawable resource of the tile's icon.
	 */
	int getIconResource();

	int getType();

	/**
	 * @return a string resource shown above the icon, or 0 for none.
	 */
	int getHeaderTextResource();

	/**
	 * String resource of the tile's title.
	 */
	int getTitleResource();

	/**
	 * @return a drawable shown over the icon, or 0 for none.
	 */
	int getOverlayResource();
}
