/*
 * Thrown by Tracker calls when no provider is set, including after init with NONE or WEBTREKK.
 */
package com.sydatro.tracking;

@SuppressWarnings("serial")
public class TrackerNotInitializedException extends Exception {
	public TrackerNotInitializedException() {
		super("Invalid Tracking Provider. You must call Tracker.init() in Application.onCreate() to initialize the Tracker");
	}
}
