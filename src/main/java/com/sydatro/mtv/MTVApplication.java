/*
 * Connects the HiEngage detection SDK to the app. On startup it configures the HiEngageApplication
 * base, initialises the download manager and opens a Google tracking session. On shutdown it ends
 * that session and stops decoding when getProgress reports 1. Each detected code opens the API's
 * shop page in WebViewActivity with the code appended as a query parameter, unless it repeats the
 * code handled just before. SDK error bytes are turned into readable messages and logged.
 */
package com.sydatro.mtv;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.sydatro.mtvlib.NewDownloadManager;
import com.sydatro.mtvlib.activities.WebViewActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.tracking.Tracker;
import com.sydatro.tracking.TrackerNotInitializedException;
import com.sydatro.tracking.TrackerWrongArgumentsException;

import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.ui.HiEngageApplication;

public class MTVApplication extends HiEngageApplication {

	/**
	 * Code of the last page opened. It starts empty, so any non-empty first code differs from it,
	 * and it is set only after startActivity returns.
	 */
	private String lastCode ="";
	
	@Override
	public void onCreate() {
		super.onCreate();

		
		setAutorestart(true);
		setAutoStart(false);

		NewDownloadManager.getInstance().init(getApplicationContext());

		Tracker.init(getApplicationContext(),	Tracker.TrackingProvider.TRACKING_PROVIDER_GOOGLE);
		// A failure to start the session is only printed, so the app keeps running without
		// tracking.
		try {
			Tracker.startSession(this, this.getResources().getString(R.string.ga_trackingId));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (TrackerWrongArgumentsException e) {
			e.printStackTrace();
		} catch (TrackerNotInitializedException e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onTerminate() {
		try {
			Tracker.endSession();
		} catch (TrackerNotInitializedException e) {
			e.printStackTrace();
		}
		
		// Decoding is stopped only when progress equals exactly 1, and this happens before the
		// base class tears down.
		if (getProgress()== 1)
			stopDecoding();
		
		super.onTerminate();

	}
	
	
	
	@Override
	public void onEnteringHiEngageRegion(String proximityUUID) {
	}
	
	@Override
	public void onEngageSignalFound(String foundCode) {

		try {
			// Exceptions from the whole block are logged, so a failed config lookup just skips
			// opening the page, and the code can open it when it comes again.
			if (API.getInstance().isMirriadEnabled()&& !foundCode.isEmpty()
					&& !foundCode.equals(lastCode)) {
				Intent i;

				i = new Intent(this, WebViewActivity.class);

				String basePath = API.getInstance().getAppMenu().getHipshopUrl();
				Uri uri = Uri.parse(basePath);

				// The separator depends on whether the base already has a query. A base ending in
				// /shop becomes /shop?codemtv=42, and /shop?a=1 becomes /shop?a=1&codemtv=42.
				if (uri.getQuery() == null) {
					basePath += "?codemtv=" + foundCode;
				} else {
					basePath += "&codemtv=" + foundCode;
				}
				
				// The title is the host of the base address, parsed before the code was appended.
				i.putExtra("pageTitle",
						uri.getHost());
				
				i.putExtra("pageUri",basePath);
				// Needed because the activity is started from the application context rather than
				// from an activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivity(i);
				// Only consecutive repeats are suppressed: the sequence A, B, A opens three pages.
				lastCode = foundCode;
			}

		} catch (Exception e) {
			Log.e("HiEngageSDK", "The page for code " + foundCode + " could not be opened", e);
		}
	}
	
	
	@Override
	public void onErrorOccurred(byte error) {
		// An unknown error byte leaves the message empty, and that empty string is still logged.
		String msg = "";
		switch (error) {
		case HiEngageEvent.AUDIO_INIT_ERROR:
			msg = "Audio Record Initialization Error the Michrophone is in use by another application";
			break;
		case HiEngageEvent.LICENSE_EXPIRED_ERROR:
			msg = "License Expired";
			break;
		case HiEngageEvent.SLOW_PROCESSOR_ERROR:
			msg = "your phone does not support broadcast decoding";
			break;
		case HiEngageEvent.SLOW_PROCESSOR_WARNING:
			msg = "your phone does not support broadcast decoding in-store only";
			break;
		default:
			break;
		}
		
		logError(msg);
		
	}

	/**
	 * Logs at debug level under the same tag that onEngageSignalFound uses for its errors.
	 */
	private void logError(String msg){
		Log.d("HiEngageSDK",msg);
	}
	@Override
	protected void setClassBackGroundService() {
	}

	/**
	 * Region exits are ignored like region entries; only found codes and errors lead to any
	 * action.
	 */
	@Override
	public void onExitingHiEngageRegion(String proximityUUID) {
		
	}
	
}
