/*
 * Builds on the fullscreen player with ad scheduling. onCreate first renames the intent extras to
 * the names the parent reads. It then builds a FreeWheel context with one temporal slot per cue
 * point and submits the request. When the request completes, the returned midroll slots form a
 * queue that mCueChecker polls every half second against the playback position, and a midroll slot
 * ending resumes the episode. The watch-list position is saved on Back and on any pause while the
 * activity is not finishing, and onDestroy stops the polling.
 */
package com.sydatro.simpleplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.sydatro.mtvlib.Constants;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.tracking.Tracker;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * Episode player started by OnEpisodeClick. It plays "videoUri" from "startFrom", runs a FreeWheel
 * midroll break at each of the "cuePoints" (seconds) and keeps the episode and its position in the
 * watch list.
 */
public class FWSimplePlayerActivity extends FullscreenSimplePlayerActivity {
	private static final String LOG_TAG = "FWSimplePlayer";
	/**
	 * Polling period, so a break starts up to half a second after its cue time.
	 */
	private static final int CUE_CHECK_MS = 500;

	private IAdContext fwContext = null;
	private IConstants fwConstants = null;
	/**
	 * Midroll slots not yet played; only the head is compared with the position, so slots run in
	 * list order.
	 */
	private List<ISlot> fwMidrollSlots;
	private SimplePlayer mPlayer;
	private Handler mHandler = new Handler();

	private Runnable mCueChecker = new Runnable() {
		@Override
		public void run() {
			// The first midroll whose time has come pauses the episode and plays its break.
			if (mPlayer != null && fwMidrollSlots != null && !fwMidrollSlots.isEmpty() && mPlayer.isPlaying()
					&& mPlayer.getCurrentPosition() / 1000 >= fwMidrollSlots.get(0).getTimePosition()) {
				// Removed before playing, so the next poll cannot start the same break again. The
				// position is cut to whole seconds: 300,400 ms reads as 300 s, which meets a slot
				// at 300.
				ISlot slot = fwMidrollSlots.remove(0);
				Log.d(LOG_TAG, "FreeWheel:  Playing midroll slot: " + slot.getCustomId());
				mPlayer.pause();
				slot.play();
			}
			// Reposts itself every time, so the loop runs until onDestroy removes it.
			mHandler.postDelayed(this, CUE_CHECK_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FullscreenSimplePlayerActivity reads the url and the position under these names
		Intent i = getIntent();
		i.putExtra("videoUrl", i.getStringExtra("videoUri"));
		// The parent reads an int position, so the long startFrom is narrowed.
		i.putExtra("position", (int) i.getLongExtra("startFrom", 0));
		super.onCreate(savedInstanceState);
		mPlayer = (SimplePlayer) findViewById(R.id.simplePlayer);
		// Gives names such as "video-Garage Anthems-season1-Basement Tapes"; a missing season
		// number yields season0.
		Tracker.trackContentAsync("video-" + i.getStringExtra("showname") + "-season" + i.getLongExtra("seasonnumber", 0)
				+ "-" + i.getStringExtra("title"));
		submitAdRequest(i.getStringExtra("umaId"), i.getIntegerArrayListExtra("cuePoints"));
	}

	private void submitAdRequest(String umaId, ArrayList<Integer> cuePoints) {
		IAdManager fwAdManager = AdManager.getInstance(this);
		fwAdManager.setServer(Constants.fwAdsURL);
		fwAdManager.setNetwork(Constants.fwNetworkId);
		// Kept in fields because both listeners and mCueChecker read them later.
		fwContext = fwAdManager.newContext();
		fwConstants = fwContext.getConstants();
		fwContext.setProfile(Constants.fwProfile, null, null, null);
		fwContext.setSiteSection(Constants.fwSiteSectionId, 0, 0, fwConstants.ID_TYPE_CUSTOM(), 0);
		fwContext.setVideoAsset(Constants.fwVideoAssetId + umaId, 1200, null, fwConstants.VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED(), 0,
				Constants.fwNetworkId, fwConstants.ID_TYPE_FW(), 0, fwConstants.VIDEO_ASSET_DURATION_TYPE_EXACT());
		// One midroll slot a cue point: midroll1, midroll2 ... in array order
		if (cuePoints != null) {
			int midRollCounter = 0;
			for (Integer cuePoint : cuePoints) {
				midRollCounter++;
				// cuePoint is in seconds, the same unit mCueChecker compares against.
				fwContext.addTemporalSlot("midroll" + midRollCounter, fwConstants.ADUNIT_MIDROLL(), cuePoint, null, 0, 0, null, null, 0);
			}
		}
		fwContext.setActivity(this);
		fwContext.addEventListener(fwConstants.EVENT_REQUEST_COMPLETE(), new IEventListener() {
			@Override
			public void run(IEvent e) {
				// The success flag arrives as an untyped value, so it is turned into a string, and
				// both a Boolean true and the text "true" count.
				if (Boolean.valueOf(String.valueOf(e.getData().get(fwConstants.INFO_KEY_SUCCESS())))) {
					mPlayer.setFWContext(fwContext);
					fwMidrollSlots = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_MIDROLL());
				}
				// Polling starts even when the request fails; fwMidrollSlots then stays null and
				// the checker only reschedules itself.
				mHandler.post(mCueChecker);
			}
		});
		// The episode goes on after each break
		fwContext.addEventListener(fwConstants.EVENT_SLOT_ENDED(), new IEventListener() {
			@Override
			public void run(IEvent e) {
				// The ended slot is looked up by its custom id, such as midroll1.
				ISlot slot = fwContext.getSlotByCustomId((String) e.getData().get(fwConstants.INFO_KEY_CUSTOM_ID()));
				// Only a midroll ending restarts playback, undoing the pause made in mCueChecker.
				if (slot != null && fwConstants.TIME_POSITION_CLASS_MIDROLL().equals(slot.getTimePositionClass())) {
					mPlayer.play();
				}
			}
		});
		fwContext.submitRequest(3);
	}

	private void saveInWatchList() {
		try {
			Intent i = getIntent();
			API.getInstance().saveInWatchList(this, i.getStringExtra("episodeJson"), i.getLongExtra("episodeId", 0),
					mPlayer.getCurrentPosition());
		} catch (Exception e) {
			Log.w(LOG_TAG, "Watch list not saved", e);
		}
	}

	@Override
	protected void onPause() {
		// Skipped while finishing; the Back path has already saved in onKeyDown before the parent
		// handled the key.
		if (!isFinishing()) {
			saveInWatchList();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saved before the parent handles Back, while the player still reports its position.
			saveInWatchList();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removes the self-reposting checker so that it stops running once the activity is gone.
		mHandler.removeCallbacks(mCueChecker);
		super.onDestroy();
	}
}
