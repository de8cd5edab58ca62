// Stand-in for the com.gc.materialdesign library (not served by any registry here): only the
// members this app calls, written from its callers.
package com.gc.materialdesign.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils
{
	/**
	 * Converts density-independent pixels to whole screen pixels.
	 */
	public static int dpToPx(float dp, Resources resources)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
	}
}
