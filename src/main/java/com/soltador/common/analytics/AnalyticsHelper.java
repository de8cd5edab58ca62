/*
 * Holds one application, one measurement and one machine analytics object and hands them out
 * through synchronized getters. It also listens for SharedPreferences changes. When registered as
 * a listener, it receives every changed key and checks it against the keys that the measurement
 * and machine objects write. Only matching keys are logged. The three objects are set once in the
 * constructor and are not replaced here.
 */
package com.soltador.common.analytics;

import android.content.SharedPreferences;

import com.soltador.utilities.Log;

import java.util.Arrays;
import java.util.List;

public class AnalyticsHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    private ApplicationApi mApplicationApi;
    private MeasurementApi mMeasurementApi;
    private MachineApi mMachineApi;

    /**
     * The objects are stored as given, with no null check, so each getter returns exactly what was
     * passed in.
     */
    public AnalyticsHelper(ApplicationApi applicationApi, MeasurementApi measurementApi, MachineApi machineApi) {
        Log.d(TAG, "AnalyticsHelper()");
        mApplicationApi = applicationApi;
        mMeasurementApi = measurementApi;
        mMachineApi = machineApi;
    }

    public synchronized ApplicationApi getApplicationApi() {
        return mApplicationApi;
    }

    public synchronized MeasurementApi getMeasurementApi() {
        return mMeasurementApi;
    }

    public synchronized MachineApi getMachineApi() {
        return mMachineApi;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // The list is rebuilt on every callback. It holds the eight measurement keys and the two
        // machine keys that the switch below names.
        List<String> list = Arrays.asList(
                MeasurementApi.MEASUREMENT_START_TIME_KEY, MeasurementApi.AS_FOUND_TIME_KEY,
                MeasurementApi.AS_CORRECTED_TIME_KEY, MeasurementApi.VERTICAL_ADJUST_TIME_KEY,
                MeasurementApi.HORIZONTAL_ADJUST_TIME_KEY, MeasurementApi.AS_FOUND_COUNT_KEY,
                MeasurementApi.AS_CORRECTED_COUNT_KEY, MeasurementApi.USED_HARDWARE_KEY,

                MachineApi.ELEVEN_MACHINES_IN_LIBRARY_KEY, MachineApi.ELEVEN_QR_CODES_IN_LIBRARY_KEY
        );

        // This membership test also keeps a null key out of the string switch, where it would
        // throw NullPointerException. SharedPreferences can report a null key when preferences are
        // cleared.
        if (list.contains(key)) {
            Log.d(TAG, "onSharedPreferenceChanged(prefs, " + key + ")");

            // Every case ends at break, so a matched key produces only the log line above.
            switch (key) {
                case MeasurementApi.MEASUREMENT_START_TIME_KEY:
                    break;
                case MeasurementApi.AS_FOUND_TIME_KEY:
                    break;
                case MeasurementApi.AS_CORRECTED_TIME_KEY:
                    break;
                case MeasurementApi.VERTICAL_ADJUST_TIME_KEY:
                    break;
                case MeasurementApi.HORIZONTAL_ADJUST_TIME_KEY:
                    break;
                case MeasurementApi.AS_FOUND_COUNT_KEY:
                    break;
                case MeasurementApi.AS_CORRECTED_COUNT_KEY:
                    break;
                case MeasurementApi.USED_HARDWARE_KEY:
                    break;

                case MachineApi.ELEVEN_MACHINES_IN_LIBRARY_KEY:
                    break;
                case MachineApi.ELEVEN_QR_CODES_IN_LIBRARY_KEY:
                    break;
            }
        }
    }
}
