/*
 * Returns the distance unit label, millimetres or inches, from the formatter's display unit, or
 * from the locale's metric default when that unit is the system default.
 */
package com.soltador.common.helper;

import android.content.Context;

import com.soltador.common.R;
import com.soltador.utilities.ValueFormatter;

public class UnitTextHelper {
	
	public static String getDistanceUnitText(Context context) {
		ValueFormatter formatter = ValueFormatter.getInstance(context);
		
		if (formatter.getDisplayUnit() == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT) {
			return ValueFormatter.isMetricDefaultForThisLocale() ?
					context.getString(R.string.MmKey) : context.getString(R.string.InchKey);
		}
		
		// An explicit METRIC unit gives MmKey, and any other explicit unit gives InchKey.
		return formatter.getDisplayUnit() == ValueFormatter.DisplayUnit.METRIC ?
				context.getString(R.string.MmKey) : context.getString(R.string.InchKey);
	}

	public static String getToleranceUnitText(Context context) {
		// Tolerances use the same unit text as distances
		return getDistanceUnitText(context);
	}
}
