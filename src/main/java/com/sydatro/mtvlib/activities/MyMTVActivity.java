/*
 * Shows the user's two personal lists, favourite shows and started videos, chosen with a spinner
 * and drawn into one shared container. Each request starts a loader thread that fetches its list
 * through API into a field. A displayer thread joins that loader, then posts to the UI-thread
 * Handler to fill the container, show the matching empty-list message or show an error.
 * mLastLoader records the newest request, so a superseded displayer draws nothing. Two nested
 * factories build the item views: shows get a favourite button, and episodes get a delete button
 * that removes the episode and reloads the watch list.
 */
package com.sydatro.mtvlib.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.OnFavButtonClick;
import com.sydatro.mtvlib.OnShowClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.mtvlib.datamodel.ImageDescriptor;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.EpisodesFactory;
import com.sydatro.widgets.HorizontalList;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class MyMTVActivity extends BaseActivity{
	private ItemDescriptor mFavourites;
	private ItemDescriptor mWatchList;
    private Spinner mSpinner;
    private Handler mHandler;
	/**
	 * The spinner, handler and adapter are set up again on every resume, and showFavourites runs
	 * each time, so returning to this screen starts from a fresh favourites fetch.
	 */
	protected void onResume() {
		super.onResume();
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mHandler = new Handler();
        
        showFavourites();
        
        // The order of these labels must match the cases in OnSpinnerSelected: position 0 is
        // favourites and position 1 is the watch list.
        String[] data = new String[] {"Programmi Preferiti", "Video iniziati"};
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        // If the spinner reports its initial selection after the adapter is set, showFavourites
        // runs a second time, and the mLastLoader check keeps only the newest result.
        mSpinner.setOnItemSelectedListener(new OnSpinnerSelected());
        
        
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    if (Functions.isTablet(this))
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	else
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.mymtv);
	    setupBanner();
    }
	
	private Thread mFavLoader;
	private Thread mFavDisplayer;
	// The loader of the last list asked for; only its displayer fills the container.
	private Thread mLastLoader;
	private void showFavourites()
	{
		showLoader();
		ViewGroup c = (ViewGroup) findViewById(R.id.container);
		// The container is cleared first, so the old list disappears while the new one loads.
		c.removeAllViews();
		mFavLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// On any caught exception mFavourites keeps whatever value it had before,
					// which is null only if no earlier load succeeded.
					mFavourites = API.getInstance().getFavourites(MyMTVActivity.this);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		mLastLoader = mFavLoader;
		mFavDisplayer = new Thread(new Runnable() {
			// Copying the thread into a final field fixes which loader this displayer joins and
			// compares against, even after a later call replaces mFavLoader.
			private final Thread mLoader = mFavLoader;

			@Override
			public void run() {
				try {
					mLoader.join();
				} catch (InterruptedException e1) {
					return;
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// For example, if favourites are requested and then the watch list,
						// mLastLoader is the watch-list loader when this runs, so it returns and
						// leaves the container to the watch-list displayer.
						if (mLoader != mLastLoader)
							return;
						if (mFavourites == null)
						{
							hideLoader();
							showError();
						}
						else
						{
							// A missing or empty child list shows only the no-favourites message
							// and leaves the container empty.
							if (mFavourites.getChildren() == null || mFavourites.getChildren().size() == 0)
							{
								View noFavs = findViewById(R.id.noFavs);
								if (noFavs != null)
									noFavs.setVisibility(View.VISIBLE);
								View noWatchLater = findViewById(R.id.noWatchLater);
								if (noWatchLater != null)
									noWatchLater.setVisibility(View.GONE);
							}
							else
							{
								View noFavs = findViewById(R.id.noFavs);
								if (noFavs != null)
									noFavs.setVisibility(View.GONE);
								View noWatchLater = findViewById(R.id.noWatchLater);
								if (noWatchLater != null)
									noWatchLater.setVisibility(View.GONE);
								ViewGroup c = (ViewGroup) findViewById(R.id.container);
								ElementFactory factory = new FavouritesFactory(MyMTVActivity.this, mFavourites, getImageLoader());
								// The row count is fixed at three here rather than read from a
								// resource.
								HorizontalList h = new HorizontalList(MyMTVActivity.this, mFavourites, factory, 3);
								h.populateView(c);
								Tracker.trackContentAsync("mymtv-Programmi Preferiti");
							}
							hideLoader();
						}
					}
				});
			}
		});
		mFavLoader.start();
		mFavDisplayer.start();
	}
	
	private Thread mWLLoader;
	private Thread mWLDisplayer;
	private void showWatchList()
	{
		ViewGroup c = (ViewGroup) findViewById(R.id.container);
		c.removeAllViews();
		mWLLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mWatchList = API.getInstance().getWatchList(MyMTVActivity.this);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		mLastLoader = mWLLoader;
		mWLDisplayer = new Thread(new Runnable() {
			private final Thread mLoader = mWLLoader;

			@Override
			public void run() {
				try {
					mLoader.join();
				} catch (InterruptedException e1) {
					return;
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mLoader != mLastLoader)
							return;
						if (mWatchList == null)
						{
							hideLoader();
							showError();
						}
						else
						{
							// The empty case mirrors the favourites one with the messages swapped,
							// so only the no-watch-later message is shown.
							if (mWatchList.getChildren() == null || mWatchList.getChildren().size() == 0)
							{
								View noFavs = findViewById(R.id.noFavs);
								if (noFavs != null)
									noFavs.setVisibility(View.GONE);
								View noWatchLater = findViewById(R.id.noWatchLater);
								if (noWatchLater != null)
									noWatchLater.setVisibility(View.VISIBLE);
							}
							else
							{
								View noFavs = findViewById(R.id.noFavs);
								if (noFavs != null)
									noFavs.setVisibility(View.GONE);
								View noWatchLater = findViewById(R.id.noWatchLater);
								if (noWatchLater != null)
									noWatchLater.setVisibility(View.GONE);
								ViewGroup c = (ViewGroup) findViewById(R.id.container);
								// getDimension returns a float and the int cast truncates it, so
								// 150.75 pixels becomes 150.
								float width = getResources().getDimension(R.dimen.episodeMWWidth);
								float height = getResources().getDimension(R.dimen.episodeMWHeight);
								ElementFactory f = new MyMTVEpisodeFactory(MyMTVActivity.this, mWatchList, getImageLoader(), R.layout.episode_mymtv, (int) width, (int) height);
								HorizontalList h = new HorizontalList(MyMTVActivity.this, mWatchList, f, 3);
								h.populateView(c);
								Tracker.trackContentAsync("mymtv-Video iniziati");
							}
							hideLoader();
						}
					}
				});
			}
		});
		mWLLoader.start();
		mWLDisplayer.start();
		
	}
	
	private class OnSpinnerSelected implements AdapterView.OnItemSelectedListener 
	{
        /**
         * Positions other than 0 and 1 do nothing.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos)
                {
                case 0:
                	showFavourites();
                	break;
                case 1:
                	showWatchList();
                	break;
                }
        }

		@Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this,"", "mymtv");
	}

	public class FavouritesFactory implements ElementFactory
	{
		Context mContext;
		ItemDescriptor mData;
		ImageLoader mLoader;
		float mScaleFactor;
		public FavouritesFactory(Context c, ItemDescriptor data, ImageLoader loader)
		{
			mContext = c;
			mData = data;
			mLoader = loader;
			
			// The scale factor is computed once from the memory target, the element size and the
			// number of children, then applied to every image this factory loads. The children
			// list must be non-null here, which holds because the factory is only built for a
			// non-empty list.
			float target = 1.0f * c.getResources().getInteger(R.integer.memoryTarget);
			float width = 1.0f * c.getResources().getDimension(R.dimen.myMTVElementWidth);
			float height = 1.0f * c.getResources().getDimension(R.dimen.myMTVElementImageHeight);
			float numImages = 1.0f * mData.getChildren().size();
			mScaleFactor = Functions.getScaleFactor(width, height, target, numImages);
		}
		@Override
		public View generateView(ItemDescriptor item) {
			View v = null;
			// Thread.interrupted also clears the flag, and an interrupted caller gets null instead
			// of a view.
			if (Thread.interrupted())
				return v;
			LayoutInflater li = LayoutInflater.from(mContext); 
			v = li.inflate(R.layout.tvshow_element, null);
			// An item that is not a Show gets the inflated layout with nothing filled in and no
			// click handling.
			if (item instanceof Show)
			{
				Show s = (Show) item;
				TextView title = (TextView) v.findViewById(R.id.title);
				ImageView iview = (ImageView) v.findViewById(R.id.image);
				title.setTypeface(Functions.getCustomFont(mContext));
				title.setText(s.getTitle().toUpperCase());
				ImageDescriptor hImage = s.getHeaderImage();
				ImageDescriptor tImage = s.getThumbnailImage();
				String url = null;
				// The header image is preferred and the thumbnail is the fallback; with neither,
				// the loader receives a null url.
				if (hImage != null)
				{
					url = hImage.getPath();
				}
				else
				{
					if (tImage != null)
					{
						url = tImage.getPath();
					}
				}
				if (mLoader != null)
					mLoader.loadImageScaled(iview,url, mScaleFactor);
				v.setOnClickListener(new OnShowClick(MyMTVActivity.this, s));
				ImageView favButton = (ImageView) v.findViewById(R.id.favButton);
				// The button starts in the look that matches the show's current favourite state.
				Functions.setupFavButton(mContext, favButton, s.isFavourite(mContext));
				favButton.setOnClickListener(new OnFavButtonClick(MyMTVActivity.this, s));
			}
			
			return v;
		}
	}
	
	private class MyMTVEpisodeFactory extends EpisodesFactory
	{

		public MyMTVEpisodeFactory(BaseActivity c, ItemDescriptor data, ImageLoader loader, int elementRes, int width, int height) {
			super(c, data, loader, elementRes, width, height);
		}

		@Override
		public View generateView(ItemDescriptor item) {
			View v = super.generateView(item);
			View delete = v.findViewById(R.id.delete);
			// The item is stored on the button so the listener reads the episode from the clicked
			// view. The cast to Episode assumes every watch-list child is an episode.
			delete.setTag(item);
			if (delete != null)
			{
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Episode e = (Episode) v.getTag();
						try {
							// The delete runs inside the click handler on the UI thread, and the
							// list is reloaded only if it completes without an exception.
							API.getInstance().deleteFromWatchList(MyMTVActivity.this, e.getID());
							showWatchList();
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
			return v;
		}
	}
}
