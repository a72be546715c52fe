/*
 * Shows the episodes of one "best of" collection that arrives in the intent as the "bestOf" extra,
 * under the "showTitle" heading. onCreate starts two threads. Loader only waits half a second.
 * Displayer joins Loader and then posts to the UI thread, through mHandler, a step that hides the
 * loader and fills the list layout with one view per child: horizontal on tablets, vertical
 * otherwise. Tapping a view turns that BestOf.Episode into an Episode with a single video and
 * hands it to OnEpisodeClick. onDestroy interrupts whichever thread is still alive.
 */
package com.sydatro.mtvlib.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.OnEpisodeClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.BestOf;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.mtvlib.datamodel.ImageDescriptor;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.VideoDescriptor;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.HorizontalList;
import com.sydatro.widgets.VerticalList;
import com.sydatro.widgets.ViewGroupGenerator;

public class BestOfDetailActivity extends BaseActivity {
	private BestOf mData;
	private Thread mLoader;
	private Thread mDisplayer;
	private Handler mHandler;

	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Functions.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bestofdetail);

		// The collection comes straight from the intent, so no network fetch happens in this
		// screen.
		mData = (BestOf) getIntent().getSerializableExtra("bestOf");
		// The Handler is created in onCreate on the UI thread, so every Runnable posted to it runs
		// there and may touch views.
		mHandler = new Handler();

		mLoader = new Thread(new Loader());
		mDisplayer = new Thread(new Displayer());

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("showTitle"));
		title.setTypeface(Functions.getCustomFont(this));

		Tracker.trackContentAsync("bestclip-"
				+ getIntent().getStringExtra("showTitle") + "-"
				+ mData.getTitle());

		TextView tvTitle = (TextView) findViewById(R.id.pageDescription);
		tvTitle.setText(mData.getTitle());
		// Loader must be started before Displayer: joining a thread that was never started returns
		// at once, which would skip the delay.
		mLoader.start();
		mDisplayer.start();

		setupBanner();

		// The display step is queued on this same UI thread and cannot run before onCreate
		// returns, so hideLoader always follows this showLoader.
		showLoader();
	}

	@Override
	protected void onDestroy() {
		// Interrupting ends Loader's sleep early, and Displayer's join then returns without
		// posting anything, so no views are touched after destruction.
		if (mLoader != null && mLoader.isAlive())
			mLoader.interrupt();
		if (mDisplayer != null && mDisplayer.isAlive())
			mDisplayer.interrupt();
		super.onDestroy();
	}

	private class Loader implements Runnable {
		@Override
		public void run() {
			try {
				// This is only a fixed 500 ms delay; the data was already read from the intent.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private class Displayer implements Runnable {
		@Override
		public void run() {
			try {
				// Blocks until Loader has finished, i.e. about 500 ms after it started.
				mLoader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

			if (mData != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideLoader();
						LinearLayout list = (LinearLayout) findViewById(R.id.list);
						final LayoutInflater inflater = LayoutInflater
								.from(BestOfDetailActivity.this);
						ElementFactory factory = new ElementFactory() {

							@Override
							public View generateView(ItemDescriptor item) {
								View v = inflater.inflate(
										R.layout.bestofdetail_element, null);
								final TextView title = (TextView) v
										.findViewById(R.id.title);
								// Every child of the collection is expected to be a
								// BestOf.Episode; any other item type fails this cast.
								final BestOf.Episode current = (BestOf.Episode) item;
								title.setText(current.getTitle());
								TextView description = (TextView) v
										.findViewById(R.id.description);
								description.setText(current.getDescription());
								ImageView image = (ImageView) v
										.findViewById(R.id.image);
								getImageLoader().loadImage(image,
										current.getImageUrl());

								v.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										BestOf.Episode selected = current;
										// Builds an Episode with one VideoDescriptor whose UMA
										// string is the clip's foreign id, so that OnEpisodeClick
										// can handle a clip like an ordinary episode.
										Episode e = new Episode(null);
										e.setTitle(selected.getTitle());
										e.setDescription(selected
												.getDescription());
										VideoDescriptor vd = new VideoDescriptor();
										vd.setTitle(selected.getTitle());
										vd.setUmaString(selected.getForeignId());
										e.getVideos().add(vd);
										ImageDescriptor bigImage = new ImageDescriptor();
										bigImage.setPath(current.getImageUrl());
										e.setBigImage(bigImage);
										OnEpisodeClick onClick = new OnEpisodeClick(
												BestOfDetailActivity.this, e);
										onClick.onClick(v);
									
										// Tracks "clip-" + show title + "-" + clip title,
										// alongside the "bestclip-" event sent when the screen
										// opened.
										Tracker.trackContentAsync("clip-"
												+ getIntent().getStringExtra(
														"showTitle") + "-"
												+ selected.getTitle());
									}

								});
								return v;
							}
						};
						ViewGroupGenerator theList;
						if (Functions.isTablet(BestOfDetailActivity.this))
							theList = new HorizontalList(
									BestOfDetailActivity.this, mData, factory,
									1);
						else
							theList = new VerticalList(
									BestOfDetailActivity.this, mData, factory,
									1);
						// With null or empty children nothing is populated, and the screen stays
						// blank once the loader is hidden.
						if (mData.getChildren() != null
								&& mData.getChildren().size() > 0)
							theList.populateView(list);
					}
				});
			}
		}
	}
}
