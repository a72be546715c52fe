/*
 * Runs one audio decode on an AsyncTask background thread and reports status codes to a
 * HiEngageInterface. onPreExecute sets progress 1 and starts tracking, doInBackground runs an
 * AudioCaptureManager that is given this task as its ProgressableTask, and onPostExecute turns the
 * result into progress 2, 3 or 4. The completed flag is cleared at start and set again when
 * doInBackground, onPostExecute or onCancelled ends.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.FileUpdateMessageHandler;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.ProgressableTask;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

@Deprecated
public class HiEngageAudioTask extends AsyncTask<Void, Integer, HiEngageEvent> implements ProgressableTask<Integer> {

	HiEngageInterface activity = null;

	AudioCaptureManager ac = null;

	int progress = 0;

	short level = 0;

	FileUpdateMessageHandler msg;

	@Override
	public void trackEvent(String key, Context c) {
		HiEngageTracker.trackEvent(key, c);
	}

	HiEngageAudioTask(HiEngageInterface activity) {
		this.activity = null;

		this.activity = activity;

	}

	int getLevel() {
		return level;
	}

	int getProgress() {
		return progress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		completed = false;
		progress = 1;
		activity.updateProgress(progress, level);
		startTracking(activity.getContext());
		trackEvent("STARTED", activity.getContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected HiEngageEvent doInBackground(Void... time) {
		// Keeps a manager already built by initAudio, otherwise builds one for this run.
		if (ac == null) {
			ac = new AudioCaptureManager(this,activity.getContext());

		}
		HiEngageEvent ee = new HiEngageEvent();
		ee = ac.decodeIntegrated();
		// Dropping the manager makes any later run build a fresh one.
		ac = null;
		completed = true;
		return ee;
	}

	void initAudio() {
		ac = new AudioCaptureManager(this,activity.getContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Integer... tmp) {

		// Only the level changes here; the stored progress code is passed on as it is.
		activity.updateProgress(progress, tmp[0].intValue());
	}

	@Override
	protected void onPostExecute(HiEngageEvent result) {
		// A non-empty code counts only with error 0. Any non-zero error takes the failure branch,
		// for example code "X" with error 5 gives progress 3. An empty code with error 0 counts as
		// stopped, giving progress 4.
		if (!"".equals(result.code) && result.error == 0) {
			level = 0;
			progress = 2;
			trackEvent("DECODED " + result.code, activity.getContext());
			activity.updateProgress(progress, level);
			activity.onEngageSignalFound(result.code);
		} else {
			if (result.error != 0) {
				level = 0;
				progress = 3;
				trackEvent("FAILED " + result.error, activity.getContext());
				activity.updateProgress(progress, level);
				activity.onErrorOccurred(result.error);
			} else {
				progress = 4;
				level = 0;
				activity.updateProgress(progress, level);
				trackEvent("STOPPED", activity.getContext());
			}
		}
		stopTracking(activity.getContext());
		completed = true;
	}

	void detach() {
		activity = null;
	}

	void attach(HiEngageInterface activity) {
		this.activity = activity;
	}

	/**
	 * AsyncTask calls this in place of onPostExecute after cancel, so no decode result is
	 * reported.
	 */
	@Override
	protected void onCancelled() {
		progress = 4;
		level = 0;
		ac = null;
		activity.updateProgress(progress, level);
		Log.d(ConstantsDecoder.LOGTAG, "LOG TASK cancelled");
		completed = true;
	}

	@Override
	public void doProgress(Integer... values) {
		publishProgress(values);
	}

	@Override
	public boolean checkCancelled() {
		return isCancelled();
	}

	private boolean completed = false;

	protected boolean isCompleted() {
		return completed;
	}

	protected void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * Reports a result without ending the task. DECODED is tracked even when the code is empty,
	 * and nothing is sent while detached.
	 */
	@Override
	public void sendFoundCode(HiEngageEvent e) {
		if (activity != null) {
			trackEvent("DECODED " + e.code, activity.getContext());
			if (!"".equals(e.code)) {
				activity.onEngageSignalFound(e.code);
			} else {
				if (e.error != 0)
					activity.onErrorOccurred(e.error);
			}
		}
	}

	@Override
	public void startTracking(Context c) {
		HiEngageTracker.startTracking(c);

	}

	@Override
	public void stopTracking(Context c) {
		HiEngageTracker.stopTracking(c);

	}
	
	/**
	 * Records STOPPED and stops tracking before cancelling; value is passed to cancel as
	 * mayInterruptIfRunning.
	 */
	public boolean cancelTask(boolean value){
		trackEvent("STOPPED", activity.getContext());
		stopTracking(activity.getContext());
		return cancel(value);
	}
}
