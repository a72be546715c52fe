/*
 * Builds one episode tile per call by inflating the given layout resource and filling in its
 * title, subtitle, image and click handling from an Episode. The constructor takes a target size
 * and the parent descriptor, and computes a scale factor from those, a memory-target resource and
 * the parent's child count. Image fetching is handed to the shared ImageLoader, which fills the
 * ImageView itself.
 */
package com.sydatro.widgets;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.OnEpisodeClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.mtvlib.datamodel.ItemDescriptor;

public class EpisodesFactory implements ElementFactory {
	BaseActivity mActivity;
	ImageLoader mLoader;
	ItemDescriptor mData;
	
	int mElementRes;
	LayoutInflater mInflater;
	float mScaleFactor;
	
	public EpisodesFactory(BaseActivity c, ItemDescriptor data, ImageLoader loader, int elementRes, int w, int h) {
		mActivity = c;
		mData = data;
		mLoader = loader;
		mElementRes = elementRes;
		mInflater = LayoutInflater.from(mActivity);
		// The data passed in must have a non-null children list, because its size feeds the scale
		// factor.
		mScaleFactor = Functions.getScaleFactor(w, h, (c.getResources().getInteger(R.integer.memoryTarget)*1.0f), (mData.getChildren().size())*1.0f);
	}

	@Override
	public View generateView(ItemDescriptor item) {
		View v = null;
		// Thread.interrupted() also clears the flag. On an interrupted thread no view is built and
		// null is returned, which makes HorizontalList and VerticalList stop filling.
		if (!Thread.interrupted()) {
			v = mInflater.inflate(mElementRes, null);
			if (item instanceof Episode) {
				final Episode s = (Episode)item;
				TextView title = (TextView)v.findViewById(R.id.episodeTitle);
				TextView showTitle = (TextView)v.findViewById(R.id.showTitle);
				
				showTitle.setTypeface(Functions.getCustomFont(mActivity));
				
				title.setText(s.getTitle());
				// The subtitle falls back to the episode description when no parent show is
				// attached.
				if (s.getParentShow() != null)
					showTitle.setText(s.getParentShow().getTitle());
				else
					showTitle.setText(s.getDescription());
				ImageView image = (ImageView)v.findViewById(R.id.image);
				String imageUrl = null;
				// The big image is preferred, then the normal one. With neither, the ImageView
				// keeps whatever the layout inflated.
				if (s.getBigImage() != null)
					imageUrl = s.getBigImage().getPath();
				else if (s.getImage() != null)
					imageUrl = s.getImage().getPath();
				if (imageUrl != null)
					mLoader.loadImage(image, imageUrl);
				View expiredView = v.findViewById(R.id.expiredView);
				// A layout without an expiredView is always clickable. With one, expired episodes
				// show the marker and get no click listener.
				if (expiredView != null) {
					if (s.isExpired())
						expiredView.setVisibility(View.VISIBLE);
					else {
						expiredView.setVisibility(View.GONE);
						v.setOnClickListener(new OnEpisodeClick(mActivity, s));
					}
				}
				else {
					v.setOnClickListener(new OnEpisodeClick(mActivity, s));
				}
			}
			else
				Log.e("EpisodesFactory", "Empty episode on the queue");
		}
		return v;
	}
}
