package com.sydatro.mtvlib;

import android.view.View;

import com.sydatro.mtvlib.activities.ActivityDispatcher;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.Show;

/**
 * <ol>
 * <li>Navigates to an Episode Activity</li>
 * 
 * <li>Uses {@link com.sydatro.mtvlib.activities.ActivityDispatcher#goToEpisodes(android.app.Activity, Show)} to manage the navigation</li>
 * 
 * <li>Can be set to a view to open the Episodes view of such Show</li>
 * 
 * </ol>
 */
public class OnShowClick implements View.OnClickListener {

	private String mShowId;
	private String mShowTitle;
	private String mHeaderUrl;

	private BaseActivity mActivity;
	private Show mShow;

	public OnShowClick(BaseActivity activity, Show show) {
		mActivity = activity;
		mShow = show;
	}

	@Override
	public void onClick(View v) {
		// The search UI is hidden on every click, even when there is no show and so no navigation.
		mActivity.hideSearch();
		// A null show makes the click do nothing beyond hiding search.
		if (mShow != null) {
			ActivityDispatcher.goToEpisodes(mActivity, mShow);
		}

	}

}
