/*
 * Runs one audio decoding pass for each intent on the IntentService worker thread.
 * startAudioDecoding resets the shared state, starts tracking and a TimerThread, then blocks in
 * AudioCaptureManager.decodeIntegrated. stopAudioDecoding then turns the returned event into a
 * progress code and sends it to the Messenger stored under the "MESSENGER" extra. Every message
 * carries the progress code in arg1 and the running-time counter in what, plus either the event in
 * obj or the audio level in arg2. onDestroy sets cancelled, which the decoder can read through
 * checkCancelled, and waits for completed before tearing down.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.ProgressableTask;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageLocationManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

/**
 * The Class HiEngageIntentServiceLegacy.
 * 
 * Listen for user interaction whit detection feature and encapsulate decoding
 * in thread, ensure not close and send result to caller
 */
public class HiEngageIntentServiceLegacy extends IntentService implements
		ProgressableTask<Integer> {

	/**
	 * Progress code shared by all instances: 1 started, 2 decoded, 3 failed, 4 stopped.
	 */
	static int progress = 0;

	AudioCaptureManager ac = null;
	/** The level of audio */
	short level = 0;

	/**
	 * Static, so isStarted reports whether any instance is between startAudioDecoding and the end
	 * of stopAudioDecoding or onDestroy.
	 */
	protected static boolean started = false;

	/** The running time, counter for update */
	protected int runningTime;

	/**
	 * Written by onDestroy on the main thread and read by the decoder through checkCancelled,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set by stopAudioDecoding on the worker thread; onDestroy spins on it.
	 */
	private volatile boolean completed = false;

	// CONTAINER FOR CODE
	HiEngageEvent result = null;
	protected TimerThread timer;

	/**
	 * Stored by startAudioDecoding so that doProgress and the one-argument sendFoundCode can reach
	 * the caller's Messenger; they depend on that call having run first.
	 */
	Intent intent;

	/**
	 * Instantiates a new hi engage intent service Legacy.
	 *
	 * @param name
	 *            the name
	 */
	public HiEngageIntentServiceLegacy(String name) {
		super(name);
	}

	/**
	 * Instantiates a new hi engage intent service Legacy.
	 */
	public HiEngageIntentServiceLegacy() {
		super("HiEngageIntentServiceLegacy");
	}

	/**
	 * Start blocks until decodeIntegrated returns, so the stop step always sees the final result.
	 */
	protected void onHandleIntent(Intent intent) {

		startAudioDecoding(intent);
		stopAudioDecoding(intent);
	}

	/**
	 * Stops the audio decoding and releases resources
	 *
	 * @param intent
	 *            the intent
	 */
	protected void stopAudioDecoding(Intent intent) {

		// complete setted
		completed = true;

		ac = null;

		// Chooses the outcome. A non-empty code with error 0 gives 2 (DECODED), any nonzero error
		// gives 3 (FAILED), and an empty code with error 0 gives 4 (STOPPED).
		if (!"".equals(result.code) && result.error == 0) {
			level = 0;
			progress = 2;
			trackEvent("DECODED " + result.code, this);

		} else if (result.error != 0) {
			level = 0;
			progress = 3;
			trackEvent("FAILED " + result.error, this);

		} else {
			progress = 4;
			level = 0;
			trackEvent("STOPPED", this);

		}

		stopTracking(this);
		// Ends the timer loop, which sees the flag only after its current 2-second sleep.
		this.timer.setCancelled(true);

		// Without extras there is no Messenger to reply to, so no final message is sent.
		Bundle b = intent.getExtras();
		if (b != null) {
			Messenger m = (Messenger) b.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = result;
			msg.what = runningTime;
			try {
				m.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}
		}
		started = false;

	}

	/**
	 * Starts the audio decoding
	 *
	 * @param intent
	 *            the intent
	 */
	protected void startAudioDecoding(Intent intent) {

		started = true;

		completed = false;

		result = new HiEngageEvent();

		this.intent = intent;

		progress = 1;

		// -20 is passed through unchanged to HiEngageTracker.startTracking.
		startTracking(this, -20);

		trackEvent("STARTED", this);

		runningTime = 0;

		// The timer starts before the blocking decode so that progress updates keep flowing while
		// decodeIntegrated runs.
		timer = new TimerThread(System.currentTimeMillis(), this);
		timer.start();

		// ac is set to null at every stop, so each pass builds a new manager.
		if (ac == null) {
			ac = new AudioCaptureManager(this, this);
		}

		result = ac.decodeIntegrated();

	}

	private void startTracking(Context cntx, int priority) {
		HiEngageTracker.startTracking(cntx, priority);
	}

	// update progress runned by ProgressableTask
	// manage code
	public void doProgress(Integer... values) {
		// Called from the TimerThread and from onDestroy, not from the worker thread. arg2 carries
		// the level passed as values[0].
		Bundle b = intent.getExtras();
		if (b != null) {
			Messenger m = (Messenger) b.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.arg2 = values[0];
			msg.what = runningTime;
			try {
				m.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}

		}

	}

	/** Returns whether decoding must be canceled */
	public boolean checkCancelled() {

		return cancelled;
	}

	/**
	 * Track an event
	 *
	 * @param event
	 *            the event
	 * @param cntx
	 *            the cntx
	 */
	public void trackEvent(String event, Context cntx) {
		HiEngageTracker.trackEvent(event, cntx);
	}

	@Override
	public void onDestroy() {
		// Lets the decoder end early. The loop below busy-waits until stopAudioDecoding sets
		// completed.
		cancelled = true;

		// wait until the decoding has completed
		while (!completed) {
		}

		System.out.println("WAITING ON DESTROY INTENTSERVICE");
		progress = 4;
		stopSelf();
		trackEvent("STOPPED", this);
		stopTracking(this);

		// timer is null if onDestroy runs before any intent was handled.
		if (this.timer != null)
			this.timer.setCancelled(true);

		this.level = 0;
		// Sends a last progress message with level 0.
		doProgress((int) this.level);

		ac = null;

		started = false;
		HiEngageLocationManager.stopLocationUpdate();

		super.onDestroy();

	}

	/**
	 * Reports an event found during decoding, through the Messenger of the intent saved by
	 * startAudioDecoding.
	 */
	public void sendFoundCode(HiEngageEvent code) {
		Bundle b = intent.getExtras();
		if (b != null) {
			Messenger m = (Messenger) b.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = code;
			msg.what = runningTime;
			Log.d(ConstantsDecoder.LOGTAG, "FOUND " + code.code);
			try {
				m.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}
		}
		trackEvent("DECODED " + code.code, this);
	}

	/**
	 * Same as the overload above, but it reads the Messenger from the given intent.
	 */
	public void sendFoundCode(HiEngageEvent code, Intent intent) {
		Bundle b = intent.getExtras();
		if (b != null) {
			Messenger m = (Messenger) b.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = code;
			msg.what = runningTime;
			Log.d(ConstantsDecoder.LOGTAG, "FOUND " + code.code);
			try {
				m.send(msg);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}
		}
		trackEvent("DECODED " + code.code, this);
	}

	public void startTracking(Context cntx) {
		HiEngageTracker.startTracking(cntx);
	}

	public void stopTracking(Context cntx) {
		// Dispatch runs before stop so that queued events are sent first.
		HiEngageTracker.dispatch(cntx);
		HiEngageTracker.stopTracking(cntx);
	}

	/**
	 * Wakes every 2 s. Each time more than 10000 ms have passed since the last tick, it adds one
	 * to runningTime and reports the level. Starting at t=0, the checks at 2, 4, 6, 8 and 10 s
	 * fail, because the gap at 10 s is exactly 10000 ms and not more, so the first tick comes at
	 * about 12 s.
	 */
	class TimerThread extends Thread {
		private volatile boolean cancelled = false;

		public boolean isCancelled() {
			return cancelled;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		private long interval = 10000;

		private ProgressableTask<Integer> caller;

		private long startTime;

		TimerThread(long time, ProgressableTask<Integer> pt) {
			this.startTime = time;
			this.caller = pt;
		}

		public void run() {
			long thisTime = startTime;
			while (!cancelled) {
				// report progress every interval
				long currentTime = System.currentTimeMillis();
				if (currentTime - thisTime > interval) {

					thisTime = currentTime;
					if (runningTime + 1 > Integer.MAX_VALUE)
						runningTime = 0;
					else
						runningTime++;

					caller.doProgress((int) level);
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		}
	}

	public static boolean isStarted() {
		return started;
	}

}
