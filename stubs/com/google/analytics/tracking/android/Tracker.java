/*
 * Stand-in for Google Analytics v3's Tracker (not served by any registry): no hit leaves the
 * device; each one is logged and kept, in order, in hits.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void send(Map<String, String> params) {
		Log.i("GAV3", "hit " + params);
		hits.add(params);
	}
}
