package com.soltador.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Numeric input filter: an optional leading '-', at most a given number of digits before and after
 * the decimal separator ('.' or ','), and a value range. An edit that breaks these rules is refused.
 * A number that is still being typed and may yet reach the range (a positive value below a positive
 * minimum, say) is let through.
 * <p>
 * After {@link #setPendingClearInput()} the next keystroke is reported once to the listener, which
 * replaces the whole text with it; that keystroke is checked on its own.
 * </p>
 */
public class DigitsInputFilter implements InputFilter
{
	public interface IDigitsInputFilter
	{
		void onDigitsFilter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd);
	}

	private final int mMaxDigitsBeforeDot;
	private final int mMaxDigitsAfterDot;
	private final double mMin;
	private final double mMax;

	private IDigitsInputFilter mListener;
	private boolean mPendingClearInput;

	public DigitsInputFilter(int maxDigitsBeforeDot, int maxDigitsAfterDot, double min, double max)
	{
		mMaxDigitsBeforeDot = maxDigitsBeforeDot;
		mMaxDigitsAfterDot = maxDigitsAfterDot;
		mMin = min;
		mMax = max;
	}

	public void setListener(IDigitsInputFilter listener)
	{
		mListener = listener;
	}

	/**
	 * The next keystroke replaces the text instead of being added to it.
	 */
	public void setPendingClearInput()
	{
		mPendingClearInput = true;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result;
		// Only an insert uses the pending flag. A deletion (end == start) leaves it set.
		if(mPendingClearInput && end > start)
		{
			mPendingClearInput = false;
			if(mListener != null)
			{
				// The listener is told before the keystroke is checked.
				mListener.onDigitsFilter(source, start, end, dest, dstart, dend);
			}
			// Only the keystroke is checked; the existing text is ignored.
			result = source.subSequence(start, end).toString();
		}
		else
		{
			result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length());
		}
		return isAllowed(result) ? null : "";
	}

	private boolean isAllowed(String text)
	{
		// Allows "", "-", ".", "-1." and ",5", and at most one separator.
		if(!text.matches("-?\\d*([.,]\\d*)?"))
		{
			return false;
		}
		boolean negative = text.startsWith("-");
		// A '-' is refused outright when the minimum is not negative.
		if(negative && mMin >= 0)
		{
			return false;
		}
		String unsigned = negative ? text.substring(1) : text;
		// The regex allows one separator at most, and the missing one gives -1, so max picks the
		// one present.
		int separator = Math.max(unsigned.indexOf('.'), unsigned.indexOf(','));
		// A limit of 0 or less allows whole numbers only.
		if(separator >= 0 && mMaxDigitsAfterDot <= 0)
		{
			return false;
		}
		String before = separator >= 0 ? unsigned.substring(0, separator) : unsigned;
		String after = separator >= 0 ? unsigned.substring(separator + 1) : "";
		if(before.length() > mMaxDigitsBeforeDot || after.length() > mMaxDigitsAfterDot)
		{
			return false;
		}
		// "", "-", "." and "-," are let through as numbers still being typed.
		if(before.isEmpty() && after.isEmpty())
		{
			return true;
		}
		// The number is rebuilt with '.', so ',' parses as well: "-,5" gives "0.5", which is then
		// negated to -0.5.
		double value = Double.parseDouble((before.isEmpty() ? "0" : before) + "." + (after.isEmpty() ? "0" : after));
		// With min 10 and max 100, "5" is let through because more digits can reach 10, while
		// "500" is refused. With min -50, "-60" is refused.
		value = negative ? -value : value;
		// More digits only move the value away from zero, so only a bound on that side is final.
		return !(value > mMax && value > 0) && !(value < mMin && value < 0);
	}
}
