package com.soltador.common.fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.soltador.common.helper.FontHelper;

/**
 * Dialog fragment that sets the app's typefaces on its views.
 */
public class FontHandlingDialogFragment extends DialogFragment
{
	/**
	 * Sets the typeface of the style on the view.
	 *
	 * @return the same view.
	 */
	protected View setFont(Context context, View view, FontHelper.FontStyle style)
	{
		// Returning the view lets a lookup, the font and a listener be chained in one statement.
		return FontHelper.setFont(context, view, style);
	}
}
