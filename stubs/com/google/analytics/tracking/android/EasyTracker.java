/*
 * Stand-in for Google Analytics v3's EasyTracker (not served by any registry): the app's one
 * Tracker, whose hits are logged and kept.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
			Log.i("GAV3", "tracker started");
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i("GAV3", "activity start " + activity.getClass().getName());
	}
}
