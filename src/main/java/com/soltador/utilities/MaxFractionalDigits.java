package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more than the given number of digits after the decimal
 * separator ('.' or ',').
 */
public class MaxFractionalDigits implements InputFilter
{
	private final int mMaxDigits;

	public MaxFractionalDigits(int maxDigits)
	{
		mMaxDigits = maxDigits;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length());
		// If both '.' and ',' occur, digits are counted from the later one.
		int separator = Math.max(result.indexOf('.'), result.indexOf(','));
		// Every character after the separator counts. With max 2, "1.234" is refused.
		if(separator >= 0 && result.length() - separator - 1 > mMaxDigits)
		{
			return "";
		}
		// Null keeps the edit as typed.
		return null;
	}
}
