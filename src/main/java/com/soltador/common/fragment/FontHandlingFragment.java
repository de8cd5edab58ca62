package com.soltador.common.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltador.common.helper.FontHelper;

/**
 * Fragment that sets the app's typefaces on its views.
 */
public class FontHandlingFragment extends Fragment
{
	/**
	 * Sets the typeface of the style on the view.
	 *
	 * @return the same view.
	 */
	protected View setFont(View view, FontHelper.FontStyle style)
	{
		// getActivity() is null while detached, so call this only while the fragment is attached.
		return FontHelper.setFont(getActivity(), view, style);
	}
}
