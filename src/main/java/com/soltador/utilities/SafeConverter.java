package com.soltador.utilities;

/**
 * Number parsing for text typed into input fields, where the text may be empty or only partly
 * written.
 */
public final class SafeConverter
{
	private SafeConverter()
	{
	}

	/**
	 * Parses a float from user input. A comma is read as the decimal separator. Text that is not a
	 * number (null, "", "-", ".") gives 0.
	 */
	public static float safeStringToFloat(String text)
	{
		// Null gives 0 here; the catch below covers every other text that is not a number.
		if(text == null)
		{
			return 0f;
		}
		try
		{
			// A comma becomes the decimal point, so "2,5" gives 2.5 and "1,000" gives 1.0, not
			// 1000.
			return Float.parseFloat(text.trim().replace(',', '.'));
		} catch(NumberFormatException e)
		{
			return 0f;
		}
	}
}
