/*
 * Robolectric tests for the numeric input filters and the float converter. Each case uses the
 * helper to append a typed key at the end of a field, then asserts whether the filter accepts it
 * unchanged. The pending-clear case depends on call order: listener, then pending clear, then
 * keys.
 */
package com.soltador.utilities;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The numeric input filters of the distance and tolerance fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InputFiltersTest {

	/**
	 * True when the filter lets the text typed at the end of the field through unchanged.
	 */
	private static boolean accepts(InputFilter filter, String field, String typed) {
		// The source is the whole typed string. The destination is a copy of the field, and the
		// replace range is empty at its end, so this models appending.
		CharSequence out = filter.filter(typed, 0, typed.length(), new SpannableStringBuilder(field), field.length(), field.length());
		// Under the InputFilter contract, null means keep the source as typed. Any non-null result
		// counts as rejection here, even an equal string.
		return out == null;
	}

	@Test
	public void digitsFilterLimitsDigitsSignAndRange() {
		DigitsInputFilter metricDistance = new DigitsInputFilter(4, 0, -Double.MAX_VALUE, Double.MAX_VALUE);
		assertTrue(accepts(metricDistance, "123", "4"));
		assertFalse(accepts(metricDistance, "1234", "5"));
		assertFalse(accepts(metricDistance, "12", "."));
		assertTrue(accepts(metricDistance, "", "-"));
		assertFalse(accepts(metricDistance, "1", "a"));

		// "5" then "1" makes 51, which is above 50, so it is rejected. A minus is rejected because
		// the minimum is 0. A comma is accepted as the separator.
		DigitsInputFilter offset = new DigitsInputFilter(2, 3, 0, 50);
		assertTrue(accepts(offset, "1.23", "4"));
		assertFalse(accepts(offset, "1.234", "5"));
		assertTrue(accepts(offset, "1", ","));
		assertFalse(accepts(offset, "", "-"));
		assertFalse(accepts(offset, "5", "1"));
		// Below a positive minimum the number may still grow into the range.
		assertTrue(accepts(new DigitsInputFilter(3, 0, 10, 100), "", "1"));
	}

	@Test
	public void digitsFilterReplacesTheTextOnTheFirstKeyAfterFocus() {
		DigitsInputFilter filter = new DigitsInputFilter(4, 0, -Double.MAX_VALUE, Double.MAX_VALUE);
		final StringBuilder reported = new StringBuilder();
		filter.setListener((source, sourceStart, sourceEnd, dest, destStart, destEnd) -> reported.append(source));
		// The first key replaces the full field and is reported. The second key sees "1234" again
		// and is rejected, as in the four-digit case above.
		filter.setPendingClearInput();
		// The field is full, but the key replaces it, so it is let through and reported once.
		assertTrue(accepts(filter, "1234", "7"));
		assertFalse(accepts(filter, "1234", "7"));
		assertEquals("7", reported.toString());
	}

	@Test
	public void toleranceFilterKeepsTheRangeButLetsPartialInputThrough() {
		CustomToleranceFilter filter = new CustomToleranceFilter(-0.5f, 0.5f);
		assertTrue(accepts(filter, "", "-"));
		assertTrue(accepts(filter, "-", "."));
		assertTrue(accepts(filter, "0.", "4"));
		// "0" then "6" reads as 6, and "-0.6" is below -0.5. Lone "-" and "-." pass as partial
		// input.
		assertFalse(accepts(filter, "0", "6"));
		assertFalse(accepts(filter, "-0.", "6"));
		assertFalse(accepts(filter, "0", "x"));
	}

	@Test
	public void fractionAndLengthFilters() {
		MaxFractionalDigits twoDecimals = new MaxFractionalDigits(2);
		assertTrue(accepts(twoDecimals, "1.2", "3"));
		// "1,234" would have three fractional digits, counting the comma as the separator.
		assertFalse(accepts(twoDecimals, "1,23", "4"));
		assertTrue(accepts(twoDecimals, "123", "4"));

		CustomLengthFilterIgnoreMinus five = new CustomLengthFilterIgnoreMinus(5);
		// The minus is not counted, so "-12345" still fits five.
		assertTrue(accepts(five, "-1234", "5"));
		assertFalse(accepts(five, "12345", "6"));
		// A paste is cut to what still fits.
		assertEquals("12", five.filter("1234", 0, 4, new SpannableStringBuilder("123"), 3, 3).toString());
	}

	@Test
	public void safeConverterReadsPartialAndCommaInput() {
		// Empty, sign-only and null input all read as zero. Surrounding spaces are ignored and a
		// comma is read as the decimal point.
		assertEquals(0f, SafeConverter.safeStringToFloat(""), 0f);
		assertEquals(0f, SafeConverter.safeStringToFloat("-"), 0f);
		assertEquals(0f, SafeConverter.safeStringToFloat(null), 0f);
		assertEquals(1.5f, SafeConverter.safeStringToFloat(" 1,5 "), 0f);
		assertEquals(-2f, SafeConverter.safeStringToFloat("-2"), 0f);
	}
}
