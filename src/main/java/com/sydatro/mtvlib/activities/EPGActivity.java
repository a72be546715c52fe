/*
 * Shows the TV guide: a row of days and, below it, the entries of the chosen day. Loader fetches
 * the guide through API on a background thread. Displayer joins Loader, then posts to the UI
 * thread: it shows an error if nothing arrived, otherwise it builds the day row with DayFactory,
 * opens day 0 and hides the loader. Tapping a day calls changeDay with the index from the view's
 * tag. changeDay rebuilds the entry list with EntryFactory and recolors the day titles.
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
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.EPG;
import com.sydatro.mtvlib.datamodel.EPGEntry;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.HorizontalList;
import com.sydatro.widgets.VerticalList;
import com.sydatro.widgets.ViewGroupGenerator;

public class EPGActivity extends BaseActivity {

	private Thread mLoader;

	private Thread mDisplayer;

	private LinearLayout mDaysContainer;

	private LinearLayout mEntriesContainer;

	/**
	 * Written by the Loader thread and read on the UI thread only after Displayer's join, so the
	 * read sees the finished fetch.
	 */
	private ItemDescriptor mData;

	private Handler mHandler;

	private LayoutInflater mInflater;

	private class Displayer implements Runnable {
		@Override
		public void run() {
			try {
				mLoader.join();
			} catch (InterruptedException e) {
				// When interrupted, nothing is posted and the loader indicator remains.
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// mData is null when getEPG threw, because Loader swallows the exception, or
					// when it returned null.
					if (mData == null) {
						showError();
					} else {
						ViewGroupGenerator hl = new HorizontalList(
								EPGActivity.this, mData, new DayFactory(), 1);
						hl.populateView(mDaysContainer);
						// Day 0 is opened by default; changeDay ignores it if the guide has no
						// days.
						changeDay(0);
						hideLoader();
					}
				}
			});
		}
	}

	private class Loader implements Runnable {
		@Override
		public void run() {
			try {
				mData = API.getInstance().getEPG();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class EntryFactory implements ElementFactory {
		@Override
		public View generateView(ItemDescriptor item) {
			EPGEntry entry = ((EPGEntry) item);
			View v = mInflater.inflate(R.layout.epg_list_element, null);
			final TextView title = (TextView) v.findViewById(R.id.title);
			title.setTypeface(Functions.getCustomFont(EPGActivity.this));
			title.setText(entry.getTitle());
			final TextView time = (TextView) v.findViewById(R.id.time);
			time.setText(entry.getLiveTime());
			ImageView image = (ImageView) v.findViewById(R.id.image);
			mImageLoader.loadImage(image, entry.getImage());

			// Only on-demand entries show the watch overlay and get a click listener; the others
			// are display-only.
			if (entry.isOnDemand()) {
				View watchShow = v.findViewById(R.id.watchShow);
				watchShow.setVisibility(View.VISIBLE);
				TextView t = (TextView) watchShow.findViewById(R.id.watchText);
				t.setTypeface(Functions.getCustomFont(EPGActivity.this));
				// Copied into a final local so the anonymous listener can capture it after
				// generateView returns.
				final String urlKey = entry.getUrlKey();
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityDispatcher.goToEpisodesByUrlkey(
								EPGActivity.this, urlKey);
					}

				});
			}

			return v;
		}
	}

	private class DayFactory implements ElementFactory {
		@Override
		@SuppressWarnings("deprecation")
		public View generateView(ItemDescriptor item) {
			View v = mInflater.inflate(R.layout.epg_day_element, null);
			final TextView title = (TextView) v.findViewById(R.id.title);
			title.setTypeface(Functions.getCustomFont(EPGActivity.this));
			title.setText(((EPG.Day) item).getDate().toUpperCase());
			v.setOnClickListener(mOnDayClick);
			return v;
		}
	}

	private class OnDayClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag must be the day's position as an Integer; changeDay uses it as an index into
			// mData's children.
			Integer tag = (Integer) v.getTag();
			changeDay(tag.intValue());
		}
	}

	/**
	 * One listener instance is shared by every day view, and its tag tells the days apart.
	 */
	private OnDayClick mOnDayClick = new OnDayClick();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( Functions.isTablet(this) )
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.epg);

		mDaysContainer = (LinearLayout) findViewById(R.id.daysContainer);
		mEntriesContainer = (LinearLayout) findViewById(R.id.entriesContainer);

		mHandler = new Handler();
		mLoader = new Thread(new Loader());
		mDisplayer = new Thread(new Displayer());

		// save stats
		Tracker.trackContentAsync("tvguide");
		
		showLoader();

		// Set before the threads start, so the factories have it by the time the posted display
		// step runs.
		mInflater = LayoutInflater.from(this);
		mLoader.start();
		mDisplayer.start();

		setupBanner();
	}

	@Override
	protected void onDestroy() {
		if (mLoader != null && mLoader.isAlive())
			mLoader.interrupt();
		if (mDisplayer != null && mDisplayer.isAlive())
			mDisplayer.interrupt();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void changeDay(int day) {
		// Out-of-range indexes are ignored. For example, with 7 days, an index of 7 changes
		// nothing.
		if ( day < mData.getChildren().size()) {
			mEntriesContainer.removeAllViews();
			// Passes 3 to VerticalList on tablets and 1 otherwise.
			int elements = 1;
			if (Functions.isTablet(this)) {
				elements = 3;
			}
			ItemDescriptor selectedDay = mData.getChildren().get(day);
			
			// A null day is treated as a server error, and the screen is closed.
			if (selectedDay == null) {
				showError(ErrorCode.ERROR_CODE_SERVER);
				finish();
			} else {
				// save stats 
				Tracker.trackEventAsync("browsing", "tvguide", "open-" + Integer.toString(day + 1));
				
				ViewGroupGenerator vl = new VerticalList(this, selectedDay, new EntryFactory(), elements);
				vl.populateView(mEntriesContainer);
				// Assumes the day views sit in mDaysContainer in the same order as mData's
				// children, so position i matches day i. Views without a title are skipped.
				for (int i = 0; i < mDaysContainer.getChildCount(); i++) {
					View current = mDaysContainer.getChildAt(i);
					TextView title = ((TextView) (current.findViewById(R.id.title)));
					if (title != null) {
						if (i == day)
							title.setTextColor(getResources().getColor(R.color.epgSelected));
						else
							title.setTextColor(getResources().getColor(R.color.epgUnselected));
					}
				}
			}
		}
	}

	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this, "", "tvguide");
	}
}
