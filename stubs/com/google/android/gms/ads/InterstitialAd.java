/*
 * Stand-in for Google Mobile Ads' InterstitialAd (not served by any registry): no ad is ever
 * loaded, so there is nothing to show.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
