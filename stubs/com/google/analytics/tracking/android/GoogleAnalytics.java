/*
 * Stand-in for Google Analytics v3's GoogleAnalytics (not served by any registry): holds the
 * logger and closes trackers by id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public void closeTracker(String trackingId) {
		Log.i("GAV3", "tracker closed " + trackingId);
	}
}
