/*
 * Fills the home screen with up to five top shows and twelve recent episodes. populateView shows a
 * loader and starts two threads. Loader fetches shows and episodes from API into fields. Displayer
 * waits for Loader to finish, then posts a runnable through a Handler bound to the thread that
 * called populateView. That runnable may start decoding, fills the tiles, hides the loader and
 * tracks the "home" view. cancelLoading interrupts whichever of the threads are still alive.
 */
package com.sydatro.mtvlib;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.ItemType;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;

import eu.jalvirix.engage.proximity.hiengageintegrated.ui.HiEngageApplication;

import java.io.IOException;

import org.json.JSONException;

public class HomePage {

	/**
	 * These counts size the tile arrays, and the fill loops stop when they are reached.
	 */
	public static final int SHOWS_COUNT = 5;
	public static final int EPISODES_COUNT = 12;
	ItemDescriptor mShows;
	ItemDescriptor mEpisodes;

	/**
	 * Each array maps a display position to a layout view id, and items are placed in that index
	 * order.
	 */
	int mEpisodeTiles[] = new int[EPISODES_COUNT];
	int mShowTiles[] = new int[SHOWS_COUNT];

	private Handler mHandler;
	private boolean mReady;
	private ImageLoader mImageLoader;
	private Thread mLoader;
	private BaseActivity mActivity;
	private Thread mDisplayer;

	/**
	 * Episode positions 0 to 9 use element2 to element11 and positions 10 to 11 use element16 and
	 * element17. Shows use element1 and element12 to element15.
	 */
	public HomePage() {
		mEpisodeTiles[0] = R.id.element2;
		mEpisodeTiles[1] = R.id.element3;
		mEpisodeTiles[2] = R.id.element4;

		mEpisodeTiles[3] = R.id.element5;
		mEpisodeTiles[4] = R.id.element6;
		mEpisodeTiles[5] = R.id.element7;

		mEpisodeTiles[6] = R.id.element8;
		mEpisodeTiles[7] = R.id.element9;
		mEpisodeTiles[8] = R.id.element10;

		mEpisodeTiles[9] = R.id.element11;

		mEpisodeTiles[10] = R.id.element16;
		mEpisodeTiles[11] = R.id.element17;

		mShowTiles[0] = R.id.element1;
		mShowTiles[1] = R.id.element12;
		mShowTiles[2] = R.id.element13;
		mShowTiles[3] = R.id.element14;
		mShowTiles[4] = R.id.element15;

	}

	public void populateView(View container, BaseActivity a,ImageLoader imageLoader) {
		mActivity = a;
		mActivity.showLoader();
		// A no-argument Handler binds to the calling thread's Looper, so the tile filling runs on
		// that thread; calling from a thread without a Looper throws.
		mHandler = new Handler();
		mReady = false;

		mLoader = new Thread(new Loader());
		mDisplayer = new Thread(new Displayer(container, a));

		mLoader.start();
		mDisplayer.start();
		mImageLoader = imageLoader;

	}

	/**
	 * If Displayer is interrupted while waiting in join, it returns without posting, so no tiles
	 * are filled and the loader is not hidden.
	 */
	public void cancelLoading() {
		if (mLoader != null && mLoader.isAlive()) {
			mLoader.interrupt();
		}
		if (mDisplayer != null && mDisplayer.isAlive()) {
			mDisplayer.interrupt();
		}

	}

	public class Displayer implements Runnable {

		private View mContainer;
		private Context mContext;

		public Displayer(View container, Context c) {
			mContainer = container;
			mContext = c;
		}

		@Override
		public void run() {

			try {
				// join ensures fetching has finished and makes Loader's field writes visible to
				// this thread.
				mLoader.join();
			} catch (InterruptedException e) {
				return;
			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					// A field is null when its fetch threw in Loader. Then the error view is
					// shown, and both decoding and tile filling are skipped.
					if (mShows == null || mEpisodes == null) {

						mActivity.showError();
						return;
					}

					// initialize mirriad
					try {
						if (API.getInstance().isMirriadEnabled()) {
							//init mirriad sdk
							Application app = mActivity.getApplication();

							if (app instanceof HiEngageApplication){
								HiEngageApplication hiapp = (HiEngageApplication) app;
								hiapp.startDecoding();
							}
							

						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Only top shows take a tile. For children [top, not top, top], tiles 0 and 1
					// are filled.
					int counter = 0;
					for (ItemDescriptor i : mShows.getChildren()) {
						if (i.getItemType() == ItemType.ITEM_TYPE_SHOW
								&& i instanceof Show) {
							Show s = (Show) i;
							if (s.isTopShow()) {
								View v = mContainer
										.findViewById(mShowTiles[counter]);
								TextView title = (TextView) v
										.findViewById(R.id.title);
								title.setTypeface(Functions.getCustomFont(mContext));
								title.setText(s.getTitle().toUpperCase());
								ImageView image = (ImageView) v
										.findViewById(R.id.image);

								// The header image is preferred over the thumbnail. With neither,
								// the image view is left untouched, but the tile is still shown
								// and clickable.
								String imageUrl = null;
								if (s.getHeaderImage() != null) {
									imageUrl = s.getHeaderImage().getPath();
								} else if (s.getThumbnailImage() != null) {
									imageUrl = s.getThumbnailImage().getPath();
								}

								if (imageUrl != null) {
									mImageLoader.loadImage(image, imageUrl);
								}

								v.setVisibility(View.VISIBLE);
								v.setOnClickListener(new OnShowClick(mActivity,
										s));

								counter++;
								if (counter >= SHOWS_COUNT) {
									break;
								}
							}

						}
					}

					// The counter restarts for episodes, and every episode child is placed, with
					// no top filter.
					counter = 0;
					for (ItemDescriptor i : mEpisodes.getChildren()) {
						if (i.getItemType() == ItemType.ITEM_TYPE_EPISODE
								&& i instanceof Episode) {
							Episode s = (Episode) i;
							View v = mContainer
									.findViewById(mEpisodeTiles[counter]);
							TextView title = (TextView) v
									.findViewById(R.id.episodeTitle);
							TextView showTitle = (TextView) v
									.findViewById(R.id.showTitle);
							showTitle.setTypeface(Functions.getCustomFont(mContext));

							title.setText(s.getTitle());
							showTitle.setText(s.getParentShow().getTitle());

							ImageView image = (ImageView) v
									.findViewById(R.id.image);

							String imageUrl = null;
							if (s.getImage() != null) {
								imageUrl = s.getImage().getPath();
							} else if (s.getBigImage() != null) {
								imageUrl = s.getBigImage().getPath();
							}

							if (imageUrl != null) {
								mImageLoader.loadImage(image, imageUrl);
							}

							v.setVisibility(View.VISIBLE);
							v.setOnClickListener(new OnEpisodeClick(mActivity,
									s));

							counter++;
							if (counter >= EPISODES_COUNT) {
								break;
							}
						}
					}

					// The loader is hidden only on this success path; the null-data path calls
					// showError instead.
					mActivity.hideLoader();
					Tracker.trackContentAsync("home");

				}
			});

		}

	}

	/**
	 * An exception from either fetch is printed. Fields not yet assigned keep their previous
	 * values, and Displayer treats a null field as failure.
	 */
	public class Loader implements Runnable {

		@Override
		public void run() {
			try {
				mShows = API.getInstance().getShows();
				mEpisodes = API.getInstance().getMostRecentEpisodes();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
