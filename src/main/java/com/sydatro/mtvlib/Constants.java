/*
 * Static configuration shared by the library: the OAuth callback address and endpoints for the
 * social-login flow, the fw ad-profile values, and two interstitial feature flags.
 */
package com.sydatro.mtvlib;

public class Constants {
	// Twitter
	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME
			+ "://" + OAUTH_CALLBACK_HOST;

	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	// fw profile values
	public static final int fwNetworkId = 174975;
	/**
	 * Starts with the same number as fwNetworkId, followed by a colon, so the two values go
	 * together.
	 */
	public static final String fwProfile = "174975:mtvn_intl_mtvit_android_live";
	public static final String fwSiteSectionId = "appmtvit";
	public static final String fwVideoAssetId = "mgid:uma:videolist:mtv.it:";
	public static final String fwAdsURL = "http://2ab7f.v.fwmrm.net/ad/p/1";
	public static final String fwInterstitialSiteSectionId = "appmtvit/interstitial";

	// Feature flags
	public static final boolean ENABLE_STANDARD_INTERSTITIAL = false;
	public static final boolean ENABLE_FREEWHEEL_INTERSTITIAL = true;


}
