/*
 * A RelativeLayout that plays a video URL with a MediaPlayer drawn onto a child SurfaceView, using
 * a toolbar, loader and event publisher found in its own layout. setVideoUrl resets the player and
 * starts an AsyncRedirector task, whose onPostExecute sets the data source and calls prepareAsync.
 * The player's callbacks reach AsyncPlayerManager, whose onPrepared calls prepared() to size the
 * surface, apply a pending seek and start playback when autoplay is set. mValid, mAutoPlay,
 * mWantToSeek, mSeekPosition and mSilent are shared between the public calls and these callbacks.
 * init() must run after inflation and before anything that touches the toolbar.
 */
package com.sydatro.simpleplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.BaseActivity;

import java.io.IOException;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

/**
 * Implements the events listener so setUmaID can get back a playable link through ready() or a
 * failure through failed().
 */
public class SimplePlayer extends RelativeLayout implements AkamaiEventsListener {
	
	/**
	 * Assigned in init(), so it refers to whichever player last called init() or initFullscreen().
	 */
	public static SimplePlayer mCurrentPlayer = null;
    private BaseActivity mActivity;

    private int mDuration;
    private WebView mYoutubeWrapper;
    private TextView mCountDown;
    private Context mContext;
    /**
     * Decides three things: whether onError lets playback complete, whether prepared() shows the
     * banner, and whether onCompletion notifies the exclusive-end listener or shows the toolbar.
     */
    private boolean mExclusiveMode = false;
    private String mVideoUrl;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mVideoSurface;
    private SimplePlayerToolbar mToolbar;
    private MediaPlayer mBackEnd;
    /**
     * False from each setVideoUrl until prepared() has attached the display, and it gates
     * isPlaying, getCurrentPosition and getDuration.
     */
    private boolean mValid;
    private boolean mFinishOnComplete;
    private boolean mHasPreroll;
    private IAdContext mFwContext = null;
    private IConstants mFwConstants = null;
    private VideoEventsPublisher mPublisher;
    /**
     * Single slot, called from onCompletion before the ad context is told the video completed.
     */
    private MediaPlayer.OnCompletionListener mExternalOnCompletionListener = null;
    /**
     * Read by prepared() to decide whether to start; pause() and stop() clear it so that a prepare
     * still in flight does not start playback.
     */
    private boolean mAutoPlay;
    private OnVideoClickListener mOnVideoClickListener;
    /**
     * When true, setVideoUrl only records the URL and flags and loads nothing.
     */
    private boolean mSilent;
    private int mSeekPosition;
    /**
     * Pending seek flag with mSeekPosition, consumed once by prepared() on the next successful
     * prepare.
     */
    private boolean mWantToSeek;
    /**
     * Outer reference handed to the exclusive-end listener from inside the inner callback class.
     */
    private SimplePlayer mThis;
    private ProgressBar mLoader;
    private MediaPlayer.OnErrorListener mExternalOnErrorListener;
    private OnEndExclusiveModeListener mOnEndExclusiveModeListener;
    private SurfaceManager mSurfaceManager;
    private AsyncPlayerManager mPlayerManager;
    private AsyncRedirector mRedirector;
    private boolean mFullscreen;

    public SimplePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the constructor stops here, so no MediaPlayer or surface is
        // created and every field stays null.
        if (isInEditMode()) {
            return;
        }
        mThis = this;
        mContext = context;
        
		mVideoSurface = new SurfaceView(mContext);
        mSurfaceManager = new SurfaceManager();
		mSurfaceHolder = mVideoSurface.getHolder();
		// SurfaceManager re-attaches the display each time the surface is created.
		mSurfaceHolder.addCallback(mSurfaceManager);
		mVideoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mPlayerManager = new AsyncPlayerManager(mContext);
        mBackEnd = new MediaPlayer();
        // One AsyncPlayerManager receives all six MediaPlayer callbacks, so its shallRetry flag
        // links onError to onCompletion.
        mBackEnd.setOnCompletionListener(mPlayerManager);
		mBackEnd.setOnPreparedListener(mPlayerManager);
		mBackEnd.setOnErrorListener(mPlayerManager);
        mBackEnd.setOnInfoListener(mPlayerManager);
        mBackEnd.setOnVideoSizeChangedListener(mPlayerManager);
        mBackEnd.setOnSeekCompleteListener(mPlayerManager);
        mBackEnd.setScreenOnWhilePlaying(true);
        addView(mVideoSurface);
        mValid = false;
        // This first task is never executed; setVideoUrl cancels it and builds a fresh one for
        // each load.
        mRedirector = new AsyncRedirector();
        mPublisher = new VideoEventsPublisher(this);

    }
    
    
    //TODO broken method, do not use
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    	mExternalOnErrorListener = listener;
    }
    
    //TODO broken method, do not use
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    	mBackEnd.setOnPreparedListener(listener);
    }
    
	public AsyncPlayerManager getPlayerManager() {
		return mPlayerManager;
	}
	
	/**
	 * The MediaPlayer is released here and only the constructor creates one, so the view cannot
	 * play again after leaving its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (mToolbar != null) {
			mToolbar.shutdown();
		}
		if (mPublisher != null) {
			mPublisher.shutdown();
		}
		if (mBackEnd != null) {
			mBackEnd.release();
		}
		super.onDetachedFromWindow();
	}

    /**
     * Must run once the children with these ids exist; a missing toolbar makes mToolbar.init()
     * throw a NullPointerException.
     */
    public void init() {
        mToolbar = (SimplePlayerToolbar) findViewById(R.id.simplePlayerToolbar);
        mLoader = (ProgressBar) findViewById(R.id.simplePlayerLoader);
        mPublisher.init();
        mToolbar.init();
        mSilent = false;

		mCurrentPlayer = this;
    }

    public boolean hasPreroll() {
    	return mHasPreroll;
    }

    /**
     * Depends on init() having found the toolbar.
     */
    public void registerCountDown(TextView cd) {
        mCountDown = cd;
        mToolbar.registerCountDown(mCountDown);
    }
    
    /*
     * finish activity automatically after video completion
     */
    public void setFinishOnComplete(boolean finish) {
    	mFinishOnComplete = finish;
    }
    
    /**
     * Special treatment in order to hide fullscreen button as we're already in fullscreen mode
     */
    public void initFullscreen() {

    	this.init();
    	mFullscreen = true;
    	// A null listener is passed on to the toolbar in place of a fullscreen handler.
    	mToolbar.setFullscreenListener(null);
    	
    }

    /**
     * BaseActivity is typically used to close the activity once the video ends or an error occurs
     *
     * @param a
     */
    public void setActivity(BaseActivity a) {
        mActivity = a;
    }

    public BaseActivity getActivity() {
        return mActivity;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    /**
     * A plain substring test, so any URL containing "youtube" anywhere counts; null returns false.
     */
    public boolean isYoutubeLink(String link) {

        return link != null && (link.contains("youtube") || link.contains("youtu.be"));

    }

    public String buildYoutubeEmbedUrl(String link) {

        String result = link;

        if (!link.contains("www.youtube.com/embed")) {

            if (link.contains("youtu.be/")) {
                result = result.replace("youtu.be/", "www.youtube.com/embed/");
            } else {

                Uri uri = Uri.parse(link);
                String videoId = uri.getQueryParameter("v");
                String embedLink = "http://www.youtube.com/embed/";
                result = embedLink + videoId;

            }

        }

        return result;
    }

    public void startYoutube(String youtubeLink) {
    }

    /**
     * Main load path that every other URL setter and the retry paths in play() and seek() go
     * through.
     */
    public void setVideoUrl(String videoUrl, boolean exclusive, boolean autoStart, boolean silent) {
        mVideoUrl = videoUrl;
        mExclusiveMode = exclusive;
        mAutoPlay = autoStart;
        mSilent = silent;
        // Cleared before anything else so position and duration read zero while the new source
        // loads.
        mValid = false;

        if (mSilent) {
            return;
        }

        // YouTube links skip the MediaPlayer entirely; when the web view wrapper exists, exclusive
        // mode is forced on.
        if (isYoutubeLink(videoUrl)) {

            if (mYoutubeWrapper != null) {
                mExclusiveMode = true;
                startYoutube(videoUrl);
            }

        } else {

            // The web view is emptied and hidden so a previous page does not stay in front of the
            // native video.
            if (mYoutubeWrapper != null) {
                mYoutubeWrapper.clearHistory();
                mYoutubeWrapper.loadData("", "text/html", "UTF-8");
                mYoutubeWrapper.setVisibility(INVISIBLE);
            }

            showLoader(true);

            // Cancelling the old task stops its onPostExecute from setting an older URL as the
            // data source after this one.
            if (mRedirector != null) {
                mRedirector.cancel(true);
            }

            // An AsyncTask instance can run only once, so each load needs a new one.
            mRedirector = new AsyncRedirector();

            try {
                // reset returns the player to the Idle state that setDataSource requires; if it
                // throws, the loader is hidden and the load is dropped.
                mBackEnd.reset();
            } catch (IllegalStateException e) {
                showLoader(false);
                return;
            }

            // The thread pool executor keeps this task from queueing behind other tasks on the
            // default serial executor.
            mRedirector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mVideoUrl);
        }
    }

    /**
     * Plain load: not exclusive, autoplay on, not silent.
     */
    public void setVideoUrl(String videoUrl) {
        setVideoUrl(videoUrl, false, true, false);
    }

    public void setVideoUrlSilent(String videoUrl) {
        setVideoUrl(videoUrl, false, true, true);
    }

    /**
     * Loads and prepares without starting; play() starts it later.
     */
    public void setVideoUrlNoAutoplay(String videoUrl) {
        setVideoUrl(videoUrl, false, false, false);
    }

    public void setVideoUrlNoAutoplaySilent(String videoUrl) {
        setVideoUrl(videoUrl, false, false, true);
    }

    /**
     * The seek is recorded before loading so prepared() applies it; in silent mode nothing loads,
     * so it waits for a later prepare.
     */
    public void setVideoUrlAndSeekSilent(String videoUrl, int ms) {
        mWantToSeek = true;
        mSeekPosition = ms;
        setVideoUrlSilent(videoUrl);
    }

    public void setVideoUrlAndSeek(String videoUrl, int ms) {
        mWantToSeek = true;
        mSeekPosition = ms;
        setVideoUrl(videoUrl);
    }

	/**
	 * Does nothing in exclusive mode; otherwise it picks the dialog text from connectivity, the
	 * generic error when a network is connected or connecting, else the network error, and its OK
	 * button finishes the activity.
	 */
	public void retry() {

		if (!isExclusiveMode()) {

			if (mActivity != null) {
				mActivity.finish();
			}
			ConnectivityManager manager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null result means no default network, which selects the network error message.
			NetworkInfo info = manager.getActiveNetworkInfo();

			if ((info != null) && (info.isConnectedOrConnecting() == true)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).
                        setMessage(getResources().getString(R.string.generic_error)).
                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
									if (mActivity != null) {
										mActivity.finish();
									}
								}
                        }
                        );
				builder.show();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).
                        setMessage(getResources().getString(R.string.network_error)).
                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        	@Override
                        	public void onClick(DialogInterface dialog,int which) {
								if (mActivity != null) {
									mActivity.finish();
								}
							}
                        });
				builder.show();

			}
		}
	}
	
    /**
     * The click listener receives every touch event, not just taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean handled = false;

        if (mOnVideoClickListener != null) {
            mOnVideoClickListener.onClick(this, ev);
        }

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mToolbar.show();
                // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
                // view.
                handled = true;
                break;

            default:
                handled = super.onTouchEvent(ev);
                break;
        }

        return handled;
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        mToolbar.setFullscreenListener(listener);
    }

    /**
     * Releases only the player, unlike release(), which also shuts down the toolbar and publisher.
     */
    public void dispose() {
        mBackEnd.release();
    }

    /**
     * Example: after stop() the player is in the Stopped state, start() throws
     * IllegalStateException, and the URL is reloaded with autoplay on, so playback starts once
     * prepared. The ad context is told it is playing only when start() succeeds.
     */
    public void play() {
        try {
        	mAutoPlay = true;
            mBackEnd.start();
            if (mFwContext != null) {
                mFwContext.setVideoState(mFwConstants.VIDEO_STATE_PLAYING());
            }
        } catch (IllegalStateException e) {
            setVideoUrl(mVideoUrl, false, mAutoPlay, mSilent);
        }
    }

    /**
     * Autoplay is cleared first so a pending prepare won't start; a state error from stop() is
     * ignored.
     */
    public void stop() {
    	mAutoPlay = false;
        if (mFwContext != null) {
            mFwContext.setVideoState(mFwConstants.VIDEO_STATE_STOPPED());
        }
        try {
            mBackEnd.stop();
        }
        catch (IllegalStateException e) {}
    }

	/**
	 * Steps run in order in one try block, so an exception in one skips the rest and is only
	 * printed.
	 */
	public void release() {
		try {
            mBackEnd.release();
			mToolbar.shutdown();
			mPublisher.shutdown();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reports false while a source is loading even if the player itself says playing.
     */
    public boolean isPlaying() {
    	try {
        	return mBackEnd.isPlaying() && mValid;
    	} catch (IllegalStateException e) {
    		return false;
    	}
    }

    public void pause() {
    	mAutoPlay = false;
        if (mFwContext != null) {
            mFwContext.setVideoState(mFwConstants.VIDEO_STATE_PAUSED());
        }
        try {
            mBackEnd.pause();
        }
        catch (IllegalStateException e) {}
    }

    /**
     * The loader stays visible until onSeekComplete hides it; if seekTo throws, the URL is
     * reloaded with the seek pending so prepared() applies it.
     */
    public void seek(int ms) {
        try {
            mBackEnd.seekTo(ms);
            showLoader(true);
        } catch (IllegalStateException e) {
            Log.w("CustomPlayer", e.toString());
            setVideoUrlAndSeek(mVideoUrl, ms);
        }
    }

    /**
     * Fits the video into the surface, treating a zero size as 16:9 and any ratio narrower than
     * 4:3 as 4:3. Example: 1280x720 (1.78) on a 1080x1920 surface (0.56) is wider, so 1080 wide by
     * 1080/1.78, giving 607 high; a 720x1280 video is clamped to 1.33 and on a 1920x1080 surface
     * gets 1080 high by 1440 wide.
     */
    public void prepared(MediaPlayer mp) {

    	//determine view size
        double w = mp.getVideoWidth();
        double h = mp.getVideoHeight();
        double sw = mVideoSurface.getWidth();
        double sh = mVideoSurface.getHeight();
        if (w == 0 || h == 0) {
        	w = 16;
        	h = 9;
        }
        double ssr = 1.0d * sw / sh;
        double vsr = 1.0d * w / h;

        double mw = 4;
        double mh = 3;
        double msr = 1.0d * mw / mh;

        if (vsr < msr) {
        	vsr = msr;
        }
        if (vsr > ssr) {
        	mw = sw;
        	mh = sw / vsr;
           
        } else {
        	mh = sh;
        	mw = sh * vsr;
        }
        mDuration = 0;
        // Current params are copied with a centre rule added so a letterboxed surface sits in the
        // middle.
        LayoutParams newParams = new LayoutParams(mVideoSurface.getLayoutParams());
        newParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mVideoSurface.setLayoutParams(newParams);
        mVideoSurface.getHolder().setFixedSize((int)mw, (int)mh);
        showLoader(false);
        forceLayout();

        if (mWantToSeek) {
            mWantToSeek = false;
            // The seek runs before start(), so playback begins from the stored position.
            mp.seekTo(mSeekPosition);
        }

        Thread.yield();
        // Validity is only logged; the setDisplay call below decides whether preparation goes on.
        boolean valid = mSurfaceHolder.getSurface().isValid();
        if (valid) {
            Log.d("SimplePlayer", "Surface is valid!");
        } else {
            Log.d("SimplePlayer", "Surface is NOT valid!");
        }
        //end determine size

        try {
            // If the holder's surface is unusable setDisplay throws; the method returns with
            // mValid still false and nothing started, and SurfaceManager attaches the display when
            // a surface is created.
            mBackEnd.setDisplay(mSurfaceHolder);
        } catch (IllegalArgumentException e) {
            Log.d("SimplePlayer", "SurfaceHolder not valid! " + e.getMessage());
            return;
        }
        mBackEnd.setScreenOnWhilePlaying(true);
        if (isExclusiveMode()) {
            // Exclusive mode requires a child with the videoBanner id in the layout.
            View v = findViewById(R.id.videoBanner);
            v.setVisibility(View.VISIBLE);
        }
        // Set only after the display is attached, so getters start returning real values from
        // here.
        mValid = true;

        if (mAutoPlay) {
        	mp.start();
        }
    }

    /**
     * Single slot; a later call replaces the previous listener.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.mExternalOnCompletionListener = listener;
    }

    /**
     * FW
     *
     * @param context
     */
    public void setFWContext(IAdContext context) {
        // A non-null context caches its constants for play, pause, stop and onCompletion and
        // clears the external completion listener; null leaves that listener in place.
        mFwContext = context;
        if (mFwContext != null) {
            mFwConstants = mFwContext.getConstants();
            setOnCompletionListener(null);
        }
    }

    /**
     * will return zero until the player has been prepared
     */
    public int getCurrentPosition() {
        // Zero is also returned when the player throws a state error.
        int result = 0;
        if (mValid) {
            try {
                result = mBackEnd.getCurrentPosition();
            } catch (IllegalStateException e) {}
        }
        return result;
    }

    public int getDuration() {
        int result = 0;
        if (mValid) {
            try {
                result = mBackEnd.getDuration();
            } catch (IllegalStateException e) {}
        }

        return result;
    }
    
    /**
     * Does nothing before init() finds the loader; INVISIBLE keeps its space in the layout.
     */
    public void showLoader(boolean yes) {
        if (mLoader != null) {
            if (yes) {
                mLoader.setVisibility(View.VISIBLE);
            } else {
                mLoader.setVisibility(View.INVISIBLE);
            }
            requestLayout();
        }
    }

    public void addVideoADV(VideoADV vadv) {
        vadv.attachTo(this);
        if (vadv.isPreroll()) {
            // Only ever set to true, so one preroll marks the player for the rest of its life.
            mHasPreroll = true;
        }
    }

    public void registerVideoEvent(VideoEvent event, VideoEventListener listener) {
        mPublisher.addListener(event, listener);
    }

    public void registerExclusiveModeListener(OnEndExclusiveModeListener listener) {
        // Single slot, called from onCompletion only in exclusive mode.
        mOnEndExclusiveModeListener = listener;
    }

    public OnEndExclusiveModeListener getExclusiveModeListener() {
        return mOnEndExclusiveModeListener;
    }

    public void registerClickListener(OnVideoClickListener listener) {
        mOnVideoClickListener = listener;
    }

    /**
     * In exclusive mode errors are not turned into the retry dialog, and completion goes to the
     * exclusive-end listener instead of showing the toolbar.
     */
    public void playExclusiveMode(String videoUrl) {
        setVideoUrl(videoUrl, true, true , false);
    }

    public boolean isExclusiveMode() {
        return mExclusiveMode;
    }
    
    
    /*
     * Akamai Content handling
     */
    public void setUmaID(long umaID) {
    	// A new lookup object is made per call and not kept; its result arrives through ready() or
    	// failed().
    	AkamaiVideo ak = new AkamaiVideo(umaID);
    	ak.setEventsListener(this);
    	ak.prepare();
    }
    
    public void setUmaIdAndSeek(long umaID, int ms) {
        mWantToSeek = true;
        mSeekPosition = ms;
        setUmaID(umaID);
	}
    
    public void setUmaIdAndSeekSilent(long umaID, int ms) {
        mWantToSeek = true;
        mSeekPosition = ms;
        // ready() forwards mSilent, so this variant only records the resolved URL and the pending
        // seek.
        mSilent = true;
        setUmaID(umaID);
	}

	@Override
	public void ready(String link) {
		
        // Always non-exclusive with autoplay, keeping whatever silent mode was set before the
        // lookup.
        setVideoUrl(link, false, true, mSilent);
	}

	@Override
	public void failed() {
		
		// Shows the generic error whatever the mode or connectivity, unlike retry().
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).
				setMessage(getResources().getString(R.string.generic_error)).
				setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
							if (mActivity != null) {
								mActivity.finish();
							}
						}
				});
		builder.show();
	}

    private class AsyncPlayerManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

		/**
		 * Set in onError and consumed in onCompletion, which shows the retry dialog and clears it.
		 */
		boolean shallRetry = false;
    	private Context mContext;

		public AsyncPlayerManager(Context ctx)
        {
            mContext = ctx;
        }

        /**
         * Repeats the sizing in prepared(), reading the size from mp rather than the parameters,
         * without touching the loader, seek or validity.
         */
        @Override
        public void onVideoSizeChanged (MediaPlayer mp, int width, int height){

        	double w = mp.getVideoWidth();
            double h = mp.getVideoHeight();
            if (w == 0 || h == 0) {
            	w = 16;
            	h = 9;
            }
            double sw = mVideoSurface.getWidth();
            double sh = mVideoSurface.getHeight();
            double ssr = 1.0d * sw / sh;
            double vsr = 1.0d * w / h;

            double mw = 4;
            double mh = 3;
            double msr = 1.0d * mw / mh;

            if (vsr < msr) {
            	vsr = msr;
            }
            
            if (vsr > ssr) {
            	mw = sw;
            	mh = sw / vsr;
               
            } else {
            	mh = sh;
            	mw = sh * vsr;
            }

			LayoutParams newParams = new LayoutParams(mVideoSurface.getLayoutParams());
            newParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mVideoSurface.setLayoutParams(newParams);
            mVideoSurface.getHolder().setFixedSize((int)mw, (int)mh);
            forceLayout();
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
        	// Hides the loader shown by seek().
        	showLoader(false);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
        	prepared(mp);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returns true only for buffering start and end, marking those as handled.
            boolean result = true;
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showLoader(true);
                if (mToolbar != null) {
                	mToolbar.show();
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showLoader(false);
                if (mToolbar != null) {
                	mToolbar.hide();
                }
            } else {
            	result = false;
            }

            return result;
        }

        /**
         * Returning false makes MediaPlayer call onCompletion next. Codes -38 and -19 return true
         * and do nothing. IO errors set shallRetry but return true, so the flag waits for a later
         * completion. Other errors show the toolbar and return false; outside exclusive mode they
         * also set shallRetry. Example: a non-exclusive MEDIA_ERROR_UNKNOWN with extra
         * MEDIA_ERROR_TIMED_OUT leads to onCompletion and the retry dialog.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            boolean result = true;
            if (what != -38 && what != -19) {
            	if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == -18) {
            		shallRetry = true;
            	} else {
            		if (mToolbar != null) {
            			mToolbar.show();
            		}
            		if (isExclusiveMode()) {
            			result = false;
            		} else {
            			shallRetry = true;
            			result = false;
            		}
            	}
            }

            return result;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        	// Order matters: external listener, then ad state, then retry or finish, then
        	// exclusive-end or toolbar.
        	showLoader(false);
            if (mExternalOnCompletionListener != null) {
                mExternalOnCompletionListener.onCompletion(mp);
            }
            if (mFwContext != null) {
                mFwContext.setVideoState(mFwConstants.VIDEO_STATE_COMPLETED());
            }

            if (shallRetry) {
            	// Both are cleared before retry() so a later completion does not repeat it and a
            	// reload does not autoplay.
            	mAutoPlay = false;
            	shallRetry = false;
            	retry();
            	
            } else if (mFinishOnComplete && mActivity != null) {
            	mActivity.finish();
            }
            if (mExclusiveMode) {
                if (mOnEndExclusiveModeListener != null) {
                    mOnEndExclusiveModeListener.onEndExclusiveMode(mThis);
                }
            } else {
            	if (mToolbar != null) {
            		mToolbar.show();
            	}
            }
        }
    }
    
    /**
     * The background step only passes the URL through, checking for cancellation; the player work
     * runs in onPostExecute on the main thread.
     */
    private class AsyncRedirector extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
        	
        }
        
    	@Override
        protected String doInBackground(String... params) {
        	String result = null;
    		if (isCancelled()) {
    			return result;
    		}
        	String rawPath = params[0];
      		if (isCancelled()) {
    			return result;
    		}
      		result = rawPath;
    		return result;
        }

        @Override
        protected void onPostExecute(String result) {
    		try {
      			if (isCancelled()) {
        			return;
        		}
				if (result == null) {
					return;
				}
      			// A second reset clears anything done to the player since setVideoUrl reset it.
      			mBackEnd.reset();
      			mBackEnd.setDataSource(mContext, Uri.parse(result));
				mBackEnd.setDisplay(mSurfaceHolder);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		try {
    			if (isCancelled()) {
    				return;
    			}
    			// Returns at once; the player later calls onPrepared, which runs prepared().
    			mBackEnd.prepareAsync();
    		} catch (IllegalStateException e) {
    		}
        }
	}
    
    /**
     * Re-attaches the display whenever the surface is created again, for example after the view
     * becomes visible, since prepared() may have run without a usable surface.
     */
    private class SurfaceManager implements SurfaceHolder.Callback {

    	@Override
    	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	}

    	@Override
    	public void surfaceCreated(SurfaceHolder holder) {
        	try {
				mBackEnd.setDisplay(holder);
			}
			catch (IllegalArgumentException e) {
				Log.d("SimplePlayer",e.toString());
			}
    	}

    	@Override
    	public void surfaceDestroyed(SurfaceHolder holder) {
    	}
    }

}
