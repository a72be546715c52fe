/*
 * The provider contract behind Tracker, with positional string arguments. An implementation such
 * as GoogleTracking checks their count and throws TrackerWrongArgumentsException on a mismatch.
 */
package com.sydatro.tracking;

import android.content.Context;

public interface TrackingInterface {
	public void startSession(Context c, String ...args) throws TrackerWrongArgumentsException;
	public void endSession();
	public void trackEvent(String ...args) throws TrackerWrongArgumentsException;
	public void trackSocial(String ...args) throws TrackerWrongArgumentsException;
	public void trackContent(String ...args) throws TrackerWrongArgumentsException;
}
