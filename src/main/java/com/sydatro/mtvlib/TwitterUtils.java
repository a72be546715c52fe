/*
 * Posts a status update to Twitter through twitter4j, using an OAuth token pair kept in the
 * default shared preferences. sendTweetAsync checks on a worker thread whether the saved pair
 * still works. If it does not, it hands the message to PrepareRequestTokenActivity; otherwise
 * sendTweet posts it on another thread and reports the outcome with a toast on the UI thread.
 * clearCredentials deletes the saved pair.
 */
package com.sydatro.mtvlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sydatro.mtvlib.activities.PrepareRequestTokenActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public enum TwitterUtils {
	/**
	 * The single enum constant means all callers share one instance, and the enum keeps no
	 * per-instance state.
	 */
	INSTANCE;

	/**
	 * Twitter API error code checked in two places: in isAuthenticated it still counts as
	 * authenticated, and in sendTweet it selects the overload message.
	 */
	static final int TWITTER_RATE_LIMIT_ERROR = 88;
	

    /**
     * Makes a blocking API call with the stored token pair and the consumer keys. It returns false
     * only when that call throws a TwitterException whose code is not the rate-limit code and
     * whose message lacks time_zone.
     */
    public boolean isAuthenticated(SharedPreferences prefs) {
                   
        boolean authenticated = true;
        
    	String token = prefs.getString("oauth_token", "");
    	String secret = prefs.getString("oauth_token_secret", "");
    	
    	AccessToken accessToken = new AccessToken(token, secret);
    	Twitter twitter = new TwitterFactory().getInstance(); 
    	twitter.setOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
        twitter.setOAuthAccessToken(accessToken);
       
        
        // Verify credentials calling the Twitter API
        try {
        	twitter.getAccountSettings();        	
        } catch (TwitterException e) { 
        	
        	// Rate limit and time zone errors still count as authenticated
        	if(e.getErrorCode() == TWITTER_RATE_LIMIT_ERROR || e.getMessage().contains("time_zone")) {
        		
        	} else {
        		authenticated = false;
        	}        	

            
        }
        
        return authenticated;
    }


    public void sendTweetAsync(final Activity act, final String message) {

    	Thread tweetSender = new Thread(new Runnable() {
			@Override
			public void run() {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		        if (!isAuthenticated(prefs)) {

		            // When the pair is not accepted, the message goes into the tweet_msg extra of
		            // this intent instead of being posted.
		            Intent i = new Intent(act, PrepareRequestTokenActivity.class);
		            i.putExtra("tweet_msg", message);
		            act.startActivity(i);
		        } else {
		            sendTweet(act, message);
		        }

			}
		});
    	tweetSender.start();

    }
    
    /**
     * Builds a fresh client from the stored token pair and posts on its own thread, so the caller
     * returns at once; success and each kind of failure are reported by a toast.
     */
    private void sendTweet(final Activity act, final String message) {
	    
	    Thread t = new Thread() {

	        @Override
	        public void run() {
	            try {
	            	
			    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
			    	String token = prefs.getString("oauth_token", "");
			    	String secret = prefs.getString("oauth_token_secret", "");
			    	AccessToken accessToken = new AccessToken(token, secret); 
			        Twitter twitter = new TwitterFactory().getInstance();
			        twitter.setOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
			        twitter.setOAuthAccessToken(accessToken);
			        twitter.updateStatus(message);
			        
	                // The toast is shown through runOnUiThread because this code runs on a worker
	                // thread.
	                act.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {	      	                        
	                        Toast.makeText(act, "Commento inviato!", Toast.LENGTH_LONG).show();
	                    }
	                });
	            } catch (final TwitterException ex) {          

	                // The rate-limit error has its own message; any other failure shows the
	                // generic error.
	                if(ex.getErrorCode() == TWITTER_RATE_LIMIT_ERROR) {
	            	
		                act.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {	      	                        
		                        Toast.makeText(act, "Il servizio Twitter di MTV.it \ufffd sovraccarico, riprova pi\ufffd tardi!", Toast.LENGTH_LONG).show();
		                    }
		                });
	                } else {
		                act.runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        Toast.makeText(act, R.string.generic_error, Toast.LENGTH_LONG).show();
		                    }
		                });
	                }
	                
	                ex.printStackTrace();
	            }
	        }
	    };
	    t.start();
    }
    
    
    /**
     * Removes both keys that isAuthenticated and sendTweet read; commit writes synchronously and
     * returns only after the change is stored.
     */
    public void clearCredentials(Context c) {
        SharedPreferences    prefs         = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("oauth_token");
        edit.remove("oauth_token_secret");
        edit.commit();
    }
	
}
