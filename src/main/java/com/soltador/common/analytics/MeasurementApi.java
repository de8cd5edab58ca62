/*
 * Tracks the timings and counts of one measurement session and mirrors them into preferences under
 * keys that AnalyticsHelper listens for. sendStart opens a session, once until its sent flag reads
 * 1: it reports the previous session if that session had reports, resets every counter and
 * duration, logs a Firebase event and commits the reset values. The adjustment calls and
 * created-report calls then chain through shared start-time fields, each measuring from a
 * timestamp that an earlier step left. Every send method acts only when the debuggable flag is
 * false.
 */
package com.soltador.common.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

import java.util.Calendar;

public class MeasurementApi extends BaseApi {

    private static final String TAG = MeasurementApi.class.getSimpleName();

    public enum MeasurementType {
        AS_FOUND,
        AS_CORRECTED
    }

    public enum AdjustmentType {
        VERTICAL,
        HORIZONTAL
    }

    private boolean mDebuggable;

    /**
     * Identifies the sent flag that guards sendStart; getSentFlag and setSentFlag do the reading
     * and storing.
     */
    private static final int START_FLAG = 0x07;

    public static final String MEASUREMENT_START_TIME_KEY = "MeasurementStartTimeKey";
    public static final String AS_FOUND_TIME_KEY = "AsFoundTimeKey";
    public static final String AS_CORRECTED_TIME_KEY = "AsCorrectedTimeKey";
    public static final String VERTICAL_ADJUST_TIME_KEY = "VerticalAdjustTimeKey";
    public static final String HORIZONTAL_ADJUST_TIME_KEY = "HorizontalAdjustTimeKey";
    public static final String AS_FOUND_COUNT_KEY = "AsFoundCountKey";
    public static final String AS_CORRECTED_COUNT_KEY = "AsCorrectedCountKey";
    public static final String USED_HARDWARE_KEY = "UsedHardwareKey";

    /**
     * All timestamps come from Calendar.getInstance().getTimeInMillis(), so they are epoch
     * milliseconds and every duration below is a difference of two such values.
     */
    private long measurementStartTime;
    private long asFoundStartTime;
    private long asCorrectedStartTime;

    private int asFoundCount;
    private int asCorrectedCount;

    private long asFoundTime;
    private long asCorrectedTime;

    private long verticalAdjustStartTime;
    private long verticalAdjustTime;

    private long horizontalAdjustStartTime;
    private long horizontalAdjustTime;

    private boolean usedHardware;
    /**
     * Stored by the three-argument sendCreatedReport and by its setter.
     */
    private boolean withinTolerance;

    public MeasurementApi(Context context, boolean debuggable) {
        super(context);
        mDebuggable = debuggable;
    }

    public boolean sendStart(MeasuringUnit measuringUnit, FirebaseAnalytics mFirebaseAnalytics, Bundle params) {
        // Once the flag reads 1, every later call returns false without touching any state.
        if (getSentFlag(START_FLAG) == 1) {
            return false;
        }
        else {
            // The flag is set before the debuggable check. A debuggable call therefore still marks
            // the start as sent while changing nothing else.
            setSentFlag(START_FLAG);
        }

        if (!mDebuggable) {
            Log.d(TAG, "sendStart()");

            // An as-corrected report takes precedence over an as-found one. With asCorrectedCount
            // 2 and asFoundCount 1, only sendAsCorrectedReport runs. This check must come before
            // the counters are reset below.
            if (asCorrectedCount > 0) {
                sendAsCorrectedReport();
            }
            else if (asFoundCount > 0) {
                sendAsFoundReport();
            }

            // The as-found timer starts together with the session, and sendCreatedReport(AS_FOUND)
            // measures from this point.
            measurementStartTime = Calendar.getInstance().getTimeInMillis();
            asFoundStartTime = Calendar.getInstance().getTimeInMillis();

            asFoundCount = 0;
            asCorrectedCount = 0;

            asFoundTime = 0;
            asCorrectedTime = 0;

            verticalAdjustStartTime = 0;
            verticalAdjustTime = 0;

            horizontalAdjustStartTime = 0;
            horizontalAdjustTime = 0;

            // True only when the unit is a BleMeasuringUnit; a null unit or any other unit gives
            // false.
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);



            // Both bundle entries carry measurementStartTime as a decimal string. params and
            // mFirebaseAnalytics must be non-null here, or the call throws NullPointerException.
            params.putString("measurement_start_time", ""+measurementStartTime);
            params.putString("as_found_start_time", ""+measurementStartTime);
            mFirebaseAnalytics.logEvent("adjustment_information", params);

            // All reset values go into one chained edit, which the single commit at the end
            // writes.
            getEditor()
                    .putLong(MEASUREMENT_START_TIME_KEY, measurementStartTime)
                    .putInt(AS_FOUND_COUNT_KEY, asFoundCount)
                    .putInt(AS_CORRECTED_COUNT_KEY, asCorrectedCount)
                    .putLong(AS_FOUND_TIME_KEY, asFoundTime)
                    .putLong(AS_CORRECTED_TIME_KEY, asCorrectedTime)
                    .putLong(VERTICAL_ADJUST_TIME_KEY, verticalAdjustTime)
                    .putLong(HORIZONTAL_ADJUST_TIME_KEY, horizontalAdjustTime)
                    .putBoolean(USED_HARDWARE_KEY, usedHardware)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * For AS_FOUND, the duration is replaced rather than added. With asFoundStartTime 1000, a
     * report at 4000 stores 3000 and a second report at 6000 stores 5000. Any other type, null
     * included, takes the as-corrected branch.
     */
    public boolean sendCreatedReport(MeasurementType measurementType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendCreatedReport(" + measurementType + ", unit)");

            Log.d("firebase_track1","111111");
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);
            if (measurementType == MeasurementType.AS_FOUND) {
                asFoundTime = Calendar.getInstance().getTimeInMillis() - asFoundStartTime;

                asFoundCount++;
                getEditor().putInt(AS_FOUND_COUNT_KEY, asFoundCount).putLong(AS_FOUND_TIME_KEY, asFoundTime).commit();
                Log.d("firebase_track1","AS_FOUND = "+asFoundCount+" time ="+asFoundTime);
            }
            else {
                // As-corrected time accumulates from asCorrectedStartTime, which
                // sendFinishedAdjustment(HORIZONTAL) sets. For example, a start of 10000 and a
                // report at 12000 add 2000.
                asCorrectedTime += Calendar.getInstance().getTimeInMillis() - asCorrectedStartTime;

                asCorrectedCount++;
                getEditor().putInt(AS_CORRECTED_COUNT_KEY, asCorrectedCount).putLong(AS_CORRECTED_TIME_KEY, asCorrectedTime).commit();

                Log.d("firebase_track1","AS_CREATED = "+asCorrectedCount+" time = "+asCorrectedTime);
            }
            return true;
        }
        return false;
    }

    /**
     * Does the same bookkeeping as the two-argument form. An as-found report also records
     * withinTolerance; an as-corrected report leaves it unchanged.
     */
    public boolean sendCreatedReport(MeasurementType measurementType, MeasuringUnit measuringUnit, boolean withinTolerance) {
        if (!mDebuggable) {
            Log.d(TAG, "sendCreatedReport(" + measurementType + ", unit, " + withinTolerance + ")");

            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);
            if (measurementType == MeasurementType.AS_FOUND) {
                asFoundTime = Calendar.getInstance().getTimeInMillis() - asFoundStartTime;

                asFoundCount++;
                this.withinTolerance = withinTolerance;
                getEditor().putInt(AS_FOUND_COUNT_KEY, asFoundCount).putLong(AS_FOUND_TIME_KEY, asFoundTime).commit();
            }
            else {
                asCorrectedTime += Calendar.getInstance().getTimeInMillis() - asCorrectedStartTime;

                asCorrectedCount++;
                getEditor().putInt(AS_CORRECTED_COUNT_KEY, asCorrectedCount).putLong(AS_CORRECTED_TIME_KEY, asCorrectedTime).commit();
            }
            return true;
        }
        return false;
    }

    public boolean sendStartedAdjustment(AdjustmentType adjustmentType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendStartedAdjustment(" + adjustmentType + ", unit)");

            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);
            // A vertical start only stamps the clock; the value committed is the unchanged
            // accumulated vertical total.
            if (adjustmentType == AdjustmentType.VERTICAL) {
                verticalAdjustStartTime = Calendar.getInstance().getTimeInMillis();
                getEditor().putLong(VERTICAL_ADJUST_TIME_KEY, verticalAdjustTime).commit();
            }
            else {
                // Starting a horizontal adjustment closes the vertical interval. A vertical start
                // at 2000 and a horizontal start at 5000 add 3000 to verticalAdjustTime.
                horizontalAdjustStartTime = Calendar.getInstance().getTimeInMillis();
                verticalAdjustTime += horizontalAdjustStartTime - verticalAdjustStartTime;
                getEditor().putLong(VERTICAL_ADJUST_TIME_KEY, verticalAdjustTime).commit();
                getEditor().putLong(HORIZONTAL_ADJUST_TIME_KEY, horizontalAdjustStartTime).commit();
            }

            return true;
        }
        return false;
    }

    public boolean sendFinishedAdjustment(AdjustmentType adjustmentType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendFinishedAdjustment(" + adjustmentType + ", unit)");

            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);
            // Finishing a vertical adjustment changes only usedHardware. The vertical interval is
            // closed instead by the next horizontal start.
            if (adjustmentType == AdjustmentType.VERTICAL) {

            }
            else {
                // This instant also opens the as-corrected phase, which
                // sendCreatedReport(AS_CORRECTED) measures from.
                asCorrectedStartTime = Calendar.getInstance().getTimeInMillis();
                // Horizontal time runs from the horizontal start to this finish and adds up over calls.
                horizontalAdjustTime += asCorrectedStartTime - horizontalAdjustStartTime;
                getEditor().putLong(HORIZONTAL_ADJUST_TIME_KEY, horizontalAdjustTime).commit();
            }

            return true;
        }
        return false;
    }

    /**
     * These report methods only log; sendStart calls one of them to close out the previous
     * session.
     */
    public boolean sendAsFoundReport() {
        if (!mDebuggable) {
            Log.d(TAG, "sendAsFoundReport()");
            return true;
        }
        return false;
    }

    public boolean sendAsCorrectedReport() {
        if (!mDebuggable) {
            Log.d(TAG, "sendAsCorrectedReport()");
            return true;
        }
        return false;
    }

    /**
     * These setters overwrite in-memory fields only, with no debuggable check and no commit.
     * Preferences keep their old values until a send method writes them.
     */
    public void setMeasurementStartTime(long measurementStartTime) {
        this.measurementStartTime = measurementStartTime;
    }

    public void setAsFoundStartTime(long asFoundStartTime) {
        this.asFoundStartTime = asFoundStartTime;
    }

    public void setAsCorrectedStartTime(long asCorrectedStartTime) {
        this.asCorrectedStartTime = asCorrectedStartTime;
    }

    public void setAsFoundCount(int asFoundCount) {
        this.asFoundCount = asFoundCount;
    }

    public void setAsCorrectedCount(int asCorrectedCount) {
        this.asCorrectedCount = asCorrectedCount;
    }

    public void setAsFoundTime(long asFoundTime) {
        this.asFoundTime = asFoundTime;
    }

    public void setAsCorrectedTime(long asCorrectedTime) {
        this.asCorrectedTime = asCorrectedTime;
    }

    public void setVerticalAdjustStartTime(long verticalAdjustStartTime) {
        this.verticalAdjustStartTime = verticalAdjustStartTime;
    }

    public void setVerticalAdjustTime(long verticalAdjustTime) {
        this.verticalAdjustTime = verticalAdjustTime;
    }

    public void setHorizontalAdjustStartTime(long horizontalAdjustStartTime) {
        this.horizontalAdjustStartTime = horizontalAdjustStartTime;
    }

    public void setHorizontalAdjustTime(long horizontalAdjustTime) {
        this.horizontalAdjustTime = horizontalAdjustTime;
    }

    public void setUsedHardware(boolean usedHardware) {
        this.usedHardware = usedHardware;
    }

    public void setWithinTolerance(boolean withinTolerance) {
        this.withinTolerance = withinTolerance;
    }
}
