/*
 * Robolectric tests of two services that the application installs at start: the analytics helper
 * and the default uncaught exception handler. The first test sends a measurement start event
 * through the helper and reads it back from the Firebase instance's logged events. The second
 * fills the crash log past its limit and then deletes entries from it.
 */
package com.soltador.common.analytics;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.application.AnalyticsEnabledApplication;
import com.soltador.common.debug.TKSAException;
import com.soltador.common.debug.TKSAExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Analytics set up by the application, and the crash log.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCrashLogTest {

	@Test
	public void analyticsEventsReachTheStandIn() {
		Application app = RuntimeEnvironment.getApplication();
		AnalyticsHelper helper = ((AnalyticsEnabledApplication) app).getAnalyticsHelper();
		FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
		// Counts the events already logged, for example during application start, so the checks
		// only look at what this test adds.
		int before = firebase.getLoggedEvents().size();

		Bundle params = new Bundle();
		// The first start in the process is sent and returns true. The first argument may be null.
		assertTrue(helper.getMeasurementApi().sendStart(null, firebase, params));
		// The start event is sent once per process.
		assertFalse(helper.getMeasurementApi().sendStart(null, firebase, new Bundle()));

		List<Pair<String, Bundle>> events = firebase.getLoggedEvents();
		assertEquals(before + 1, events.size());
		Pair<String, Bundle> event = events.get(before);
		assertEquals("adjustment_information", event.first);
		// When the event is first sent, the as-found start time equals the measurement start time.
		assertEquals(event.second.getString("measurement_start_time"), event.second.getString("as_found_start_time"));
		// The API wrote the session into the preferences the helper listens on.
		assertEquals(Long.parseLong(event.second.getString("measurement_start_time")),
				android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong(MeasurementApi.MEASUREMENT_START_TIME_KEY, 0));
	}

	@Test
	public void crashLogKeepsTheLastFifteenExceptions() {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Only a TKSAExceptionHandler in place before the test proves that the application itself
		// installed it.
		assertTrue(handler instanceof TKSAExceptionHandler);

		// Sends sixteen crashes, one more than the log keeps, so the oldest must be dropped.
		for (int i = 1; i <= 16; i++) {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + i));
		}
		List<TKSAException> log = TKSAExceptionHandler.readExceptionsFromPrefs(app);
		assertEquals(15, log.size());
		String json = android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("preference_exception", "");
		// The closing quote keeps "crash 1" from also matching "crash 10" through "crash 16". Its
		// absence shows that the first crash was evicted.
		assertFalse(json.contains("crash 1\""));
		assertTrue(json.contains("crash 16"));

		// Returns true when an entry is removed. A second delete of the same entry returns false,
		// because nothing matches it any more.
		assertTrue(TKSAExceptionHandler.deleteException(app, log.get(0)));
		assertEquals(14, TKSAExceptionHandler.readExceptionsFromPrefs(app).size());
		assertFalse(TKSAExceptionHandler.deleteException(app, log.get(0)));
	}
}
