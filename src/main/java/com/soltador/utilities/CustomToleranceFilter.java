package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit whose resulting number lies outside [min, max]. Text that is not a number yet
 * ("", "-", ".", "-.") is let through, so a value can still be typed in.
 */
public class CustomToleranceFilter implements InputFilter
{
	private final float mMin;
	private final float mMax;

	public CustomToleranceFilter(float min, float max)
	{
		mMin = min;
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length());
		// Matches "", "-", ".", ",", "-." and "-,".
		if(result.matches("-?[.,]?"))
		{
			return null;
		}
		try
		{
			// A ',' is read as the decimal point.
			float value = Float.parseFloat(result.replace(',', '.'));
			// Returning "" refuses the edit. With a range from 0 to 10, typing 5 after "1" gives
			// 15 and is refused.
			return value >= mMin && value <= mMax ? null : "";
		} catch(NumberFormatException e)
		{
			return "";
		}
	}
}
