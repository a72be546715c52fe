/*
 * Drives one ad break on a SimplePlayer. attachTo registers a timing event with this object as its
 * listener. On warm-up it fetches an XML descriptor once and calls the start tag. When the event
 * fires, it saves the playing URL and position, moves the player into exclusive mode with the ad
 * URL, and shows a banner and countdown. A click opens the click URL. When exclusive mode ends,
 * the original video is restored at the saved position and the end tag is called. onWarmUp and
 * onEvent share this object's lock, and they coordinate the descriptor fetch through
 * mRequestPending and mRequestDone.
 */
package com.sydatro.simpleplayer;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.datamodel.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VideoADV implements OnEndExclusiveModeListener, OnVideoClickListener, VideoEventListener{
    private String mDescriptorUrl;
    private String mAdvUrl;
    private String mBannerUrl;
    private String mOriginalVideoUrl;
    private VideoEvent mEvent;
    private boolean mRequestPending;
    private boolean mRequestDone;
    private String mClickTag;
    private String mStartTag;
    private String mEndTag;
    private int mSecondsToResume;
    private UrlProcessor mUrlProcessor;
    private int mBreakNumber;
    private int mUmaid;
    private ImageLoader mLoader;
    public boolean mIsPreroll;
    
    public VideoADV(String desc, int offsetSeconds) {
    	// The second value is three seconds before the offset: 30 gives 27, and 0 gives -3.
    	mEvent = new SingleShotEvent(offsetSeconds, offsetSeconds -3);
    	mDescriptorUrl = desc;
    	// Only this constructor can mark a preroll, and only for offset 0.
    	if (offsetSeconds == 0)
    		mIsPreroll = true;
    }
    
    public VideoADV(String desc, int offsetSeconds, int periodSeconds) {
    	// mIsPreroll stays false here, even for offset 0.
    	mEvent = new PeriodicWithOffsetEvent(offsetSeconds, periodSeconds, 3);
    	mDescriptorUrl = desc;
    }
    
    public void setBreakNumber(int counter) {
    	mBreakNumber = counter;
    }
    
    public void setUmaid(int umaid) {
    	mUmaid = umaid;
    }
    
    public void setImageLoader(ImageLoader loader) {
    	mLoader = loader;
    }
    
    public void setUrlProcessor(UrlProcessor processor) {
    	mUrlProcessor = processor;
    }
    
    public void setClickTag(String tag) {
    	mClickTag = tag;
    }
    
    public void setStartTag(String tag) {
    	mStartTag = tag;
    }
    
    public void setEndTag(String tag) {
    	mEndTag = tag;
    }
    
    public void setBannerUrl(String bannerUrl) {
    	mBannerUrl = bannerUrl;
    }
    
    public void attachTo(final SimplePlayer player) {
    	player.registerVideoEvent(mEvent, this);
    	// Clears any click listener; this object registers itself for clicks only once the break
    	// starts.
    	player.registerClickListener(null);
    }
    
    public boolean isPreroll() {
    	return mIsPreroll;
    }

	@Override
	public void onEndExclusiveMode(final SimplePlayer player) {
		// Passes back the raw value saved from getCurrentPosition when the break started.
		player.setVideoUrlAndSeek(mOriginalVideoUrl, mSecondsToResume);
		player.registerClickListener(null);
		player.registerExclusiveModeListener(null);
		// Undoes the setFinishOnComplete(false) applied when the ad started.
		player.setFinishOnComplete(true);

        View view = player.findViewById(R.id.videoBanner);
        if (view != null) {
        	view.setVisibility(View.GONE);
        	// The countdown is only unregistered when the banner view exists, matching how it was
        	// registered.
        	player.registerCountDown(null);
        }

		try {
			// The UI runnable has already advanced mBreakNumber by now, so the end tag is
			// processed with the next counter value. Failures are only printed.
			makeEndTagCall();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWarmUp(final SimplePlayer player) {
		synchronized (this) {
			// The result is ignored: a failed fetch leaves mRequestDone false, so onEvent tries
			// again.
			requestAdv();
			try {
				// Runs even if the fetch failed, using the setter's tag in that case.
				makeStartTagCall();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	@Override
	public void onClick(SimplePlayer player, MotionEvent e) {
		player.registerExclusiveModeListener(null);
		// process may return null, and then no browser intent is started.
		String clickUrl = mUrlProcessor.process(mClickTag, mBreakNumber, mUmaid);
		if (clickUrl != null) {			
	        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
	        player.getActivity().startActivity(intent);
		}
	}

	@Override
	public void onEvent(final SimplePlayer player) {
		
		synchronized (this) {
			// Skips the break while another one plays or any exclusive-mode listener, including
			// this one, is registered.
			if (player.isExclusiveMode() || player.getExclusiveModeListener() != null) {
				return;
			}

			// wait(100) releases this monitor while it polls, so a fetch running on another thread
			// can finish and clear the flag.
			while (mRequestPending) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Fetches synchronously if warm-up has not succeeded; if that fails, the break is
			// dropped.
			if (!mRequestDone) {
				if (! requestAdv()) {
					return;
				}
			}
						
			// Saved before exclusive mode replaces the URL, so that onEndExclusiveMode can restore
			// it.
			mSecondsToResume = player.getCurrentPosition();
			mOriginalVideoUrl = player.getVideoUrl();
			player.registerExclusiveModeListener(this);
			player.registerClickListener(this);
			
			BaseActivity activity = player.getActivity();
			// Player and view calls are posted to the UI thread; the runnable runs after this lock
			// has been released.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					player.playExclusiveMode(mUrlProcessor.process(mAdvUrl, mBreakNumber, mUmaid));
					// Incremented after the ad URL is built, so the next break uses the next
					// counter: a break processed with 2 leaves 3.
					++mBreakNumber;
					player.setFinishOnComplete(false);
			        View view = player.findViewById(R.id.videoBanner);
			        if (view != null) {
			        	ImageView image = (ImageView) view.findViewById(R.id.bannerImage);
			        	TextView countDown = (TextView) view.findViewById(R.id.countDown);
			        	// A banner URL comes either from setBannerUrl or from the descriptor's
			        	// image element.
			        	if (mBannerUrl != null && image != null)
				        	mLoader.loadImage(image, mBannerUrl);
			        	player.registerCountDown(countDown);
			        }
				}
			});		
		}
	}
	
	/**
	 * getInputStream sends the GET request and waits for the response; the body is ignored.
	 */
	private void makeStartTagCall() throws MalformedURLException, IOException {
		if (mStartTag != null) {
	        final URL url = new URL(mUrlProcessor.process(mStartTag, mBreakNumber, mUmaid));
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.getInputStream();
		}
	}
	
	private void makeEndTagCall() throws MalformedURLException, IOException {
		if (mEndTag != null) {
	        final URL url = new URL(mUrlProcessor.process(mEndTag, mBreakNumber, mUmaid));
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.getInputStream();
		}		
	}
	
	// Reads the ad settings from the first <item> of the descriptor feed
	public boolean requestAdv() {
		// Once a fetch has succeeded, later calls reuse the stored fields, even for every later
		// periodic break.
		if (mRequestDone)
			return true;
		
        // onEvent's wait loop reads this flag; the finally block clears it on every exit.
        mRequestPending = true;

        try {
            // The descriptor URL is processed with the current break number and umaid.
            final URL url = new URL(mUrlProcessor.process(mDescriptorUrl, mBreakNumber, mUmaid));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream responseStream = connection.getInputStream();
            
            if (responseStream == null)
            	return false;

            Document doc = null;
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// Keep the remote descriptor from pulling in external entities
        	try {
        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (ParserConfigurationException e) {
        		// the parser does not support these features
        	}
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			doc = db.parse(responseStream);
				
			// Matches item elements at any depth, in document order.
			NodeList item = doc.getDocumentElement().getElementsByTagName("item");
			if (item == null)
				return false;
			
			// An empty feed still counts as done and keeps the values from the setters. Elements
			// with a value in the first item overwrite those values; empty ones are skipped.
			if (item.item(0) != null) {
				NodeList children = item.item(0).getChildNodes();
				
				for (int i = 0; i < children.getLength(); ++i) {
					Node n = children.item(i);
					// Only the first child node's value is used, e.g. the text inside a src
					// element becomes mAdvUrl.
					if (n.getNodeType() == Node.ELEMENT_NODE && n.getFirstChild() != null) {
						String nodeName = n.getNodeName();
						String value = n.getFirstChild().getNodeValue();
						if (nodeName.equals("src"))
							mAdvUrl = value;
						else if (nodeName.equals("image"))
							mBannerUrl = value;
						else if (nodeName.equals("clickTag"))
							mClickTag = value;
						else if (nodeName.equals("startTag"))
							mStartTag = value;
						else if (nodeName.equals("endTag"))
							mEndTag = value;
					}
				}
			}
			
		} catch (SAXException e) {
			e.printStackTrace();
			// After any failure isPreroll reports false, and mRequestDone stays false so later
			// calls retry.
			mIsPreroll = false;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			mIsPreroll = false;
			return false;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			mIsPreroll = false;
			return false;
		} finally {
			// Also runs on the early false returns, so onEvent never waits forever on a failed
			// fetch.
			mRequestPending = false;
		}
		
		mRequestPending = false;
		// Set only after a successful parse.
		mRequestDone = true;
		
		return true;
	}
}
