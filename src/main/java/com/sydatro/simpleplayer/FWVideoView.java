/*
 * Each playback call runs the VideoView behaviour first and then reports the new state to the
 * FreeWheel context, so the ads know whether content is playing, paused, stopped or done. Until
 * setFWContext gets a non-null context, the view reports nothing and acts as a plain VideoView.
 */
package com.sydatro.simpleplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

/**
 * VideoView that reports its video state to a FreeWheel ad context, as SimplePlayer does.
 */
public class FWVideoView extends VideoView implements MediaPlayer.OnCompletionListener {
	private IAdContext mFwContext;
	private IConstants mFwConstants;

	public FWVideoView(Context context) {
		super(context);
	}

	public FWVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFWContext(IAdContext context) {
		mFwContext = context;
		if (mFwContext != null) {
			mFwConstants = mFwContext.getConstants();
			// The completion listener is registered here, only once a context is present.
			setOnCompletionListener(this);
		}
	}

	@Override
	public void start() {
		// super runs first, so the playing state is reported after playback has begun.
		super.start();
		if (mFwContext != null) {
			mFwContext.setVideoState(mFwConstants.VIDEO_STATE_PLAYING());
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (mFwContext != null) {
			mFwContext.setVideoState(mFwConstants.VIDEO_STATE_PAUSED());
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		if (mFwContext != null) {
			mFwContext.setVideoState(mFwConstants.VIDEO_STATE_STOPPED());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mFwContext.setVideoState(mFwConstants.VIDEO_STATE_COMPLETED());
	}
}
