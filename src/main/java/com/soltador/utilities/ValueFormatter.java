/*
 * Converts measurements held in meters and Kelvin into display strings in the user's chosen unit
 * system, and converts entered values back. A single process-wide instance, created by
 * getInstance, caches the unit choice read from the default SharedPreferences and refreshes it
 * through its preference listener whenever KEY_UNIT is written, for example by setUnit.
 * Unit-dependent calls first turn SYSTEM_DEFAULT into a concrete unit from the default locale,
 * then configure one shared DecimalFormat and StringBuilder. The formatting methods lock the
 * instance because those two objects are reused and reconfigured on every call.
 */
package com.soltador.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.util.Locale;

/** Formats values to strings.
 */
public class ValueFormatter implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Persisted by ordinal under KEY_UNIT and KEY_UNIT_IMPERIAL_PREFERRED, so reordering or
     * inserting constants changes what already-stored numbers mean. SYSTEM_DEFAULT is never
     * printed as a unit itself; resolveSystemDefaultUnit replaces it on each call.
     */
    public enum DisplayUnit {
        SYSTEM_DEFAULT,
        METRIC,
        IMPERIAL_MILS,
        IMPERIAL_THOU
    }

    private static final String TAG = ValueFormatter.class.getSimpleName();

    /**
     * Guards only the first creation in getInstance; the instance methods lock on the instance,
     * not on this object.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so a thread that sees a non-null reference in the unlocked first check also sees a
     * fully constructed instance.
     */
    private static volatile ValueFormatter sInstance;
    private static final int TEMPERATURE_FRACTION_DIGITS_SI = 0;
    private static final int TEMPERATURE_FRACTION_DIGITS_IMPERIAL = 0;
    private static final int DISTANCE_FRACTION_DIGITS_SI = 0;
    private static final int DISTANCE_FRACTION_DIGITS_IMPERIAL = 1;
    private static final int ANGLE_FRACTION_DIGITS_SI = 2;
    private static final int ANGLE_FRACTION_DIGITS_IMPERIAL = 1;
    /**
     * Not final: setOffsetFractionDigits changes these for every caller, and the imperial value
     * also picks the rounding step applied to offsets.
     */
    private static int OFFSET_FRACTION_DIGITS_SI = 2;
    private static int OFFSET_FRACTION_DIGITS_IMPERIAL = 1;
    private static final int ROLL_VALUE_DIGITS = 1;
    /**
     * Only the builder's starting capacity; longer results simply grow it.
     */
    private static final int MAX_STRING_COUNT = 10;

    /**
     * Meters to mils (thousandths of an inch): 1 m gives about 39370 mils, and dividing by
     * UNIT_MILS_PER_INCH gives inches.
     */
    private static final double UNIT_MULTIPLIER_IMPERIAL = 39370.0787;
    private static final double UNIT_MULTIPLIER_SI = 1000;
    private static final double UNIT_MILS_PER_INCH = 1000;

    private static final String UNIT_CELCIUS = "°C";
    private static final String UNIT_FAHRENHEIT = "°F";
    private static final String UNIT_MM = "mm";
    private static final String UNIT_INCH = "″";
    private static final String UNIT_MILS = "mils";
    private static final String UNIT_THOU = "thou";
    private static final String UNIT_PER_100 = "/100";
    private static final String UNIT_PER_INCH = "/″";
    private static final String NAN = "-";
    private static final String DEGREES = "°";

    public static final String KEY_UNIT = "com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit";
    public static final String KEY_UNIT_IMPERIAL_PREFERRED = "com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit_imperial_preferred";

    /**
     * The user's choice, possibly SYSTEM_DEFAULT; refreshed from preferences by
     * onSharedPreferenceChanged.
     */
    private DisplayUnit mUnit;
    /**
     * Imperial variant used when SYSTEM_DEFAULT resolves to imperial; reads as IMPERIAL_MILS when
     * nothing is stored.
     */
    private DisplayUnit mUnitImperialPreferred;

    /**
     * Shared scratch objects: each formatter clears mBuilder and reconfigures mDf before use. mDf
     * takes the default locale's symbols, so the decimal separator can be a comma.
     */
    private StringBuilder mBuilder = new StringBuilder(MAX_STRING_COUNT);
    private DecimalFormat mDf = new DecimalFormat();

    /**
     * Reads both unit values once; after this only the listener updates them.
     */
    private ValueFormatter(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        mUnit = getUnit(prefs);
        mUnitImperialPreferred = getUnitImperialPreferred(prefs);
        prefs.unregisterOnSharedPreferenceChangeListener(this); //Unregistering prevents an error where VF could be registered twice!
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
     * second read under the lock stops two threads that both saw null from each building one. The
     * Context matters only on first creation; later calls ignore it.
     */
    public static ValueFormatter getInstance(Context c) {
        ValueFormatter instance = sInstance;
        if (instance == null) {
            synchronized (lock) {
                instance = sInstance;
                if (instance == null) {
                    instance = sInstance = new ValueFormatter(c.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the reference; the old instance stays registered as a preference listener, and
     * the next getInstance builds and registers a fresh one.
     */
    public static void teardown() {
        sInstance = null;
    }

    /**
     * Always one fraction digit with the degree sign appended directly, e.g. 12.345 gives "12.3°";
     * the unit setting plays no part.
     */
    public synchronized String fromRollValue(double val, boolean appendUnit) {
        if (Double.isNaN(val)) {
            return NAN;
        }
        mBuilder.setLength(0);
        mDf.setMaximumFractionDigits(ROLL_VALUE_DIGITS);
        mDf.setMinimumFractionDigits(ROLL_VALUE_DIGITS);
        mBuilder.append(mDf.format(val));
        if (appendUnit) {
            mBuilder.append(DEGREES);
        }
        return mBuilder.toString();
    }

    public synchronized String fromDistanceValue(double distance, boolean appendUnit) {
        return fromDistanceValue(distance, appendUnit, mUnit);
    }

    /**
     * Metric prints whole millimetres (0.5 m gives "500 mm"), imperial one-decimal inches (0.5 m
     * gives 19.685, shown as "19.7 ″"). Grouping is turned off so large values get no thousands
     * separators. NaN yields "-", as in every from…Value string method.
     */
    public synchronized String fromDistanceValue(double distanceInM, boolean appendUnit, DisplayUnit displayUnit) {
        if (Double.isNaN(distanceInM)) {
            return NAN;
        }
        mBuilder.setLength(0);
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == unit) {
            mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
            mBuilder.append(mDf.format(distanceInM * UNIT_MULTIPLIER_SI));
        } else {
            mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
            mBuilder.append(mDf.format(distanceInM * UNIT_MULTIPLIER_IMPERIAL / UNIT_MILS_PER_INCH));
        }
        if (appendUnit) {
            mBuilder.append(" ");
            if (DisplayUnit.METRIC == unit) {
                mBuilder.append(UNIT_MM);
            } else {
                mBuilder.append(UNIT_INCH);
            }
        }
        return mBuilder.toString();
    }

    public synchronized String fromOffsetValue(double offsetInMeters) {
        return fromOffsetValue(offsetInMeters, false, mUnit);
    }

    /**
     * Returns the number to print and leaves mDf configured for it, so the public overload must
     * call this before formatting. Metric gives millimetres (0.0001 m gives 0.1, printed as 0.10);
     * imperial gives mils snapped to a step chosen by OFFSET_FRACTION_DIGITS_IMPERIAL.
     */
    private synchronized double fromOffsetValue(double offsetInMeters, ValueFormatter.DisplayUnit displayUnit) {
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == unit) {
            mDf.setMaximumFractionDigits(OFFSET_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(OFFSET_FRACTION_DIGITS_SI);
        } else {
            mDf.setMaximumFractionDigits(OFFSET_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(OFFSET_FRACTION_DIGITS_IMPERIAL);
        }


        double finalValue = offsetInMeters * getOffsetMultiplicationFactor(unit);
        if (DisplayUnit.METRIC != unit) {
            // Snap to a step that suits the digits shown: 1 digit rounds to the nearest 0.5
            // (0.0001 m = 3.937 mils, round(7.874) = 8, giving 4.0), 2 digits to the nearest 0.05,
            // 0 digits to the nearest 5 (3.937 gives 5); any other setting skips snapping.
            if (OFFSET_FRACTION_DIGITS_IMPERIAL == 1) {
                finalValue = Math.round(finalValue * 2) / 2.0D;
            } else if (OFFSET_FRACTION_DIGITS_IMPERIAL == 2) {
                finalValue = Math.round(finalValue * 20) / 20.0D;
            } else if (OFFSET_FRACTION_DIGITS_IMPERIAL == 0) {
                finalValue = Math.round(finalValue / 5) * 5.0D;
            }

        }
        return finalValue;
    }

    public synchronized String fromOffsetValue(double offsetInMeters, boolean appendUnit,
                                               DisplayUnit displayUnit) {
        if (Double.isNaN(offsetInMeters)) {
            return NAN;
        }
        mBuilder.setLength(0);
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);

        // The argument is evaluated before format runs, so the helper has already set mDf's
        // fraction digits for this unit when formatting happens.
        mBuilder.append(mDf.format(fromOffsetValue(offsetInMeters, unit)));

        if (appendUnit) {
            mBuilder.append(" ");
            switch (unit) {
                case IMPERIAL_MILS:
                    mBuilder.append(UNIT_MILS);
                    break;
                case IMPERIAL_THOU:
                    mBuilder.append(UNIT_THOU);
                    break;
                case METRIC:
                default:
                    mBuilder.append(UNIT_MM);
            }
        }
        return mBuilder.toString();
    }

    public synchronized String fromOffsetValue(double offsetInMeters, boolean appendUnit) {
        return fromOffsetValue(offsetInMeters, appendUnit, mUnit);
    }

    /**
     * Scales val by 100 for metric and 1000 for both imperial units: 0.0005 becomes "0.05 mm/100"
     * or "0.5 mils/″".
     */
    public synchronized String fromAngleValue(double val, boolean appendUnit,
                                              DisplayUnit displayUnit) {
        if (Double.isNaN(val)) {
            return NAN;
        }
        mBuilder.setLength(0);
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == unit) {
            mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
        } else {
            mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
        }
        double finalVal = val * getAngleMultiplicationFactor(unit);

        mBuilder.append(mDf.format(finalVal));


        if (appendUnit) {
            mBuilder.append(" ");
            switch (unit) {
                case IMPERIAL_MILS:
                    mBuilder.append(UNIT_MILS);
                    mBuilder.append(UNIT_PER_INCH);
                    break;
                case IMPERIAL_THOU:
                    mBuilder.append(UNIT_THOU);
                    mBuilder.append(UNIT_PER_INCH);
                    break;
                case METRIC:
                default:
                    mBuilder.append(UNIT_MM);
                    mBuilder.append(UNIT_PER_100);
            }
        }
        return mBuilder.toString();
    }

    public synchronized String fromAngleValue(double val, boolean appendUnit) {
        return fromAngleValue(val, appendUnit, mUnit);
    }

    /**
     * Multiplies val by diameter, the angle factor and 10; with appendUnit the suffix puts the
     * unit over the diameter, e.g. val 0.0005 and diameter 0.2 give metric "0.10 mm/200" and
     * imperial "1.0 mils/7.9".
     */
    public synchronized String fromGapValue(double val, double diameter, boolean appendUnit,
                                            DisplayUnit displayUnit) {
        if (Double.isNaN(val)) {
            return NAN;
        }
        mBuilder.setLength(0);
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);

        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == unit) {
            mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
        } else {
            mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
        }

        double finalVal = val * diameter * getAngleMultiplicationFactor(unit) * 10;
        mBuilder.append(mDf.format(finalVal));


        if (appendUnit) {
            mBuilder.append(" ");
            switch (unit) {
                case IMPERIAL_MILS:
                    mBuilder.append(UNIT_MILS);
                    break;
                case IMPERIAL_THOU:
                    mBuilder.append(UNIT_THOU);
                    break;
                case METRIC:
                default:
                    mBuilder.append(UNIT_MM);
            }

            mBuilder.append("/");

            if (DisplayUnit.METRIC == unit) {
                // Lowering the maximum below the current minimum of 2 also lowers the minimum, so
                // the diameter prints as whole millimetres.
                mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
                mBuilder.append(mDf.format(diameter * UNIT_MULTIPLIER_SI));
            } else {
                mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                mBuilder.append(mDf.format(diameter * UNIT_MULTIPLIER_IMPERIAL / UNIT_MILS_PER_INCH));
            }
        }
        return mBuilder.toString();
    }

    public synchronized String fromGapValue(double val, double diameter, boolean appendUnit) {
        return fromGapValue(val, diameter, appendUnit, mUnit);
    }

    public synchronized String getOffsetUnit(DisplayUnit displayUnit) {
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        switch (unit) {
            case IMPERIAL_MILS:
                return UNIT_MILS;
            case IMPERIAL_THOU:
                return UNIT_THOU;
            case METRIC:
            default:
                return UNIT_MM;
        }
    }

    public synchronized String getOffsetUnit() {
        return getOffsetUnit(mUnit);
    }

    public synchronized String getDistancesUnit() {
        return getDistancesUnit(resolveSystemDefaultUnit(mUnit));
    }

    /**
     * Does not resolve SYSTEM_DEFAULT, which falls to the default branch and gives mm; the
     * no-argument form resolves first. getTemperatureUnit(DisplayUnit) behaves the same way.
     */
    public synchronized String getDistancesUnit(DisplayUnit displayUnit) {
        switch (displayUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_INCH;
            case METRIC:
            default:
                return UNIT_MM;
        }
    }

    public synchronized String getTemperatureUnit() {
        return getTemperatureUnit(resolveSystemDefaultUnit(mUnit));
    }

    public synchronized String getTemperatureUnit(DisplayUnit displayUnit) {
        switch (displayUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_FAHRENHEIT;
            case METRIC:
            default:
                return UNIT_CELCIUS;
        }
    }

    public synchronized DisplayUnit getDisplayUnit() {
        return mUnit;
    }

    public synchronized DisplayUnit getDisplayUnitImperialPreferred() {
        return mUnitImperialPreferred;
    }

    public synchronized String getAngleUnit(DisplayUnit displayUnit) {
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        switch (unit) {
            case IMPERIAL_MILS:
                return UNIT_MILS + UNIT_PER_INCH;
            case IMPERIAL_THOU:
                return UNIT_THOU + UNIT_PER_INCH;
            case METRIC:
            default:
                return UNIT_MM + UNIT_PER_100;
        }
    }

    public synchronized String getAngleUnit() {
        return getAngleUnit(mUnit);
    }

    /**
     * The unit is stored as an ordinal; a missing entry reads as SYSTEM_DEFAULT, and a number at
     * or past the enum size also falls back to SYSTEM_DEFAULT.
     */
    private synchronized DisplayUnit getUnit(SharedPreferences prefs) {
        int unitNumber = prefs.getInt(KEY_UNIT, DisplayUnit.SYSTEM_DEFAULT.ordinal());
        return unitNumber < DisplayUnit.values().length ? DisplayUnit.values()[unitNumber] : DisplayUnit.SYSTEM_DEFAULT;
    }

    /**
     * A missing entry reads as IMPERIAL_MILS; an out-of-range number falls back to SYSTEM_DEFAULT,
     * as in getUnit.
     */
    private synchronized DisplayUnit getUnitImperialPreferred(SharedPreferences prefs) {
        int unitNumber = prefs.getInt(KEY_UNIT_IMPERIAL_PREFERRED, DisplayUnit.IMPERIAL_MILS.ordinal());
        return unitNumber < DisplayUnit.values().length ? DisplayUnit.values()[unitNumber] : DisplayUnit.SYSTEM_DEFAULT;
    }

    /**
     * Static synchronized, so it locks the class rather than the instance. An imperial choice also
     * becomes the preferred imperial variant used later for SYSTEM_DEFAULT in imperial locales;
     * METRIC or SYSTEM_DEFAULT leave that preference untouched.
     */
    public static synchronized void setUnit(Context c, DisplayUnit unit) {
        Log.v(TAG, "setUnit() " + unit.toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        if (unit == DisplayUnit.IMPERIAL_THOU || unit == DisplayUnit.IMPERIAL_MILS) {
            editor.putInt(KEY_UNIT_IMPERIAL_PREFERRED, unit.ordinal());
        }
        // Both writes go into one synchronous commit, so when the listener reacts to KEY_UNIT the
        // preferred value it re-reads is already stored.
        editor.putInt(KEY_UNIT, unit.ordinal()).commit();
    }

    /**
     * Only KEY_UNIT triggers a refresh, which re-reads both fields; a write to
     * KEY_UNIT_IMPERIAL_PREFERRED alone is not picked up until KEY_UNIT next changes.
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.v(TAG, "onSharedPreferenceChanged() " + key);
        if (KEY_UNIT.equals(key)) {
            mUnit = getUnit(prefs);
            mUnitImperialPreferred = getUnitImperialPreferred(prefs);
        }
    }

    /**
     * 100 for metric (mm per 100) and 1000 for both imperial units; an unresolved SYSTEM_DEFAULT
     * falls to 100. toAngleValue divides by the same factor.
     */
    private synchronized double getAngleMultiplicationFactor(DisplayUnit type) {
        switch (type) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_MILS_PER_INCH;
            case METRIC:
            default:
                return 100;
        }
    }

    /**
     * Passes mUnit unresolved and takes no lock; when mUnit is SYSTEM_DEFAULT the switch returns
     * the metric factor whatever the locale.
     */
    public double getOffsetMultiplicationFactor(){
        return getOffsetMultiplicationFactor(mUnit);
    }

    public synchronized double getOffsetMultiplicationFactor(DisplayUnit type) {
        switch (type) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_MULTIPLIER_IMPERIAL;
            case METRIC:
            default:
                return UNIT_MULTIPLIER_SI;
        }
    }

    public synchronized DisplayUnit resolveSystemDefaultUnit() {
        return resolveSystemDefaultUnit(mUnit);
    }

    /**
     * SYSTEM_DEFAULT becomes METRIC unless the locale country is US, LR or MM; then the stored
     * imperial preference is used, or IMPERIAL_MILS if that is null. Any other unit is returned
     * unchanged.
     */
    public synchronized DisplayUnit resolveSystemDefaultUnit(DisplayUnit unit) {
        if (unit == DisplayUnit.SYSTEM_DEFAULT) {
            if (isMetricDefaultForThisLocale()) {
                return DisplayUnit.METRIC;
            } else {
                if (mUnitImperialPreferred != null) {
                    return mUnitImperialPreferred;
                } else {
                    Log.v(TAG, "Imperial preferred is null.");
                    return DisplayUnit.IMPERIAL_MILS;
                }
            }
        }
        return unit;
    }

    /**
     * Checks whether the country of the default locale uses metric units.
     *
     * @return false for US, Liberia and Myanmar, true otherwise.
     */
    public static synchronized boolean isMetricDefaultForThisLocale() {
        String countryCode = Locale.getDefault().getCountry();
        return !"US".equals(countryCode) &&
                !"LR".equals(countryCode) &&
                !"MM".equals(countryCode);
    }

    /**
     * Converts a value in the current display unit to meters.
     *
     * @param distanceValue value in the current display unit
     * @return distance converted to meters
     */
    public double toDistanceValue(float distanceValue) {
        // Inverse of the display conversion: imperial input counts as inches (10 gives 10 /
        // 39370.0787 × 1000 ≈ 0.254 m), metric input as millimetres (500 gives 0.5 m).
        synchronized (this) {
            DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
            switch (unit) {
                case IMPERIAL_MILS:
                case IMPERIAL_THOU:
                    return (distanceValue / UNIT_MULTIPLIER_IMPERIAL) * UNIT_MULTIPLIER_SI;

                case METRIC:
                default:
                    return distanceValue / UNIT_MULTIPLIER_SI;
            }
        }
    }

    /**
     * Converts an angle value in the current display unit back to the raw angle
     *
     * @param angleValue angle in the current display unit
     * @return raw angle value
     */
    public synchronized double toAngleValue(double angleValue) {
        DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
        return angleValue / getAngleMultiplicationFactor(unit);
    }

    /**
     * Changes offset fraction precision
     *
     * @param si  fraction digits for metric offsets
     * @param imp fraction digits for imperial offsets
     */
    public static void setOffsetFractionDigits(int si, int imp) {
        // Static and unlocked; takes effect on the next offset formatted by any caller.
        OFFSET_FRACTION_DIGITS_SI = si;
        OFFSET_FRACTION_DIGITS_IMPERIAL = imp;
    }

    /**
     * Converts a value in the current display unit to meters.
     *
     * @param offsetValue value in the current display unit
     * @return offset converted to meters
     */
    public double toOffsetValue(float offsetValue) {
        synchronized (this) {
            DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
            // Mils or millimetres back to meters: 4 mils gives about 0.0001016 m, 0.10 mm gives
            // 0.0001 m. The snapping applied when formatting is not undone.
            return offsetValue / getOffsetMultiplicationFactor(unit);
        }
    }

    /**
     * Converts Temperature to Standard Unit
     *
     * @param temperature temperature value in the current display unit
     */
    public synchronized double toTemperatureValue(double temperature) {
        DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                // Fahrenheit to Kelvin (32 gives 273.15) or Celsius to Kelvin, the inverse of
                // fromTemperatureValue.
                return (temperature + 459.67) / 1.8;

            case METRIC:
            default:
                return temperature + 273.15;
        }
    }

    /**
     * Converts Temperature from Standard Unit
     *
     * @param kelvin temperature value stored in standard unit (Kelvin)
     */
    public synchronized String fromTemperatureValue(double kelvin, boolean appendUnit) {
        return fromTemperatureValue(kelvin, appendUnit, mUnit);
    }

    /**
     * Converts Temperature to Given Unit
     *
     * @param kelvin temperature value stored in standard unit (Kelvin)
     */
    public synchronized String fromTemperatureValue(double kelvin, boolean appendUnit,
                                                    DisplayUnit displayUnit) {
        if (Double.isNaN(kelvin)) {
            return NAN;
        }
        mBuilder.setLength(0);
        DisplayUnit unit = resolveSystemDefaultUnit(displayUnit);
        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == unit) {
            mDf.setMaximumFractionDigits(TEMPERATURE_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(TEMPERATURE_FRACTION_DIGITS_SI);
            mBuilder.append(mDf.format(kelvin - 273.15));
        } else {
            mDf.setMaximumFractionDigits(TEMPERATURE_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(TEMPERATURE_FRACTION_DIGITS_IMPERIAL);
            // Kelvin to Fahrenheit with no decimals: 300 K gives 80.33, shown as "80"; the metric
            // branch turns 300 K into 26.85, shown as "27".
            mBuilder.append(mDf.format(kelvin * 1.8 - 459.67));
        }
        if (appendUnit) {
            mBuilder.append(" ");
            if (DisplayUnit.METRIC == unit) {
                mBuilder.append(UNIT_CELCIUS);
            } else {
                mBuilder.append(UNIT_FAHRENHEIT);
            }
        }
        return mBuilder.toString();
    }

    /**
     * This and isMetricUnit compare the stored unit without resolving SYSTEM_DEFAULT, so
     * isMetricUnit is false even when SYSTEM_DEFAULT resolves to metric in the current locale.
     */
    public static boolean isSystemDefaultUnit(Context c) {
        return getInstance(c).getDisplayUnit() == DisplayUnit.SYSTEM_DEFAULT;
    }

    public static boolean isMetricUnit(Context c) {
        return getInstance(c).getDisplayUnit() == DisplayUnit.METRIC;
    }
}
