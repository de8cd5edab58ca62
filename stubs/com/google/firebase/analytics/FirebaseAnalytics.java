package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics client (not served by any registry here): it records the
 * logged events in memory and sends nothing anywhere.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Records the event with a copy of its parameters.
     */
    public synchronized void logEvent(String name, Bundle params) {
        mEvents.add(Pair.create(name, params == null ? null : new Bundle(params)));
    }

    /**
     * The events recorded so far, oldest first (name, parameters).
     */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        // The real Firebase client has no such method; only this stub offers it.
        return new ArrayList<>(mEvents);
    }
}
