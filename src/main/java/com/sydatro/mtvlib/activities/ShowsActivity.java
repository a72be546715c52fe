/*
 * Lists shows either sorted by title or grouped by category, chosen by the intent extra "mode".
 * The Loader thread fetches the data from API into mShows, and the Displayer thread waits for it
 * with join, then posts to the main-thread Handler to build a HorizontalList in the container, or
 * to show an error if nothing was loaded. In category mode the spinner lists the categories, and
 * OnSpinnerSelected rebuilds the list for the one picked. ShowsFactory inflates each show tile,
 * and onDestroy interrupts both threads.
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
import com.sydatro.mtvlib.datamodel.ImageDescriptor;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.HorizontalList;

public class ShowsActivity extends BaseActivity {
	enum Mode {MODE_ALPHABETICAL, MODE_CATEGORY};
	/**
	 * Stays alphabetical unless the intent extra "mode" is exactly "category".
	 */
	private Mode mMode = Mode.MODE_ALPHABETICAL;
	private Thread mLoader;	
	private Thread mDisplayer;
	private Handler mHandler;
	private Spinner mSpinner;
	/**
	 * Written by the Loader thread and read on the main thread only after Displayer's join, which
	 * makes the write visible there; null means nothing was loaded.
	 */
	private ItemDescriptor mShows;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Tablets follow the sensor in landscape, while phones are locked to portrait.
        if (Functions.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        
		setContentView(R.layout.shows);

		String mode = getIntent().getStringExtra("mode");
		if (mode != null) {
			// A missing extra or any other string leaves the default mode.
			if (mode.equals("alphabetical")) {
				mMode = Mode.MODE_ALPHABETICAL;
			} else if (mode.equals("category")) {
				mMode = Mode.MODE_CATEGORY;
			}
		}

		mSpinner = (Spinner) findViewById(R.id.spinner);

		// Created on the main thread, so runnables posted from Displayer run on the UI thread and
		// may touch views.
		mHandler = new Handler();

		// mLoader must be assigned before mDisplayer starts, because Displayer joins on it.
		mLoader = new Thread(new Loader());
		mDisplayer = new Thread(new Displayer());
		
		showLoader();
		
		mLoader.start();		
		mDisplayer.start();
		
		setupBanner();
    }
	
	@Override
	protected void onDestroy() {
		// Interrupting Displayer while it waits in join makes it return without posting any UI
		// work.
		if (mLoader != null && mLoader.isAlive()) {
			mLoader.interrupt();
		}
		
		if (mDisplayer != null && mDisplayer.isAlive()) {
			mDisplayer.interrupt();
		}
		
		mShows = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this, "", "shows");
	}

	public class Loader implements Runnable {
		@Override
		public void run() {
			// Interruption is checked once, before the fetch; an exception from getShows or
			// getCategories leaves mShows unassigned.
			if (!Thread.interrupted()) {
				try {
					switch (mMode) {
					case MODE_ALPHABETICAL:
						mShows = API.getInstance().getShows();
						// rebuildPositions runs after orderByTitle, so it sees the sorted order.
						mShows.orderByTitle();
						mShows.rebuildPositions();
						break;
						
					case MODE_CATEGORY:
						// Here mShows holds categories, and each child's own children are the
						// shows that ShowsFactory and HorizontalList render.
						mShows = API.getInstance().getCategories();						
						break;
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	public class Displayer implements Runnable {		
		@Override
		public void run() {
			try {
				// Blocks until the Loader has finished, so mShows is final by the time the UI code
				// reads it.
				mLoader.join();
			} catch (InterruptedException e) {
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Null when the fetch threw, or when Loader was interrupted before fetching.
					if (mShows == null) {
						showError();
						
					} else {
						// fetch our data and create an appropriate datasource
						ItemDescriptor data = null;
						
						switch (mMode) {
						case MODE_ALPHABETICAL:
							// The spinner and its parent bar are hidden because there are no
							// categories to choose.
							mSpinner.setVisibility(View.INVISIBLE);
							((View) mSpinner.getParent()).setVisibility(View.INVISIBLE);

							Tracker.trackContentAsync("shows");
							
							data = mShows;
							break;
							
						case MODE_CATEGORY:
							mSpinner.setVisibility(View.VISIBLE);
							((View) mSpinner.getParent()).setVisibility(View.VISIBLE);
							
							// The first category is shown at start, so at least one category is
							// required.
							data = mShows.getChildren().get(0);
							
							ArrayAdapter<ItemDescriptor> spinnerAdapter;
							spinnerAdapter = new ArrayAdapter<ItemDescriptor>(ShowsActivity.this, android.R.layout.simple_spinner_item, mShows.getChildren());
							spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mSpinner.setAdapter(spinnerAdapter);
							mSpinner.setOnItemSelectedListener(new OnSpinnerSelected());
							break;								
						}
			
						ViewGroup container = (ViewGroup) findViewById(R.id.container);
						if (! Thread.interrupted()) {
							ShowsFactory factory = new ShowsFactory(ShowsActivity.this, data, getImageLoader());
							HorizontalList list = new HorizontalList(ShowsActivity.this, data, factory, 3);
							list.populateView(container);
							
							hideLoader();
						}
					}
				}
			});
		}
	}
	
	public class ShowsFactory implements ElementFactory {
		Context mContext;
		ItemDescriptor mData;
		ImageLoader mLoader;
		float mScaleFactor;
		
		public ShowsFactory(Context context, ItemDescriptor data, ImageLoader loader) {
			mContext = context;
			mData = data;
			mLoader = loader;
			
			// The scale factor is derived from the memory target, the tile width and image height,
			// and the number of children in data, so it changes with the size of each list.
			float memoryTarget = context.getResources().getInteger(R.integer.memoryTarget) * 1.0f;
			float imageWidth = 1.0f * context.getResources().getDimension(R.dimen.tvShowElementWidth);
			float imageHeight = 1.0f * context.getResources().getDimension(R.dimen.tvShowElementImageHeight);
			float numOfImages = mData.getChildren().size() * 1.0f;
			
			mScaleFactor = Functions.getScaleFactor(imageWidth, imageHeight, memoryTarget, numOfImages); 
		}
		
		@Override
		public View generateView(ItemDescriptor item) {
			View v = null;
			
			// When the current thread is interrupted, null is returned; an item that is not a Show
			// gets the bare inflated layout.
			if (! Thread.interrupted()) {
				v = LayoutInflater.from(mContext).inflate(R.layout.tvshow_element, null);
				
				if (item instanceof Show) {
					Show s = (Show) item;
					
					TextView title = (TextView) v.findViewById(R.id.title);
					ImageView image = (ImageView) v.findViewById(R.id.image);
	
					title.setTypeface(Functions.getCustomFont(mContext));
					title.setText(s.getTitle().toUpperCase());
					
					ImageDescriptor headerImage = s.getHeaderImage();
					ImageDescriptor thumbnailImage = s.getThumbnailImage();
					String imageUrl = null;
					// The header image is preferred over the thumbnail, and when neither exists
					// the loader receives a null URL.
					if (headerImage != null) {
						imageUrl = headerImage.getPath();
					} else if (thumbnailImage != null) {
						imageUrl = thumbnailImage.getPath();
					}
					
					mLoader.loadImageScaled(image, imageUrl, mScaleFactor);
	
					v.setOnClickListener(new OnShowClick(ShowsActivity.this, s));
					
					ImageView fav = (ImageView) v.findViewById(R.id.favButton);
					Functions.setupFavButton(mContext, fav, s.isFavourite(mContext));
					fav.setOnClickListener(new OnFavButtonClick(ShowsActivity.this, s));
				}
			}

			return v;
		}
	}
	
	public class OnSpinnerSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			ItemDescriptor item = (ItemDescriptor) parent.getItemAtPosition(pos);
			
			ViewGroup container = (ViewGroup) findViewById(R.id.container);			
			// Clearing first stops the previous category's tiles from staying beside the new ones.
			container.removeAllViews();
			
			ShowsFactory factory = new ShowsFactory(ShowsActivity.this, item, getImageLoader());
			HorizontalList list = new HorizontalList(ShowsActivity.this, item, factory, 3);
			list.populateView(container);
			
			// A category titled "Drama" is tracked as "categories-Drama".
			Tracker.trackContentAsync("categories-" + item.getTitle());
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}		
	}
}
