/*
 * The sign-in runs in two steps on one activity instance. onCreate fetches the request token off
 * the main thread. onNewIntent receives the browser's callback URI and trades that token for an
 * access token. mTwitter and mRequestToken carry the state from the first step to the second, so
 * the exchange only works on the instance that made the request.
 */
package com.sydatro.mtvlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydatro.mtvlib.Constants;
import com.sydatro.mtvlib.TwitterUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth sign-in: gets a request token, opens the authorize page in the browser and, when the
 * browser comes back to Constants.OAUTH_CALLBACK_URL with the verifier, gets the access token, keeps
 * it in the default preferences (as TwitterUtils reads it) and posts the pending "tweet_msg".
 */
public class PrepareRequestTokenActivity extends Activity {
	private static final String TAG = "PrepareRequestToken";

	private Twitter mTwitter;
	private RequestToken mRequestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
		// Network calls may not run on the main thread, so the request token is fetched on a new
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(Constants.OAUTH_CALLBACK_URL);
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthorizationURL()));
					// NO_HISTORY keeps the authorize page out of the back stack once the user
					// leaves it.
					browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
					startActivity(browser);
				} catch (TwitterException e) {
					Log.e(TAG, "Request token failed", e);
					// Without a request token there is nothing for the callback to complete, so
					// the activity closes.
					finish();
				}
			}
		}).start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Intents with no data, or with data other than the callback URL, are ignored.
		if (uri == null || !uri.toString().startsWith(Constants.OAUTH_CALLBACK_URL)) {
			return;
		}
		// getIntent still returns the intent that first started the activity, because the new one
		// is not set here, so the pending message comes from the original launch.
		final String message = getIntent().getStringExtra("tweet_msg");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The verifier from the callback's query string pairs with the request token
					// saved in onCreate.
					AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, uri.getQueryParameter("oauth_verifier"));
					// commit writes synchronously, so the tokens are stored before the tweet below
					// is sent.
					PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivity.this).edit()
							.putString("oauth_token", token.getToken())
							.putString("oauth_token_secret", token.getTokenSecret())
							.commit();
					if (message != null) {
						TwitterUtils.INSTANCE.sendTweetAsync(PrepareRequestTokenActivity.this, message);
					}
				} catch (TwitterException e) {
					Log.e(TAG, "Access token failed", e);
				}
				// Reached after either outcome of the exchange, so the activity closes once the
				// callback has been handled.
				finish();
			}
		}).start();
	}
}
