/*
 * Base for the app's screens, giving each a custom action bar with a menu icon and a search icon,
 * an image loader, a slide menu, a search box, a progress overlay, an error dialog and an ad
 * banner. onCreate sets up the bar and starts the ImageLoader, then calls the subclass's
 * setupUrlProcessor; onResume creates the slide menu, which shares that loader. The search icon
 * switches between showSearch and hideSearch, and both keep mSearchVisible in step with what is on
 * screen. showSearch fetches the show list on a worker thread and hands a SearchAdapter back to
 * the UI thread through a Handler. The back key closes the slide menu first, then the search, and
 * only after that falls through to the default handling.
 */
package com.sydatro.mtvlib.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.OnShowClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.SlideMenuWidget;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;

public abstract class BaseActivity extends Activity
{
	protected View mSearchIcon,mMenuIcon;
	protected SlideMenuWidget mSlideMenu;
	protected UrlProcessor mProcessor;
    String partnerId = "YOUR_PARTNER_ID";
    String androidInterstitial = "YOUR_INTERSTITIAL_ID";
	protected ImageLoader mImageLoader;
	/**
	 * Called as the last step of onCreate, after the action bar and image loader exist;
	 * implementations assign mProcessor.
	 */
	protected abstract void setupUrlProcessor();
	public enum ErrorCode{
		ERROR_CODE_UNKNOWN,
		ERROR_CODE_NETWORK,
		ERROR_CODE_SERVER,
		ERROR_CODE_RIGHTS
	}
	/**
	 * True from showSearch until hideSearch. The search icon, the back key and the delayed adapter
	 * callback each read it to decide which way to act.
	 */
	private boolean mSearchVisible = false;
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first so that the slide menu built in onResume and the SearchAdapter rows can
		// share one loader; onDestroy cancels it and clears the reference.
		mImageLoader = new ImageLoader();
		mImageLoader.start();
		
		ActionBar bar = getActionBar();
		if(bar != null)
		{
			bar.setHomeButtonEnabled(false);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setCustomView(R.layout.custom_action_bar);
			bar.setDisplayShowCustomEnabled(true);
			// Both icons are looked up in the custom view set just above, so they exist only when
			// the action bar does.
			mSearchIcon = bar.getCustomView().findViewById(R.id.searchIcon);
			mMenuIcon = bar.getCustomView().findViewById(R.id.menuIcon);
			
			mSearchIcon.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// One icon serves both directions, choosing by the current search state.
					if(mSearchVisible)
						hideSearch();
					else
						showSearch();	
				}
			});
			
			mMenuIcon.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Tracker.trackEventAsync("browsing","menu","open");
					// mSlideMenu is created in onResume, which runs before the icon can be tapped.
					mSlideMenu.show();					
				}
			});
		}
		
		getWindow().setBackgroundDrawableResource(R.drawable.home);
		setupUrlProcessor();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// The slide menu is built on the first resume rather than in onCreate, and the null check
		// keeps later resumes from replacing it; onDestroy sets it back to null.
		if(mSlideMenu == null)
		{
			mSlideMenu = new SlideMenuWidget(this);
			mSlideMenu.setImageLoader(mImageLoader);
			mSlideMenu.checkEnabled();
		}
	}
	
	public ImageLoader getImageLoader()
	{
		return mImageLoader;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mSlideMenu = null;
		// Pending image loads are cancelled so they stop feeding views of a destroyed activity.
		mImageLoader.cancelLoading();
		mImageLoader = null;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back is handled in layers: an open slide menu is closed first, otherwise an open search,
    	// and returning true consumes the key so the activity stays. Only when neither is open
    	// does the default handling run. Other keys always go to the default.
    	boolean toReturn = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		if(mSlideMenu.isVisible())
    			mSlideMenu.hide();
    		else if(mSearchVisible)
    			hideSearch();
    		else
    			toReturn = super.onKeyDown(keyCode, event);
    	}
    	else
    		toReturn = super.onKeyDown(keyCode, event);
    	return toReturn;
    }
	
	public void showLoader()
	{
		// Looks up progressContainer in the current content view; layouts without it make this a
		// no-op, and the same holds for hideLoader.
		View v = findViewById(R.id.progressContainer);
		if(v != null)
			v.setVisibility(View.VISIBLE);
	}	
	public void hideLoader()
	{
		View v = findViewById(R.id.progressContainer);
		if(v != null)
			v.setVisibility(View.GONE);
	}
	
	public void showError()
	{
		// Delegates to the coded version, which shows generic_error for an unknown code.
		showError(ErrorCode.ERROR_CODE_UNKNOWN);
	}
	
	public void showError(ErrorCode code)
	{
		final int message;
		// Maps the code to a message; default and ERROR_CODE_UNKNOWN share generic_error. For
		// example, ERROR_CODE_SERVER shows server_error.
		switch (code) 
		{
			case ERROR_CODE_NETWORK:
				message = R.string.network_error;
				break;
				
			case ERROR_CODE_SERVER:
				message = R.string.server_error;
				break;
				
			case ERROR_CODE_RIGHTS:
				message = R.string.rights_error;
				break;
			
			default:
			case ERROR_CODE_UNKNOWN:
				message = R.string.generic_error;
				break;
		}
		
		// Posted to the UI thread so worker threads can call showError directly. The dialog's only
		// button finishes the activity, so every error ends the screen.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
		        .setMessage(message)
		        .setTitle(R.string.app_name)
		        .setPositiveButton(R.string.ok_button, new android.content.DialogInterface.OnClickListener() 
		        {				
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();					
					}
				});
				builder.show();
			}
		});
	}
	
	/**
	 * Shows the search box and loads the list of shows to search in.
	 * 
	 * */
    public void showSearch()
    {
		ActionBar bar = getActionBar();
		if(bar != null)
		{
			View v = bar.getCustomView();
			if(v != null)
			{
				// The shadow covers the content while searching, and tapping it closes the search.
				View shadow = findViewById(R.id.shadow);
				if(shadow != null)
				{
					shadow.setVisibility(View.VISIBLE);
					shadow.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							hideSearch();							
						}
					});
				}
				// Unlike the shadow and the icons, searchBox and logo are not null-checked, so the
				// custom action bar layout must contain both.
				final AutoCompleteTextView s = (AutoCompleteTextView) v.findViewById(R.id.searchBox);
				View logo = v.findViewById(R.id.logo);
				
				if(mMenuIcon != null)
					mMenuIcon.setVisibility(View.GONE);
				if(mSearchIcon != null)
					mSearchIcon.setVisibility(View.GONE);					
				logo.setVisibility(View.GONE);					
				s.setVisibility(View.VISIBLE);
				mSearchVisible = true;
				s.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// An Enter key event is consumed and does nothing else; every other editor
						// action returns false so default handling applies.
						if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						{							
							return true;
						}
						return false;
					}
				});
							
				// Created on the UI thread, so everything the worker posts through it runs there.
				final Handler guiHandler = new Handler();
				Thread loadShowsAsync = new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						SearchAdapter adapter = null;
						boolean error = false;
						try {
							// getShows runs on this worker thread. Any of the three caught
							// exceptions sets error, and the UI then gets the error dialog instead
							// of an adapter.
							adapter = new SearchAdapter(BaseActivity.this,R.layout.search_list_element,API.getInstance().getShows().getChildren());
						} catch (MalformedURLException e) {
							e.printStackTrace();
							error = true;
						} catch (JSONException e) {
							e.printStackTrace();
							error = true;
						} catch (IOException e) {
							e.printStackTrace();
							error = true;
						}
						
						if(error)
						{
							guiHandler.post(new Runnable() 
					        {
								@Override
								public void run() 
								{
									showError();									
								}
							});
						}
						else
						{
							final SearchAdapter copyAdapter = adapter;
							guiHandler.post(new Runnable() 
					        {
								@Override
								public void run() 
								{
									s.setAdapter(copyAdapter);
									// The search may have been closed while the list loaded.
									if(!mSearchVisible)
										return;
									// Focus and the forced soft keyboard come only once the list
									// is attached, so typing starts with suggestions available.
									s.requestFocus();
									InputMethodManager imm = (InputMethodManager)getSystemService(
								      	Context.INPUT_METHOD_SERVICE);
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
								}
							});
						}
					}
				});
				Tracker.trackEventAsync("browsing","search","open");
				// Each call to showSearch starts a new thread and fetches the show list again.
				loadShowsAsync.start();
			}

		}
    }
    
    public void setupBanner()
    {
    	// Does nothing unless the current layout has bannerPlaceholder. The banner layout is
    	// inflated into it, then googleAd is looked up across the whole activity and loaded with a
    	// default request.
    	ViewGroup bannerPlaceholder = (ViewGroup) findViewById(R.id.bannerPlaceholder);
    	if(bannerPlaceholder != null)
    	{
	    	LayoutInflater inflater = LayoutInflater.from(this);								
			inflater.inflate(R.layout.banner, bannerPlaceholder);
			
			PublisherAdView adView = (PublisherAdView) findViewById(R.id.googleAd);
			if(adView != null)
			{
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
				// Start loading the ad.
				adView.loadAd(adRequest);
			}
    	}
    }
    
    /**
     * Reverses showSearch: it hides the shadow, restores the logo and icons, hides the box, clears
     * the flag and dismisses the keyboard using the box's window token. The box keeps its adapter.
     */
    public void hideSearch()
    {
		ActionBar bar = getActionBar();
		if(bar != null)
		{
			View v = bar.getCustomView();
			if(v != null)
			{
				View shadow = findViewById(R.id.shadow);
				if(shadow != null)
					shadow.setVisibility(View.GONE);
				
				AutoCompleteTextView s = (AutoCompleteTextView) v.findViewById(R.id.searchBox);
				View logo = v.findViewById(R.id.logo);
				logo.setVisibility(View.VISIBLE);
				if(mMenuIcon != null)
					mMenuIcon.setVisibility(View.VISIBLE);
				if(mSearchIcon != null)
					mSearchIcon.setVisibility(View.VISIBLE);
				s.setVisibility(View.GONE);
				mSearchVisible = false;
				InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(s.getWindowToken(), 0);
			}
		}
    
	}
    
	/**
	 * Adapter listing the shows offered by the search box.
	 * 
	 * */
	public class SearchAdapter extends ArrayAdapter<ItemDescriptor> {
		/**
		 * The row layout, inflated for each new row and also passed to ArrayAdapter as its
		 * resource.
		 */
		int mLayoutId;
		LayoutInflater mInflater;

		public SearchAdapter(Context context, int textViewResourceId,ArrayList<ItemDescriptor> objects) {
			super(context, textViewResourceId, objects);
			mLayoutId = textViewResourceId;
			mInflater = LayoutInflater.from(BaseActivity.this);
		}

		@Override
		public int getViewTypeCount() {
			// The list reads the type count once, when the adapter is attached, while filtering
			// changes the count later; so one type, and rows are never recycled.
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is tagged with the Show it last displayed, so a row rebound to the
			// same Show skips resetting its title, thumbnail and listener. Every item is cast to
			// Show.
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(mLayoutId, null);
			}
			final Show s = (Show) getItem(position);
			if (v.getTag() != s) {
				TextView title = (TextView) v.findViewById(R.id.title);
				final ImageView image = (ImageView) v.findViewById(R.id.image);

				title.setTypeface(Functions.getCustomFont(BaseActivity.this));
				title.setText(s.getTitle());
				// The image is cleared before the asynchronous load starts so the row does not
				// show a previous show's picture; shows without a thumbnail stay blank.
				image.setImageBitmap(null);
				if(s.getThumbnailImage() != null)
					mImageLoader.loadImage(image,s.getThumbnailImage().getPath());
				// Tapping a row opens the captured Show through OnShowClick.
				v.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						OnShowClick click = new OnShowClick(BaseActivity.this,s);
						click.onClick(v);
					}
				});

				v.setTag(s);
			}
			return v;
		}
	}
}
