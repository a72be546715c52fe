/*
 * Starts episode playback from a click: the click shows the activity's loader, runs a background
 * Worker and sends a tracking event. The Worker loads the episode's videos if they are missing and
 * takes a UMA id and midroll cue points from the first video. onPostExecute passes that id to an
 * AkamaiVideo with the Worker as its listener. That listener then either launches the player
 * activity through ready() or shows an error dialog through failed(), and both paths hide the
 * loader.
 */
package com.sydatro.mtvlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.mtvlib.datamodel.VideoDescriptor;
import com.sydatro.simpleplayer.AkamaiEventsListener;
import com.sydatro.simpleplayer.AkamaiVideo;
import com.sydatro.simpleplayer.FWSimplePlayerActivity;
import com.sydatro.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONException;

public class OnEpisodeClick implements View.OnClickListener {

	BaseActivity mActivity;
	Episode mEpisode;

	public OnEpisodeClick(BaseActivity activity, Episode episode) {
		mActivity = activity;
		mEpisode = episode;
	}

	@Override
	public void onClick(View v) {

		mActivity.showLoader();
		
		// The Worker runs on the thread pool while the tracking event below is sent, so the
		// tracking does not wait for episode data.
		Worker worker = new Worker(v);
		//Start the player as soon as episode data is updated
		worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		final String eventAction = "episode";
		
		String showName = "";
		if (mEpisode.getParentShow()!=null)
			showName = mEpisode.getParentShow().getTitle();
		String seasonName = "season" + mEpisode.getSeasonNumber();
		String episodeName = mEpisode.getTitle();
		// Show "Foo", season 2, episode "Pilot" gives "episode-Foo-season2-Pilot"; with no parent
		// show it gives "episode--season2-Pilot".
		String eventString = eventAction+"-"+showName+"-"+seasonName+"-"+episodeName;
		Tracker.trackContentAsync(eventString);
	}

	class Worker extends AsyncTask<Void, Void, String> implements AkamaiEventsListener {
		ArrayList<Integer> cuePoints;
		String uma;
		View mOwner;
		boolean mErrorShown;

		public Worker(View owner) {
			mOwner = owner;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				ArrayList<VideoDescriptor> videos = mEpisode.getVideos();
				if (videos == null || videos.size() == 0) {
					// Replaces the shared mEpisode with a copy fetched by ID, so ready() later
					// reads the refreshed episode.
					mEpisode = (Episode) API.getInstance().getEpisode(Long.toString(mEpisode.getID()));
				}

				if (mEpisode.getVideos() != null && mEpisode.getVideos().size() > 0) {
					if (mEpisode.getVideos().get(0).getUmaString() != null) {
						String[] umaparams = mEpisode.getVideos().get(0).getUmaString().split(":");
						if (umaparams.length > 0) {
							// The id is the last colon-separated segment: "a:b:123" gives "123". A
							// string with no colon is used whole.
							uma = umaparams[umaparams.length - 1];
							cuePoints = API.getInstance().getMidrollTimeArray(uma);
						}
					}
					// uma is still null if the first video has no UMA string, and onPostExecute
					// then reports failure.
					return uma;

				} else {
					return null;
				}
				
			} catch (Exception e) {
				// Keeps onPostExecute from showing a second error dialog through failed().
				mErrorShown = true;
				mActivity.showError();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// The UMA id must parse as a decimal long, or parseLong throws here.
				AkamaiVideo ak = new AkamaiVideo(Long.parseLong(result));
				ak.setEventsListener(this);
				ak.prepare();
			} else if (!mErrorShown) {
				// No video or no UMA id to play
				failed();
			}
		}
		
		@Override
		public void ready(String uri) {
			Intent i = new Intent(mActivity, FWSimplePlayerActivity.class);
			i.putExtra("title", mEpisode.getTitle());
			i.putExtra("episodeId", mEpisode.getID());
			try {
				i.putExtra("episodeJson", mEpisode.toJSON().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			i.putExtra("startFrom", mEpisode.getSavedTime());
			i.putExtra("videoUri", uri);
			i.putIntegerArrayListExtra("cuePoints", cuePoints);
			i.putExtra("umaId", uma);
			
			String showName = "";			
			if (mEpisode.getParentShow()!=null)
				showName = mEpisode.getParentShow().getTitle(); 
			i.putExtra("seasonnumber", mEpisode.getSeasonNumber());
			i.putExtra("showname", showName);
			// The loader is hidden only once the player activity is about to start.
			mActivity.hideLoader();
			mActivity.startActivity(i);
		}
		
		@Override
		public void failed() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setMessage(mActivity.getResources().getString(R.string.generic_error))
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			builder.show();
			mActivity.hideLoader();
		}

	}

}
