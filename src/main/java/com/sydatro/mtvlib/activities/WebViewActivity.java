/*
 * Shows a web page named by the intent extras: pageTitle is sent to tracking and pageUri is loaded
 * into a WebView with JavaScript and plugins on. Back steps through the WebView's page history
 * before it leaves the activity.
 */
package com.sydatro.mtvlib.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.tracking.Tracker;

public class WebViewActivity extends BaseActivity {
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Functions.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.webview);

		// grab params
		String pageTitle = getIntent().getStringExtra("pageTitle");
		String pageUri = getIntent().getStringExtra("pageUri");
		
		// track
		Tracker.trackContentAsync(pageTitle);
		
		// display the webview
		WebView v = (WebView) findViewById(R.id.webView);
		// The SetJavaScriptEnabled lint warning is suppressed on this method because scripts are
		// meant to run here.
		v.getSettings().setJavaScriptEnabled(true);
		v.getSettings().setPluginState(WebSettings.PluginState.ON);
		v.loadUrl(pageUri);
    }

	@Override
    public void onBackPressed()
    {
		// Looked up again here; this is the same WebView that onCreate loaded.
		WebView v = (WebView) findViewById(R.id.webView);

		// Only when the WebView has no earlier page does back close the activity.
		if(v.canGoBack() == true){
			v.goBack();
		}else{
			super.onBackPressed();
		}
    }
	
	@Override
	protected void setupUrlProcessor() {
		mProcessor = new UrlProcessor(this, "", "webview");
	}
}
