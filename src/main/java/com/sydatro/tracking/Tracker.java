/*
 * A static facade that picks one TrackingInterface provider in init and forwards calls to it. Only
 * the Google choice creates a provider; the other two leave it null, so every synchronous call
 * then throws TrackerNotInitializedException. Each Async variant runs its synchronous call on a
 * new thread and only prints exceptions. trackSocialAsync instead skips quietly when no provider
 * is set.
 */
package com.sydatro.tracking;

import android.content.Context;

public class Tracker {
	public enum TrackingProvider{
		TRACKING_PROVIDER_NONE,
		TRACKING_PROVIDER_WEBTREKK,
		TRACKING_PROVIDER_GOOGLE
	}
	
	/**
	 * Shared across the process and replaced on each init.
	 */
	private static TrackingInterface mProvider = null;
	private static boolean mInitialized = false;
	
	private Tracker() {}
	
	public static void init(Context c, TrackingProvider tp) {
		switch(tp) {
			case TRACKING_PROVIDER_NONE:
				mProvider = null;
				break;
			case TRACKING_PROVIDER_WEBTREKK:
				mProvider = null;
				break;
			case TRACKING_PROVIDER_GOOGLE:
				mProvider = new GoogleTracking();
				break;
		}
		
		mInitialized = true;
	}
	
	/**
	 * The check is on the provider itself, so even after init with NONE this still throws.
	 */
	public static void startSession(Context c, final String ...args) throws TrackerWrongArgumentsException, TrackerNotInitializedException {		
		if (mProvider == null)
			throw new TrackerNotInitializedException();
		mProvider.startSession(c, args);
	}
	
	public static void startSessionAsync(final Context c, final String ...args) {
		// Each call starts its own thread, with no ordering between them: a trackEventAsync right
		// after this may run before the tracker is set, and GoogleTracking then drops the hit.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Tracker.startSession(c, args);
				} catch (TrackerWrongArgumentsException e) {
					e.printStackTrace();
				} catch (TrackerNotInitializedException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}
	
	public static void endSession() throws TrackerNotInitializedException {
		if (mProvider == null)
			throw new TrackerNotInitializedException();
		mProvider.endSession();
	}
	
	public static void endSessionAsync() {
		// Only the not-initialized case can fail here, because endSession takes no arguments.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Tracker.endSession();
				} catch (TrackerNotInitializedException e) {
					e.printStackTrace();
				}				
			}
		});
		
		t.start();
	}
	
	public static void trackEvent(final String ...args) throws TrackerNotInitializedException, TrackerWrongArgumentsException {
		if (mProvider == null)
			throw new TrackerNotInitializedException();
		mProvider.trackEvent(args);
	}
	
	public static void trackEventAsync(final String ...args) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Tracker.trackEvent(args);
				} catch (TrackerNotInitializedException e) {
					e.printStackTrace();
				} catch (TrackerWrongArgumentsException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}
	
	public static void trackContent(String ...args) throws TrackerNotInitializedException, TrackerWrongArgumentsException {
		if (mProvider == null)
			throw new TrackerNotInitializedException();
	
		mProvider.trackContent(args);
	}

	public static void trackContentAsync(final String ...args) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Tracker.trackContent(args);
				} catch (TrackerNotInitializedException e) {
					e.printStackTrace();
				} catch (TrackerWrongArgumentsException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}
	
	public static void trackSocialAsync(final String ...args) {
		// The only social path; it checks the provider instead of throwing.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mProvider != null)
						mProvider.trackSocial(args);
				} catch (TrackerWrongArgumentsException e) {
					e.printStackTrace();
				}
			}
		});
		
		t.start();
	}	
}
