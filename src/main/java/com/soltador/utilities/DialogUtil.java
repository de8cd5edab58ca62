package com.soltador.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog window helpers.
 */
public final class DialogUtil
{
	/**
	 * Widest a dialog may get, in dp.
	 */
	private static final float MAX_WIDTH_DP = 480f;

	private DialogUtil()
	{
	}

	/**
	 * Gives a shown dialog a fixed width: nine tenths of the screen width, at most 480 dp.
	 */
	public static void fixDialogWidth(Activity activity, Dialog dialog)
	{
		Window window = dialog.getWindow();
		// A dialog with no window is left as it is.
		if (window == null)
		{
			return;
		}
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// 480 dp in pixels. At density 2.25 this is 1080 px.
		int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_WIDTH_DP, metrics);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Copying the current attributes keeps everything but the width.
		params.copyFrom(window.getAttributes());
		// A screen 1080 px wide at density 2.25 gives min(972, 1080) = 972.
		params.width = Math.min((int) (metrics.widthPixels * 0.9f), maxWidth);
		window.setAttributes(params);
	}
}
