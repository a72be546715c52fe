/*
 * Sends event, social and screen-view hits to Google Analytics through a tracker obtained in
 * startSession. Each track call checks its argument count first and throws with the expected field
 * names.
 */
package com.sydatro.tracking;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Google Analytics provider. startSession expects exactly one argument, the tracking id. Hits sent
 * before startSession has set the tracker are dropped.
 */
public class GoogleTracking implements TrackingInterface {

	private String mTrackId;
	private Context mContext;
	private com.google.analytics.tracking.android.Tracker tracker;
	
	@Override
	public void startSession(Context c, String ...args) throws TrackerWrongArgumentsException {
		mContext = c;
		// A wrong count throws before the tracking id or tracker is set.
		if (args.length != 1)
			throw new TrackerWrongArgumentsException("trackId");
		mTrackId = args[0];
	    tracker = EasyTracker.getInstance(c);
	    
	    final GoogleAnalytics ga = GoogleAnalytics.getInstance(c);
	    final Logger lg = ga.getLogger();	    
	    // Turns on verbose logging for the shared GoogleAnalytics instance on every startSession.
	    lg.setLogLevel(Logger.LogLevel.VERBOSE);
	}

	@Override
	public void trackEvent(String ...args) throws TrackerWrongArgumentsException {
		if (args.length != 3)
			throw new TrackerWrongArgumentsException("category, action, label");
		if (tracker != null)
			tracker.send(MapBuilder.createEvent(args[0], args[1], args[2], null).build());
	}	

	@Override
	public void trackSocial(String ...args) throws TrackerWrongArgumentsException {
		if (args.length != 3)
			throw new TrackerWrongArgumentsException("network, action, target");
		if (tracker != null)
			tracker.send(MapBuilder.createSocial(args[0], args[1], args[2]).build());
	}	
	
	@Override
	public void trackContent(String ...args) throws TrackerWrongArgumentsException {
		if (args.length != 1)
			throw new TrackerWrongArgumentsException("screenname");
		// '&cd' is the field carrying the screen name
		if (tracker != null)
			tracker.send(MapBuilder.createAppView().set("&cd", args[0]).build());		
	}

	@Override
	public void endSession() {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
		// Closes the tracker by the id stored in startSession.
		ga.closeTracker(mTrackId);
	}
}
