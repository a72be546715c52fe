/*
 * Runs one video fullscreen: the source (a uma id, or else a url) and the start position come from
 * the launching intent or from saved state, and onResume builds the SimplePlayer from them. When a
 * preroll or midroll VideoADV is set, onResume queues it on the player. FreeWheel preroll slots
 * play one after another: each slot-ended event starts the next slot, and the last one hands off
 * to playMainVideo. A screen-state receiver is registered once in onCreate and released once in
 * goBack or onDestroy, guarded by mRegistered. Back returns the url and position to the caller.
 */
package com.sydatro.simpleplayer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.ScreenReceiver;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public class FullscreenSimplePlayerActivity extends BaseActivity implements
		MediaPlayer.OnErrorListener {
	/**
	 * True on a fresh launch and false when the activity is rebuilt from saved state.
	 */
	private boolean mAutoplay;
	private SimplePlayer mSimplePlayer;
	private VideoADV mPreroll;
	private ArrayList<VideoADV> mMidroll;
	private boolean mUseUma;
	/**
	 * A value of -1 means no uma id was given, so mVideoUrl is used instead.
	 */
	private long mUmaId;
	private String mVideoUrl;
	private int videoDuration;
	/**
	 * Start offset passed to every seek call in onResume. It comes from the intent extra
	 * "position" (default 0) or from saved state.
	 */
	private int mPosition;
	/**
	 * Set once the preroll has been queued and saved in the bundle, so a recreated activity does
	 * not queue the preroll again.
	 */
	private boolean mSkipPreroll;
	private boolean mRegistered;

	private ScreenReceiver mScreenReceiver = new ScreenReceiver();
	// Set your Free Wheel information here:

	private static final String fwAdsURL = "http://demo.v.fwmrm.net/";
	private static final String fwProfile = "fw_tutorial_android";
	private static final String fwSiteSectionId = "fw_tutorial_android";
	private static final String fwVideoAssetId = "fw_simple_tutorial_asset";
	private static final int fwNetworkId = 42015;
	
	// Declare the IAdManager instance for requests to FreeWheel ad servers.
	private IAdManager fwAdm = null;
	// Declare the IAdContext instance to manage submitted ad request.
	private IAdContext fwContext = null;
	// Declare the IConstants instance to access the various constants defined in
		// FreeWheel API.
	private IConstants fwConstants = null;
	// Declare a Collection instance to cache all prerolls.
	private List<ISlot> fwPrerollSlots;

	/**
	 * Takes effect only if called before onCreate reaches setContentView, because the field
	 * initializer below supplies the default.
	 */
	protected void setLayoutId(int layoutId) {
		mLayoutId = layoutId;
	}

	private int mLayoutId = R.layout.simple_player_fullscreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a restore, a missing "position" key reads as 0 (the Bundle.getInt default), so
		// playback restarts from the beginning.
		if (savedInstanceState != null) {
			mAutoplay = false;
			mSkipPreroll = savedInstanceState.getBoolean("skippreroll");
			mPosition = savedInstanceState.getInt("position");
		} else {
			mAutoplay = true;
			mSkipPreroll = false;
			mPosition = getIntent().getIntExtra("position", 0);
		}

		

		// The flag pairs this registration with the single unregister in goBack or onDestroy.
		if (!mRegistered) {
			IntentFilter screenStateFilter = new IntentFilter(
					Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(mScreenReceiver, screenStateFilter);
			mRegistered = true;
		}
		setContentView(mLayoutId);

		// The title is shown upper-cased only when both the view and the "title" extra exist.
		TextView title = (TextView) findViewById(R.id.title);
		String t = getIntent().getStringExtra("title");
		if (title != null && t != null) {
			Typeface tf = Functions.getCustomFont(this);
			title.setTypeface(tf);
			title.setText(t.toUpperCase());
		}
		TextView inonda = (TextView) findViewById(R.id.inonda);
		if (inonda != null) {
			inonda.setVisibility(View.GONE);
			inonda.setTypeface(Functions.getCustomFont(this));
		}

		mVideoUrl = getIntent().getStringExtra("videoUrl");
		// A uma id takes precedence over the url. If there is neither an id nor a non-empty url,
		// the activity finishes.
		mUmaId = getIntent().getLongExtra("umaId", -1);
		if (mUmaId != -1) {
			mUseUma = true;
		} else if (mVideoUrl == null || mVideoUrl.equals("")) {
			finish();
		} else {
			mUseUma = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Gives the ad context to the player and caches the preroll slots. It then registers a
	 * slot-ended listener that drives the chain, and posts the first playNextPreroll to the main
	 * thread.
	 */
	private void handleAdManagerRequestComplete() {
		Log.d("FreeWheel", "Playing preroll slots");
		
		mSimplePlayer.setFWContext(fwContext);
		
		// Fetch the collection of preroll slots from fwContext
		fwPrerollSlots = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_PREROLL());
		
		// Set event listener to receive when the preroll finishes playing
		fwContext.addEventListener(fwConstants.EVENT_SLOT_ENDED(), new IEventListener() {
			public void run(IEvent event) {
				// Retrieve the slot that ended.
				String slotID = (String) event.getData().get(fwConstants.INFO_KEY_CUSTOM_ID());
				// Only a slot in the preroll time position advances the chain, so other slot types
				// ending do not start anything.
				ISlot fwSlot = fwContext.getSlotByCustomId(slotID );
				Log.d("FreeWheel","Completed playing slot: " + slotID);
				
				// Continue with the next preroll after each preroll ends
				if (fwSlot.getTimePositionClass()== fwConstants.TIME_POSITION_CLASS_PREROLL())
					playNextPreroll();
			}
		});
		// Start the preroll sequence on the main thread.
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				playNextPreroll();
			}
		});
	}
	
	// Pull next preroll to play in ad sequence. If there are no more prerolls, start the main video.
	private void playNextPreroll() {			
			// A null list means no ad request has completed, so the main video starts at once.
			// remove(0) plays each slot exactly once. With slots A and B, A plays, its end plays
			// B, and B's end finds the list empty and calls playMainVideo.
			if (fwPrerollSlots != null) {
				if (fwPrerollSlots.size() > 0) {
					// Remove first preroll from collection and play it.
					ISlot curSlot = fwPrerollSlots.remove(0);
					Log.d("FreeWheel", "Playing preroll slot: " + curSlot.getCustomId());
					curSlot.play();
					
				}
				else {
					//Finished prerolls. Play the main video.
					Log.d("FreeWheel", "Finished all prerolls. Starting main content.");
					playMainVideo();
				}
			}
			else
				playMainVideo();
	}
	
	// Play the main video content
	public void playMainVideo() {
		Log.d("FreeWheel", "Starting main video");
		// Posting to the main looper makes the view calls run on the UI thread whichever thread
		// calls this.
		Handler handler = new Handler(getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				mSimplePlayer.setVisibility(View.VISIBLE);
				mSimplePlayer.play();
			}
		});
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("FreeWheel",
				"MediaPlayer encountered an unexpected error. what=" + what
						+ ", extra=" + extra);
		// Returning false means MediaPlayer then calls its OnCompletionListener.
		return false;
	}

	
	protected void onResume() {
		super.onResume();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// While the screen is off, setup is skipped and waits for a later resume.
		boolean isScreenOn = powerManager.isScreenOn();
		if (!isScreenOn) {
			return;
		}
		
		// Offline shows an error and leaves mSimplePlayer unset. If the receiver saw the screen
		// off, only an existing player is paused.
		if (!Functions.isOnline(this)) {
			showError();
		} else if (!mScreenReceiver.wasScreenOn) {
			if (mSimplePlayer != null)
				mSimplePlayer.pause();
		} else {
			mSimplePlayer = (SimplePlayer) findViewById(R.id.simplePlayer);
			final View bannerTop = mSimplePlayer
					.findViewById(R.id.videoBanner);
			if (bannerTop != null) {
				bannerTop.setVisibility(View.GONE);
			}
			mSimplePlayer.init();
			mSimplePlayer.setActivity(this);
			// With no preroll, the video seeks directly. With a preroll not yet shown, the ad is
			// queued, the main video loads silently and mSkipPreroll is set. With a preroll
			// already shown, the video seeks directly and the click listener is cleared.
			if (mPreroll == null) {
				if (mUseUma)
					mSimplePlayer.setUmaIdAndSeek(mUmaId, mPosition);
				else
					mSimplePlayer.setVideoUrlAndSeek(mVideoUrl, mPosition);
				mSimplePlayer.setFinishOnComplete(true);
			} else if (mSkipPreroll == false) {
				mSkipPreroll = true;
				mPreroll.setImageLoader(mImageLoader);
				mSimplePlayer.addVideoADV(mPreroll);
				mSimplePlayer.setActivity(this);
				if (mUseUma)
					mSimplePlayer
							.setUmaIdAndSeekSilent(mUmaId, mPosition);
				else
					mSimplePlayer.setVideoUrlAndSeekSilent(mVideoUrl,
							mPosition);
				mSimplePlayer.setFinishOnComplete(true);
			} else {
				mSimplePlayer.setActivity(this);
				if (mUseUma)
					mSimplePlayer.setUmaIdAndSeek(mUmaId, mPosition);
				else
					mSimplePlayer.setVideoUrlAndSeek(mVideoUrl, mPosition);
				mSimplePlayer.setFinishOnComplete(true);
				mSimplePlayer.registerClickListener(null);
			}
			// Midrolls are added again on every resume that reaches this branch.
			if (mMidroll != null) {
				for (VideoADV adv: mMidroll){
					mSimplePlayer.addVideoADV(adv);
					adv.setImageLoader(mImageLoader);
				}
			}
		}
	}

	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// In exclusive mode no position is saved, so a restore reads 0.
		if (mSimplePlayer != null && !mSimplePlayer.isExclusiveMode()) {
			bundle.putInt("position", mSimplePlayer.getCurrentPosition());
		}
		bundle.putBoolean("skippreroll", mSkipPreroll);
	}

	protected void onPause() {
		// The player is paused only if the screen was on; a screen-off pause is handled by
		// onResume's receiver branch.
		if (mSimplePlayer != null && ScreenReceiver.wasScreenOn) {
			mSimplePlayer.pause();
		}
		super.onPause();
	}

	protected void onDestroy() {
		// The flag avoids a second unregisterReceiver, which throws IllegalArgumentException for a
		// receiver that is not registered.
		if (mRegistered) {
			unregisterReceiver(mScreenReceiver);
			mRegistered = false;
		}
		super.onDestroy();
	}

	protected void goBack() {
		Intent resultIntent = new Intent();
		// The url and position are read before stop() so the caller can resume at the same point.
		// The player stays null until onResume sets it up, which it skips while offline.
		if (mSimplePlayer != null) {
			resultIntent.putExtra("videoUrl", mSimplePlayer.getVideoUrl());
			resultIntent.putExtra("position", mSimplePlayer.getCurrentPosition());
			mSimplePlayer.stop();
		}
		if (mRegistered) {
			unregisterReceiver(mScreenReceiver);
			mRegistered = false;
		}
		// The result is always RESULT_OK; its extras are empty when the player was never set up.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back goes through goBack so the caller gets the url and position before the activity
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this, "none", "tvshow");	
	}
}
