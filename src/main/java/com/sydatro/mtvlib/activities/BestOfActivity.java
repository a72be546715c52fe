/*
 * Lists the best-of groups of the feed named by the "feed" intent extra and expands one group at a
 * time to show its clips. Loader fetches the groups into mData, and Displayer joins it, then posts
 * the list setup to the UI thread or shows the error dialog when nothing loaded. Tapping a
 * collapsed group moves it to the top and marks it expanded. If the group's clips are not loaded
 * yet, a second pair, DetailLoader and DetailDisplayer, fetches them and refreshes the list the
 * same way. Tapping a clip opens BestOfDetailActivity.
 */
package com.sydatro.mtvlib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.BestOf;
import com.sydatro.mtvlib.datamodel.BestOfWrapper;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;
import com.sydatro.tracking.Tracker;
import com.sydatro.widgets.ElementFactory;
import com.sydatro.widgets.HorizontalList;
import com.sydatro.widgets.VerticalList;
import com.sydatro.widgets.ViewGroupGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class BestOfActivity extends BaseActivity 
{
	private ItemDescriptor mData;
	private Handler mHandler;
	/**
	 * mLoader and mDisplayer run once from onCreate. The detail pair is replaced each time a group
	 * needs loading, after the previous pair is interrupted.
	 */
	private Thread mLoader, mDisplayer, mDetailLoader, mDetailDisplayer;
	
	
	@Override
	protected void setupUrlProcessor() 
	{
		mProcessor = new UrlProcessor(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Tablets are locked to landscape and phones to portrait; the adapter also uses isTablet
		// to pick a horizontal or vertical clip list and to decide its row count.
		if(Functions.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The layout must be set before setupBanner and the posted list setup look up views in it.
		setContentView(R.layout.bestofhub);
		mHandler = new Handler();
		mLoader = new Thread(new Loader());
		mDisplayer = new Thread(new Displayer());		
		
		Tracker.trackContentAsync("bestclip");
		
		setupBanner();
		
		// mLoader is started before the thread that joins it, because joining a thread that has
		// not started returns at once and would let Displayer read mData early.
		mLoader.start();
		mDisplayer.start();
	}
	@Override
	protected void onDestroy() 
	{
		// Interrupting Displayer while it waits in join makes it return without touching the
		// views.
		if(mLoader != null && mLoader.isAlive())
			mLoader.interrupt();
		if(mDisplayer != null && mDisplayer.isAlive())
			mDisplayer.interrupt();		
		super.onDestroy();
	}
	
	private class Loader implements Runnable
	{
		@Override
		public void run() 
		{
			
			try 
			{
				// On failure mData stays null, and Displayer shows the error.
				mData = API.getInstance().getAllBestOf(getIntent().getStringExtra("feed"));
			} 
			catch (InstantiationException | IllegalAccessException | JSONException | IOException e) 
			{
				e.printStackTrace();
			}
			
		}
	}
	
	private class Displayer implements Runnable
	{
		@Override
		public void run() 
		{
			try 
			{
				// Displayer waits for Loader here; join also makes Loader's write to mData visible
				// to this thread.
				mLoader.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				return;
			}
			if(mData != null)
			{
				mHandler.post(new Runnable() 
				{					
					@Override
					public void run() 
					{
						hideLoader();
						//Populate list
						ListView list = (ListView) findViewById(R.id.list);
						list.setSmoothScrollbarEnabled(true);
						list.setAdapter(new BestOfWrapperAdapter(mData, BestOfActivity.this));
						// A tap on a collapsed group moves it to index 0, marks index 0 expanded,
						// tracks it, loads its clips if it has none and scrolls to the top. For
						// example, tapping position 3 of 5 puts that group first and shifts the
						// former 0 to 2 down to 1 to 3. Tapping the already expanded row does
						// nothing.
						list.setOnItemClickListener(new OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position,long id) 
							{
								BestOfWrapperAdapter adapter = (BestOfWrapperAdapter)parent.getAdapter();
								if(!adapter.isExploded(position))
								{
									if(position != 0)
										adapter.getOnTop(position);
									adapter.setExploded(0);
									BestOfWrapper item = (BestOfWrapper) adapter.getItem(0);
									Tracker.trackContentAsync("bestclip-"+item.getName());
									if(!adapter.isLoaded(0))
										loadBestOf(view,item,adapter);
									parent.setSelection(0);
								}
							}
						});
					}
				});
			}
			else
				showError();
		}
	}
	
	private void loadBestOf(View popup,BestOfWrapper item,BaseAdapter adapter)
	{
		// The spinner is shown in the tapped row's view. Interrupting the previous DetailDisplayer
		// makes it return from its join without refreshing.
		View spinner = popup.findViewById(R.id.spinner);
		if(spinner != null)
			spinner.setVisibility(View.VISIBLE);
		
		if(mDetailLoader != null)
			mDetailLoader.interrupt();
		if(mDetailDisplayer != null)
			mDetailDisplayer.interrupt();
		
		mDetailLoader = new Thread(new DetailLoader(item));
		mDetailDisplayer = new Thread(new DetailDisplayer(popup,adapter));
		
		mDetailLoader.start();
		mDetailDisplayer.start();
	}
	
	private class BestOfWrapperAdapter extends BaseAdapter
	{
		private ItemDescriptor mData;
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<Boolean> mExploded;
		/**
		 * Position of the expanded group, or -1 when none is expanded. Because taps move a group
		 * to the top first, this is 0 once anything is expanded.
		 */
		private int mExplodedIndex;
		
		public BestOfWrapperAdapter(ItemDescriptor data,Context c)
		{
			mData = data;
			mContext = c;
			mInflater = LayoutInflater.from(c);
			mExploded = new ArrayList<Boolean>();
			mExploded.addAll(Collections.nCopies(mData.getChildren().size(), false));
			mExplodedIndex = -1;
		}
		
		@Override
		public int getCount() 
		{
			// On a tablet, once a group is expanded only that row is listed; phones always list
			// every group.
			if(Functions.isTablet(mContext) && mExplodedIndex != -1)
				return 1;
			else
				return mData != null ? mData.getChildren().size() : 0;
		}
		
		public Boolean isExploded(int position)
		{
			return position == mExplodedIndex ? true : false;
		}
		
		public boolean isLoaded(int position)
		{
			ItemDescriptor item = (ItemDescriptor) getItem(position);
			// A group counts as loaded only when it has at least one child, so null and empty both
			// mean not loaded.
			return item.getChildren() != null && item.getChildren().size() > 0;
		}
		
		public void setExploded(int position)
		{
			mExplodedIndex = position;
		}

		@Override
		public Object getItem(int position) 
		{
			return mData !=  null ? mData.getChildren().get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Each call rebinds the row fully. The expanded row clears and rebuilds its clip list,
			// and every other row hides its popup.
			View v = null;
			if(convertView != null)
				v = convertView;
			else
				v = mInflater.inflate(R.layout.bestofhub_element,null);
			TextView title = (TextView)v.findViewById(R.id.title);
			title.setTypeface(Functions.getCustomFont(mContext));
			final ItemDescriptor group = (ItemDescriptor)getItem(position);
			if(group instanceof BestOfWrapper)
			{
				final BestOfWrapper current = (BestOfWrapper) group;
				title.setText(current.getName());
				View popup = v.findViewById(R.id.popup);
				View spinner = v.findViewById(R.id.spinner);
				if(isLoaded(position))
					spinner.setVisibility(View.GONE);
				else
					spinner.setVisibility(View.VISIBLE);
				if(isExploded(position))
				{
					popup.setVisibility(View.VISIBLE);
					LinearLayout list = (LinearLayout) popup.findViewById(R.id.bestof_list);
					list.removeAllViews();
					// Builds one clip view. Every child is cast to BestOf for its image URL, and a
					// tap opens that clip's detail screen.
					ElementFactory factory = new ElementFactory() {
						
						@Override
						public View generateView(final ItemDescriptor item) {
							View element = mInflater.inflate(R.layout.bestofhub_subelement, null);
							TextView title = (TextView) element.findViewById(R.id.title);
							title.setText(item.getTitle());
							TextView description = (TextView) element.findViewById(R.id.description);
							if(description != null && item.getDescription() != null)
								description.setText(item.getDescription());
							ImageView image = (ImageView) element.findViewById(R.id.image);
							getImageLoader().loadImage(image, ((BestOf)item).getImageUrl());
							element.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									goToBestOfDetail(item);
								}
							});
							return element;
						}
					};
					ViewGroupGenerator theList;
					if(Functions.isTablet(mContext))
						theList = new HorizontalList(BestOfActivity.this,current,factory,1);
					else
						theList = new VerticalList(BestOfActivity.this,current,factory,1);
					// The clip list is populated only when the group has children; until then the
					// popup is visible with an empty list and the spinner shows.
					if(current.getChildren() != null && current.getChildren().size() > 0)
						theList.populateView(list);
				}
				else
					popup.setVisibility(View.GONE); 										
			}
			return v;
		}
		
		public void getOnTop(int position) 
		{
			// Only positions below getCount can move, so on a tablet with a group expanded only
			// position 0 passes. With 5 groups and nothing expanded, position 4 passes and becomes
			// index 0.
			if(position >= 0 && position <getCount())
			{
				ItemDescriptor selected = mData.getChildren().remove(position);
				mData.getChildren().add(0, selected);
				notifyDataSetChanged();
			}
		}
		
		
	}
	
	private class DetailLoader implements Runnable
	{
		private BestOfWrapper mWrapper;
		
		public DetailLoader(BestOfWrapper item)
		{
			super();
			mWrapper = item;
		}
		
		@Override
		public void run() 
		{
			ItemDescriptor data = null;
			try 
			{
				// Fetches only when the wrapper has no clips yet; otherwise data stays null and
				// nothing is posted.
				if(mWrapper.getChildren() == null || mWrapper.getChildren().size() == 0)
					data = API.getInstance().getBestOf(mWrapper.getApiUrl());
			} 
			catch (InstantiationException | IllegalAccessException | JSONException | IOException e) 
			{
				e.printStackTrace();
			}
			if(data != null)
			{
				final ItemDescriptor loaded = data;
				// On the UI thread, which reads the children; it runs before DetailDisplayer's post.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//Replace the wrapper's children with the loaded ones
						mWrapper.setChildren(null);//empty children
						mWrapper.addChildren(loaded.getChildren());
					}
				});
			}
			
		}
	}
	
	private class DetailDisplayer implements Runnable
	{
		View mPopup;
		BaseAdapter mAdapter;
		
		public DetailDisplayer(View popup,BaseAdapter adapter)
		{
			mPopup = popup;
			mAdapter = adapter;
		}
		
		@Override
		public void run() 
		{
			try 
			{
				// Waits for DetailLoader before refreshing. A failed load still reaches the
				// refresh, and since the group is then still unloaded, getView shows its spinner
				// again.
				mDetailLoader.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				return;
			}
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					mPopup.findViewById(R.id.spinner).setVisibility(View.GONE);
					// This refresh reruns getView, which now finds the loaded children and fills
					// the expanded row.
					mAdapter.notifyDataSetChanged();
				}
			});
			
		}
	}
	
	public void goToBestOfDetail(ItemDescriptor item)
	{
		// Only BestOf items open the detail screen. The clip and its parent wrapper's name travel
		// as the "bestOf" and "showTitle" extras, and the parent is cast to BestOfWrapper.
		if(item instanceof BestOf)
		{
			BestOf b = (BestOf) item;
			Intent i = new Intent(this,BestOfDetailActivity.class);
			i.putExtra("bestOf",b);
			i.putExtra("showTitle", ((BestOfWrapper)b.getParent()).getName());
			startActivity(i);
		}
	}
}
