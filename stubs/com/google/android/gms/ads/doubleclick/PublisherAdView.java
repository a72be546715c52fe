/*
 * Stand-in for Google Mobile Ads' PublisherAdView (not served by any registry): a banner view
 * that shows nothing; no ad server answers, so a load fills nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PublisherAdView extends FrameLayout {
	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(PublisherAdRequest adRequest) {
	}
}
