/*
 * Wraps a FirebaseAnalytics instance obtained from the constructor's context and logs caller-built
 * bundles under two fixed event names, report_information and machine_information. The public key
 * strings are defined for callers, and nothing in this class reads them.
 */
package com.soltador.softfoot.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.softfoot.objects.SoftFootReport;

public class FirebaseAnalyticsHelper {
    public static String REPORT_COUNT = "report_count";
    public static String MACHINES_COUNT = "machines_count";
    public static String QR_CODES_COUNT = "qr_codes_count";
    public static String SIGNED_REPORT_COUNT = "signed_report_count";
    public static String AS_FOUND_COUNT = "as_foud_count";
    public static String AS_CORRECTED_COUNT = "as_corrected_count";



    public static String REPORT_DATE = "report_date";
    public static String MEASUREMENT_START_TIME = "measurement_start_time";
    public static String USES_HARDWARE = "uses_hardware";
    public static String AS_FOUND_TIME = "as_found_time";
    public static String AS_CORRECTED_TIME = "as_corrected_time";
    public static String VERTICAL_ADJUSTMENT_TIME = "vertical_adjustment_time";
    public static String HORIZONTAL_ADJUSTMENT_TIME = "horizontal_adjustment_time";


    private FirebaseAnalytics mFirebaseAnalytics;
    private Context mContext;

    /**
     * The analytics instance is fetched once, here, and reused by both send methods.
     */
    public FirebaseAnalyticsHelper(Context context){
        mContext = context;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    /**
     * Only the bundle reaches the event, so callers must put every value into it beforehand, using
     * keys such as the ones above.
     */
    public void sendReport(Bundle bundle, SoftFootReport report){
        mFirebaseAnalytics.logEvent("report_information", bundle);
    }

    /**
     * A debug line is written before the event is logged, so each machine event can be traced in
     * logcat.
     */
    public void sendMachineInfo(Bundle bundle) {
        Log.d("Analytics_Helper", "sent_machine_info");
        mFirebaseAnalytics.logEvent("machine_information", bundle);
    }
}
