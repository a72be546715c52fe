/*
 * Shows the all-time most viewed episodes as a horizontal list. onCreate starts two threads:
 * Loader fetches the episodes into mData off the UI thread, and Displayer waits for Loader to
 * finish. Displayer then posts to the Handler created on the UI thread, which either builds the
 * list or shows an error. onDestroy interrupts whichever of the two threads is still running.
 */
package com.sydatro.mtvlib.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.EpisodesFactory;
import com.sydatro.widgets.HorizontalList;

public class MostViewedEpisodesActivity extends BaseActivity{
	private Handler mHandler;
	private ItemDescriptor mData;
	private Thread mLoader;
	private Thread mDisplayer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Tablets may rotate between the two landscape orientations, while phones stay locked to
    	// portrait.
    	if (Functions.isTablet(this))
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	else
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Tracker.trackContentAsync("episodes-mostviewed-ever");
    	setContentView(R.layout.mostviewed_episodes);
    	// The Handler is created here on the UI thread, so the runnable that Displayer posts to it
    	// runs where views may be touched.
    	mHandler = new Handler();

    	mLoader = new Thread(new Loader());
    	mDisplayer = new Thread(new Displayer());
    	mLoader.start();
    	mDisplayer.start();
    	showLoader();
    	setupBanner();
    }
	
    protected void onDestroy() {
    	// Interrupting Displayer while it waits in join makes it return without posting, so no
    	// views are built for a destroyed activity.
    	if (mLoader != null && mLoader.isAlive())
			mLoader.interrupt();
		if (mDisplayer != null && mDisplayer.isAlive())
			mDisplayer.interrupt();
		super.onDestroy();
    }
    
    public class Loader implements Runnable
	{
		public void run() {
			try {
				// On any exception mData stays null, which Displayer turns into the error view.
				mData = API.getInstance().getMostViewedEpisodes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    public class Displayer implements Runnable
   	{
   		public void run() {
   			try {
				// Joining means mData is read only after Loader has finished, and Thread.join
				// makes Loader's write visible to this thread.
				mLoader.join();
			} catch (InterruptedException e) {
				return;
			}
   			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mData == null)
					{
						showError();
					}
					else 
					{
						ViewGroup c = (ViewGroup) findViewById(R.id.container);
						int width = getResources().getDimensionPixelSize(R.dimen.episodeMWImageWidth);
						int height = getResources().getDimensionPixelSize(R.dimen.episodeMWImageHeight);
						ElementFactory f = new EpisodesFactory(MostViewedEpisodesActivity.this, mData, getImageLoader(), R.layout.episode_mostviewed, width, height);
						// The row count comes from a resource, so it can differ by device
						// configuration.
						int rows = getResources().getInteger(R.integer.mostViewedRows);
						HorizontalList h = new HorizontalList(MostViewedEpisodesActivity.this, mData, f, rows);
						h.populateView(c);
						hideLoader();
					}
				}
   			});
   		}
   	}

	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this,"", "mostviewed");
	}
}
