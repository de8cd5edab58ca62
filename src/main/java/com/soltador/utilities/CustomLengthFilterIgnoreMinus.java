package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Length limit like {@link InputFilter.LengthFilter}, except that a leading '-' is not counted.
 */
public class CustomLengthFilterIgnoreMinus implements InputFilter
{
	private final int mMax;

	public CustomLengthFilterIgnoreMinus(int max)
	{
		mMax = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length());
		// A leading '-' raises the limit by one. With max 3, "-123" is allowed and "1234" is not.
		int allowed = mMax + (result.startsWith("-") ? 1 : 0);
		// This is the room left once the replaced range is taken out. Zero or less refuses the
		// whole insert.
		int keep = allowed - (dest.length() - (dend - dstart));
		if(keep <= 0)
		{
			return "";
		}
		if(keep >= end - start)
		{
			// Null keeps the source unchanged.
			return null;
		}
		// The source is cut down to what fits.
		return source.subSequence(start, start + keep);
	}
}
