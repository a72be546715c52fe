/*
 * Polls a SimplePlayer from an AsyncTask every 500 ms. For each registered event and listener
 * pair, it calls the listener's onWarmUp or onEvent on the polling thread whenever the event's
 * test passes for the current second. init clears the pairs and starts polling, and shutdown
 * cancels it. The pair list is locked both while polling and while adding, so registration from
 * other threads is serialized with dispatch.
 */
package com.sydatro.simpleplayer;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class VideoEventsPublisher {
	private SimplePlayer mPlayer;
	private List<Pair<VideoEvent, VideoEventListener>> mListeners;
	private AsyncPublisher mInternalPublisher;

	private class AsyncPublisher extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// wait requires holding the monitor; this lock belongs to the task object, not the
			// pair list.
			synchronized (this) {
				while (! isCancelled()) {
					// Checks run only while the player reports a preroll, or while it is both in
					// exclusive mode and playing.
					if (mPlayer.hasPreroll() || (mPlayer.isExclusiveMode() && mPlayer.isPlaying() == true)) {
						// Integer division drops the fraction, so 2999 gives 2; at 500 ms polling,
						// a second is normally seen on about two polls.
						int posInSeconds = mPlayer.getCurrentPosition()/1000;
						check(posInSeconds);
					}
					
					try {
						// cancel(true) interrupts this wait, which ends the loop.
						wait(500);
					} catch (InterruptedException e) {
						break;
					}
				}				
			}
			
			return null;
		}		
	}
	
	public VideoEventsPublisher(SimplePlayer player) {
		mPlayer = player;
		mListeners = new LinkedList<Pair<VideoEvent, VideoEventListener>>();
	}
	
	public void init() {
		synchronized (mListeners) {
			// Registrations made before init are discarded, so listeners must be added after init.
			mListeners.clear();
		}
		mInternalPublisher = new AsyncPublisher();
		mInternalPublisher.execute();
	}
	
	public void shutdown() {
		if (mInternalPublisher != null) {
			mInternalPublisher.cancel(true);
			mInternalPublisher = null;
		}
	}
	
	public void addListener(VideoEvent evt, VideoEventListener listener) {
		// Locked like check(), which may be iterating the list on the polling thread.
		synchronized (mListeners) {
			mListeners.add(new Pair<VideoEvent, VideoEventListener>(evt, listener));
		}
	}
	
	private void check(int seconds) {		
		synchronized (mListeners) {
			for(Pair<VideoEvent, VideoEventListener> v : mListeners) {
				// Warm-up is checked before fire for each pair. Callbacks run while the list lock
				// is held, so addListener from another thread blocks until they return.
				if (v.first.warmup(seconds))
					v.second.onWarmUp(mPlayer);
				if (v.first.fire(seconds))
					v.second.onEvent(mPlayer);
			}			
		}
	}
}
