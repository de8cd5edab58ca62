package com.soltador.common.application;

import com.soltador.common.analytics.AnalyticsHelper;

/**
 * An application that collects analytics; screens reach the analytics through it.
 */
public interface AnalyticsEnabledApplication
{
	/**
	 * TksaApplication returns the helper it created in onCreate, so it is null only before then.
	 */
	AnalyticsHelper getAnalyticsHelper();
}
