package com.soltador.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Base of the analytics APIs: they write their values into the default shared preferences, on
 * which AnalyticsHelper listens, and keep bit flags of events that were already sent.
 */
public abstract class BaseApi {

    private final Context mContext;

    /**
     * Flags of events already sent in this process, one bit (or bit group) per event.
     */
    private int mSentFlags;

    public BaseApi(Context context) {
        // The application context outlives any screen, so holding it keeps no activity alive.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected SharedPreferences.Editor getEditor() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    }

    /**
     * @return 1 when the event with this flag was already sent, else 0.
     */
    protected synchronized int getSentFlag(int flag) {
        // A flag of several bits counts as sent only when all of its bits are set.
        return (mSentFlags & flag) == flag ? 1 : 0;
    }

    protected synchronized void setSentFlag(int flag) {
        // The flags live only in memory, so a new process starts with none sent.
        mSentFlags |= flag;
    }
}
