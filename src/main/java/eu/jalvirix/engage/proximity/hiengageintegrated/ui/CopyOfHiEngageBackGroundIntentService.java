/*
 * Runs audio decoding as a foreground IntentService and watches for iBeacons while it works.
 * onStartCommand picks the activity that notifications open and posts a sticky foreground
 * notification. onHandleIntent starts tracking, binds the beacon manager, and blocks in
 * AudioCaptureManager.decodeIntegrated. It then sends the final state and the decoded event to the
 * Messenger passed in the intent extras. While decoding runs, doProgress relays each progress
 * value to that same Messenger. onDestroy flags cancellation, which checkCancelled reports, and
 * waits for decoding to finish before unbinding and tracking the stop. Beacon region changes post
 * notifications through sendFoundCode.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.ProgressableTask;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

class CopyOfHiEngageBackGroundIntentService extends IntentService implements ProgressableTask<Integer>,IBeaconConsumer {
	Intent intent;
	/**
	 * Static, so it is shared by every instance; it counts doProgress calls between ALIVE events.
	 */
	private static int counter = 0;
	int progress = 0;
	AudioCaptureManager ac = null;
	short level = 0;
	/**
	 * onDestroy sets cancelled, and checkCancelled reports it. completed is cleared when
	 * onHandleIntent begins and set once decoding returns; onDestroy waits on it.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean completed = false;
	Class activityClass;

	private IBeaconManager iBeaconManager;

	public CopyOfHiEngageBackGroundIntentService() {
	  super("HiEngageBackGroundIntentService");
	  iBeaconManager=IBeaconManager.getInstanceForApplication(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent should carry "activityclass", the activity opened from the
		// notifications. A missing or unknown class name, or the null intent of a sticky restart,
		// falls back to this service's own class.
		super.onStartCommand(intent, flags, startId);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		activityClass=this.getClass();
		try {
			if (intent != null && intent.getStringExtra("activityclass") != null)
				activityClass = Class.forName(intent.getStringExtra("activityclass"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
		// instead of stacking a new one. FLAG_CANCEL_CURRENT replaces any earlier pending intent,
		// so the latest activity class is the one used.
		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new NotificationCompat.Builder(this).setContentTitle("Listening...")
				.setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pendingIntent).build();

		// FLAG_NO_CLEAR keeps the notification from being cleared with the others. Id 2 keeps it
		// apart from the 1337 and 1338 slots used for decoded codes.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(2, notification);// bg_notification
		// START_STICKY replaces the value returned by super, so the system recreates the service
		// after it is killed.
		return START_STICKY;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
	
		Log.d(ConstantsDecoder.LOGTAG, "STARTED BG");
		// A sticky restart delivers a null intent: it is handled as one without extras.
		if (intent == null)
			intent = new Intent();
		completed = false;
		startTracking(this);
		
		iBeaconManager.bind(this);
		// Must be stored before decoding starts, because doProgress reads the Messenger from this
		// intent's extras.
		this.intent = intent;
		progress = ConstantsUI.SEARCHING;
		trackEvent("STARTED", this);
		// The manager receives this service both as a context and as its ProgressableTask, which
		// is how progress and cancellation checks come back here.
		if (ac == null)
			ac = new AudioCaptureManager(this, this);

		HiEngageEvent result = new HiEngageEvent();
		result = ac.decodeIntegrated();
		// Setting completed releases the wait in onDestroy. Clearing ac makes the next intent
		// build a fresh manager.
		completed = true;
		ac = null;
		if (progress != ConstantsUI.NO_FOUND_CODE)
			progress = ConstantsUI.STOPPED;
		level = 0;
		
		
		// Only an empty string selects FAILED. A null code takes the found branch and is tracked
		// as "DECODED null".
		if (!"".equals(result.code)) {
			progress = ConstantsUI.FOUND_CODE;
			trackEvent("DECODED " + result.code, this);
		} else {
			progress = ConstantsUI.NO_FOUND_CODE;
			trackEvent("FAILED", this);
		}
		// When extras are present, they must carry a Messenger under MESSENGER. The reply puts the
		// final state in arg1 and the decoded event in obj.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Messenger messenger = (Messenger) extras.get("MESSENGER");

			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = result;
			try {
				messenger.send(msg);
			} catch (android.os.RemoteException e1) {
				Log.w(getClass().getName(), "Exception sending message", e1);
			}
		}
		stopForeground(true);

	}

	@Override
	public void doProgress(Integer... value) {
		// The counter goes up on every progress call. On the 1801st call it exceeds 1800, ALIVE is
		// tracked, and the count restarts from zero.
		counter++;
		if (counter > 1800) {
			trackEvent("ALIVE", this);
			counter = 0;
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Messenger messenger = (Messenger) extras.get("MESSENGER");

			Message msg = Message.obtain();
			msg.arg1 = progress;
			// At least one value must be passed, because value[0] is read without a check.
			msg.arg2 = value[0];
			try {
				messenger.send(msg);
			} catch (android.os.RemoteException e1) {
				Log.w(getClass().getName(), "Exception sending message", e1);
			}
		}
	}

	@Override
	public boolean checkCancelled() {

		return cancelled;
	}

	private NotificationManager notificationManager;

	@Override
	public void trackEvent(String event, Context appContext) {
		Log.d(ConstantsDecoder.LOGTAG, event);
		HiEngageTracker.trackEvent(event, appContext);
	}

	public void stopTracking() {
		HiEngageTracker.stopTracking(this);
	}

	@Override
	public void onDestroy() {
		// The loop spins until onHandleIntent sets completed, so destruction waits for
		// decodeIntegrated to return.
		cancelled = true;
		while (!completed) {
			// wait for the decoding to finish
		}
		System.out.println("WAITING ON DESTROY INTENTSERVICE");
		stopSelf();
		progress = 0;
		level = 0;
		// Sends state 0 and level 0 through the stored intent's Messenger, so the client sees a
		// reset state.
		doProgress(Integer.valueOf(level));// tell to service to prepare for next start
		ac = null;
		iBeaconManager.unBind(this);
		trackEvent("STOPPED", this);
		super.onDestroy();
	}

	@Override
	public void sendFoundCode(HiEngageEvent hiEngageEvent) {


		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new NotificationCompat.Builder(this).setContentTitle("Decoded " + hiEngageEvent.code)
				.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentIntent(pendingIntent).build();
		// Posting again with the same id replaces the earlier decode notification. Beacon events
		// use 1338, so the two kinds of notification never overwrite each other.
		notificationManager.notify(1337, notification);

		trackEvent("DECODED " + hiEngageEvent.code, this);

	}
	
	public void sendFoundCode(String code) {


		Intent notificationIntent = new Intent(this, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new NotificationCompat.Builder(this).setContentTitle("Decoded " + code)
				.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentIntent(pendingIntent).build();
		notificationManager.notify(1338, notification);

		trackEvent("DECODED " + code, this);

	}

	@Override
	public void startTracking(Context appContext) {
		HiEngageTracker.startTracking(appContext);
		
	}

	@Override
	public void stopTracking(Context appContext) {
		HiEngageTracker.stopTracking(appContext);
		
	}


	@Override
	public void onIBeaconServiceConnect() {
		// Called once the bind in onHandleIntent connects. Each region callback posts a fixed
		// label through sendFoundCode(String), which also tracks it as a DECODED event.
		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
		    @Override
		    public void didEnterRegion(Region region) {
		        Log.d(ConstantsDecoder.LOGTAG, "I just saw an iBeacon for the firt time!");
		        sendFoundCode("TROVATO");
		    }

		    @Override
		    public void didExitRegion(Region region) {
		        Log.d(ConstantsDecoder.LOGTAG, "I no longer see an iBeacon");
		        sendFoundCode("USCITO");
		    }

		    @Override
		    public void didDetermineStateForRegion(int state, Region region) {
		        Log.d(ConstantsDecoder.LOGTAG, "I have just switched from seeing/not seeing iBeacons: "+state);
		        sendFoundCode("CAMBIATO");
		    }
		});

		
		try {
		    // A RemoteException here is ignored, so monitoring simply does not start.
		    iBeaconManager.startMonitoringBeaconsInRegion(new Region("myMonitoringUniqueId", null, null, null));
		} catch (RemoteException e) {    }
		
	}

}
