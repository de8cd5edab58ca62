/*
 * Reports application-level events (start, screen and error) by logging them, but only when the
 * debuggable flag is false. Each method returns true when it logged and false when the flag
 * suppressed it.
 */
package com.soltador.common.analytics;

import android.content.Context;

import com.soltador.utilities.Log;

public class ApplicationApi {

    private static final String TAG = ApplicationApi.class.getSimpleName();
    private boolean mDebuggable;

    /**
     * The context is accepted but not stored; only the flag is kept.
     */
    public ApplicationApi(Context context, boolean debuggable) {
        mDebuggable = debuggable;
    }

    public boolean sendAppStart(String appVersionName) {
        if (!mDebuggable) {
            Log.d(TAG, "sendAppStart(" + appVersionName + ")");
            return true;
        }
        return false;
    }

    public boolean sendScreen(String screenName) {
        if (!mDebuggable) {
            Log.d(TAG, "sendScreen(" + screenName + ")");
            return true;
        }
        return false;
    }

    public boolean sendError(String className, String localizedMessage) {
        if (!mDebuggable) {
            Log.d(TAG, "sendError(" + className + ", " + localizedMessage + ")");
            return true;
        }
        return false;
    }

}
