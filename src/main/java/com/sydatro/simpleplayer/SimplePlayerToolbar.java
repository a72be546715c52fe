/*
 * Player control bar that sits inside a SimplePlayer and shows play/pause buttons, a seek bar,
 * elapsed and total time, a title and an optional countdown. Call init() once the bar is attached
 * to its SimplePlayer parent; it wires the listeners and starts a background loop that posts UI
 * updates to the hosting BaseActivity about once a second. The loop and the seek-bar listener
 * share mUpdateSeekbar, mWantToSeek, mSeekPosition and mHideTimeout, so a drag by the user is not
 * overwritten and the bar hides itself after a few idle ticks while playing. Detaching the view
 * interrupts the loop.
 */
package com.sydatro.simpleplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.tracking.Tracker;

public class SimplePlayerToolbar extends RelativeLayout {
	/**
	 * Gates the per-second UI refresh posted by the loop; the countdown update runs regardless of
	 * it.
	 */
	protected boolean mActive = true;
	protected TextView mCurrentTime;
	protected TextView mTotalTime;
	protected SeekBar mSeekBar;
	/**
	 * False while the user drags the seek bar, so the loop neither moves the thumb nor counts down
	 * the hide timeout.
	 */
	protected boolean mUpdateSeekbar;
	protected SimplePlayer mPlayer;
	protected LayoutInflater mInflater;
	protected Thread mThread;
	protected boolean mQuit;
	/**
	 * Latest seek-bar progress in milliseconds, since the seek bar's max is set to the duration;
	 * it comes from a user drag or from the loop's setProgress.
	 */
	protected int mSeekPosition;
	/**
	 * Set by a user-originated progress change and consumed on release, so releasing without one
	 * does not seek.
	 */
	protected boolean mWantToSeek;

	// toolbar hide coundtdown
	private static final int HIDE_TIMEOUT = 5;
	private View mRefreshButton;

	/**
	 * Remaining loop ticks before auto-hide; show() sets it to HIDE_TIMEOUT, hide() sets it to 0,
	 * and touching the seek bar resets it.
	 */
	protected int mHideTimeout;

	// full screen callback
	protected OnFullscreenListener mListener;

	// play button
	protected View mPlayButton;
	protected View mPauseButton;

	protected String mShowTitle;

	protected TextView mShowTextView;

	protected Context mContext;

	protected TextView mCountDown;

	protected boolean mStayVisible = false;

	protected SimplePlayerToolbar mSelf;

	public SimplePlayerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// don't do this in editor
		if (isInEditMode() == false) {
			mContext = context;
			mSelf = this;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		shutdown();
		super.onDetachedFromWindow();
	}

	public boolean stayVisible() {
		return mStayVisible;
	}

	public void registerCountDown(TextView tv) {
		mCountDown = tv;
	}

	public void shutdown() {
		if (mThread != null)
			mThread.interrupt();
	}

	public void setFullscreenListener(OnFullscreenListener listener) {
		mListener = listener;
	}

	public int getSeekPosition() {
		return mSeekPosition;
	}

	/**
	 * Post init
	 */
	public void init() {
		mUpdateSeekbar = true;
		// The parent must be a SimplePlayer or this cast throws, and mSeekBar is used without a
		// null check, so the layout must contain it.
		mPlayer = (SimplePlayer) getParent();
		mPlayButton = findViewById(R.id.simplePlayerPlay);
		mPauseButton = findViewById(R.id.simplePlayerPause);
		mCurrentTime = (TextView) findViewById(R.id.simplePlayerCurrentTime);
		mTotalTime = (TextView) findViewById(R.id.simplePlayerTotalTime);
		mSeekBar = (SeekBar) findViewById(R.id.simplePlayerSeekBar);

		hide();

		// seekbar listener
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				mUpdateSeekbar = true;
				// Seeks once on release to the last dragged position, not on every progress event.
				if (mWantToSeek) {
					mPlayer.seek(mSeekPosition);
					mWantToSeek = false;
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				mUpdateSeekbar = false;
				mHideTimeout = HIDE_TIMEOUT;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mSeekPosition = progress;
				if (fromUser) {
					mHideTimeout = HIDE_TIMEOUT;
					mWantToSeek = true;
				}
			}
		});

		// play button
		if (mPlayButton != null) {
			mPlayButton.setVisibility(View.GONE);
			mPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.trackEventAsync("watching", "full-lenght", "play");
					mPlayButton.setVisibility(View.GONE);
					mPlayer.play();
					if (mPauseButton != null)
						mPauseButton.setVisibility(View.VISIBLE);
				}
			});
		}

		// pause button
		if (mPauseButton != null) {
			mPauseButton.setVisibility(View.VISIBLE);
			mPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker.trackEventAsync("watching", "full-lenght", "pause");
					mPauseButton.setVisibility(View.GONE);
					mPlayer.pause();
					if (mPlayButton != null)
						mPlayButton.setVisibility(View.VISIBLE);
				}
			});
		}

		// start updating thread
		mThread = new Thread(new ToolbarThread());
		mThread.start();
	}

	// updating thread
	protected class ToolbarThread implements Runnable {

		@Override
		public void run() {
			mQuit = false;
			while (!mQuit) {
				if (mActive) {
					// Assumes the view's context is a BaseActivity; views are touched only inside
					// runOnUiThread.
					BaseActivity activity = (BaseActivity) getContext();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							int currentTime = mPlayer.getCurrentPosition();
							int totalTime = mPlayer.getDuration();

							if (mShowTextView != null && mShowTitle != null) {
								mShowTextView.setText(mShowTitle);
							}

							if (mPlayer.isPlaying()) {
								if (mPauseButton != null)
									mPauseButton.setVisibility(View.VISIBLE);
								if (mPlayButton != null)
									mPlayButton.setVisibility(View.GONE);
							} else {
								if (mPauseButton != null)
									mPauseButton.setVisibility(View.GONE);
								if (mPlayButton != null)
									mPlayButton.setVisibility(View.VISIBLE);
							}

							if (mUpdateSeekbar) {
								mSeekBar.setMax(totalTime);
								mSeekBar.setProgress(currentTime);
								if (!mWantToSeek)
									mHideTimeout -= 1;

								// With HIDE_TIMEOUT of 5 and no seek pending, the bar hides five
								// ticks after show(), but only while playing and only if
								// mStayVisible is not set.
								if ((mHideTimeout <= 0) && (mPlayer.isPlaying()) && (mStayVisible == false)) {
									mSelf.setVisibility(View.INVISIBLE);
								}
							}

							if (mCurrentTime != null) {
								mCurrentTime.setText(formatDuration(currentTime));
							}

							if (mTotalTime != null) {
								mTotalTime.setText(formatDuration(totalTime));
							}

							requestLayout();
						}
					});
				}

				// update every 1 s
				BaseActivity activity = (BaseActivity) getContext();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int currentTime = mPlayer.getCurrentPosition();
						int totalTime = mPlayer.getDuration();
						if (mCountDown != null) {
							// Remaining whole seconds; for example, duration 30000 and position
							// 12500 give 17.
							String msg = activity.getResources().getString(R.string.midrollMessage) + " "
									+ Integer.toString((totalTime - currentTime) / 1000);
							mCountDown.setText(msg);
						}
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// keep the interrupt so the loop below stops
					Thread.currentThread().interrupt();
				}

				// Thread.interrupted() clears the flag and exits the loop after an interrupt from
				// shutdown().
				if (Thread.interrupted()) {
					break;
				}
			}
		}
	}

	public void show() {
		// Ignored in the player's exclusive mode, which leaves the bar as it is.
		if (mPlayer.isExclusiveMode() == false) {
			mSelf.setVisibility(View.VISIBLE);
			requestLayout();
			mHideTimeout = HIDE_TIMEOUT;
		}
	}

	public void hide() {
		mSelf.setVisibility(View.INVISIBLE);
		requestLayout();
		mHideTimeout = 0;
	}

	private String formatDuration(int millis) {
		String result = "";

		// Zero shows the placeholder instead of 0:00:00.
		if (millis == 0) {
			result = "--:--:--";
		} else {
			// Splits milliseconds into h:mm:ss with truncation; 3725000 gives 1, 2 and 5,
			// formatted as 1:02:05, and hours are not padded.
			int hours = millis / (3600 * 1000);
			int minutes = (millis - hours * 3600 * 1000) / (60 * 1000);
			int seconds = (millis - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;

			result = hours + ":" + ((minutes > 9) ? minutes : "0" + minutes) + ":"
					+ ((seconds > 9) ? seconds : "0" + seconds);
		}

		return result;
	}
}
