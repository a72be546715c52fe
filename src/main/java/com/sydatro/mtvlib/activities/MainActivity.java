/*
 * Shows the home page after preroll video ads requested through the FreeWheel ad SDK. onCreate
 * fixes the orientation, sets up the banner and calls loadInterstitial, which starts the ad
 * request and returns false, so the action bar is hidden and the home page waits. A successful
 * request plays preroll slots one after another through playNextPreroll, and a countdown thread
 * updates a label once a second. A failed request, or the end of the prerolls, hides the video
 * views, shows the action bar again and populates the home page. The listeners share fwContext,
 * fwConstants and fwPrerollSlots, which must be set before the listeners fire.
 */
package com.sydatro.mtvlib.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.sydatro.mtvlib.Functions;
import com.sydatro.mtvlib.HomePage;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.simpleplayer.FWVideoView;

import java.util.List;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public class MainActivity extends BaseActivity {

    private static String LOG_TAG = "MainActivity";

    // FreeWheel network id
    private static final int FW_NETWORK_ID = 0;

    /**
     * Populated once the ads finish or the request fails, and told to cancel loading in onDestroy.
     */
    private HomePage mHome = null;
    private InterstitialAd interstitial;
    private View container;

    private FWVideoView player;
    private FrameLayout videoFrameLayout;
    private View countdownContainer;
    /**
     * At most one countdown runs; the previous one is interrupted before a new slot starts.
     */
    private Thread countdownThread;

    private IAdManager fwAdManager = null;
    private IAdContext fwContext = null;
    private IConstants fwConstants = null;
    /**
     * Queue of preroll slots consumed from the front by playNextPreroll; it stays null until a
     * request succeeds.
     */
    private List<ISlot> fwPrerollSlots;
    /**
     * Positions of extra midroll slots; when null, no midroll slots are added.
     */
    long[] cuePoints = null;

    @Override
    protected void setupUrlProcessor() {
        mProcessor = new UrlProcessor(this, "", "homepage");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( Functions.isTablet(this) ) {
            // Tablet    - landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Smartphone - portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.homepage);
        container = findViewById(R.id.container);

        mHome = new HomePage();

        setupBanner();

        // When this returns true the home page is filled at once; otherwise the ad callbacks fill
        // it later.
        if (loadInterstitial()) {
            mHome.populateView(container, this, mImageLoader);
        } else {
            // The action bar is shown again once the interstitial is done
            getActionBar().hide();
        }

        // A toast naming the server appears only when the address contains ".dev.".
        if ("http://ondemand.streamapp.example".contains(".dev.")) {
            Toast.makeText(this, "Server is http://ondemand.streamapp.example", Toast.LENGTH_SHORT).show();
        }
    }
    // False if no interstitial
    private boolean loadInterstitial() {
        // The views are looked up before the request so the ad callbacks can show and hide them.
        player = (FWVideoView) findViewById(R.id.interstitialVideoView);
        videoFrameLayout = (FrameLayout) findViewById(R.id.interstitial_video_frame_layout);

        initAdManager();

        return false;
    }

    private void initAdManager() {
        Log.d(LOG_TAG, "FreeWheel:  Loading AdManager");

        // Obtain AdManager
        fwAdManager = AdManager.getInstance(this);

        // set server world / server url
        fwAdManager.setServer("http://YOUR_NETWORK_ID.v.fwmrm.net/ad/p/1");

        // Set network
        fwAdManager.setNetwork(FW_NETWORK_ID);

        submitAdRequest();
    }

    /**
     * Builds a new ad context with profile, site section and video asset, adds midroll slots,
     * registers the request listener and submits the request.
     */
    private void submitAdRequest() {
        try {
            //The Handler allows this thread to modify the UI on the main thread.
            final Handler mainHandler = new Handler(getMainLooper());
            Runnable showAdView = new Runnable() {
                @Override
                public void run() {
                    player.setVisibility(View.VISIBLE);
                    videoFrameLayout.setVisibility(View.VISIBLE);
                }
            };
            // The video views are made visible on the main thread before the request, so the ads
            // have a visible surface.
            mainHandler.post(showAdView);


            //Create a new ad context
            fwContext = fwAdManager.newContext();

            fwConstants = fwContext.getConstants();

            //Set Global Parameters
            fwContext.setProfile("YOUR_NETWORK_ID:mtvn_intl_mtvit_android_live", null, null, null);

            fwContext.setSiteSection("appmtvit/interstitial", 0, 0, fwConstants.ID_TYPE_CUSTOM(), 0);

            // The asset id ends with the "umaId" extra; if that extra is missing, string
            // concatenation appends "null".
            fwContext.setVideoAsset("mgid:uma:videolist:mtv.it:" + getIntent().getStringExtra("umaId"), 1200, null, fwConstants.VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED(), 0, FW_NETWORK_ID, fwConstants.ID_TYPE_FW(), 0, fwConstants.VIDEO_ASSET_DURATION_TYPE_EXACT());

            //Add Additional MidRolls During Player Ad Submits Request
            if (cuePoints != null) {
                // For example, cue points {300, 600} add slots "midroll1" and "midroll2" at those
                // positions.
                int midRollCounter = 0;
                for (Long cuePoint : cuePoints) {
                    midRollCounter++;
                    fwContext.addTemporalSlot("midroll" + midRollCounter,
                            fwConstants.ADUNIT_MIDROLL(),
                            cuePoint, null, 0, 0,
                            null, null, 0);

                }
            }

            // Set activity to your current activity
            fwContext.setActivity(this);

            // Register the video display
            // In this use case, videoFrameLayout is an Android FrameLayout view.
            fwContext.registerVideoDisplayBase(videoFrameLayout);

            // add event listener
            fwContext.addEventListener( fwConstants.EVENT_REQUEST_COMPLETE(), new IEventListener() {
                @Override
                public void run(final IEvent e) {
                    try {
                        String eType = e.getType();
                        // The success flag is read as text; Boolean.valueOf gives true only for
                        // "true" in any case, so a missing value reads as "null" and counts as
                        // failure.
                        String eSuccess = String.valueOf(e.getData().get(fwConstants.INFO_KEY_SUCCESS()));

                        //Only process if the constants are available
                        if (fwConstants != null) {
                            if ( fwConstants.EVENT_REQUEST_COMPLETE().equals(eType) && Boolean.valueOf(eSuccess) ) {
                                Log.d(LOG_TAG, "FreeWheel:  Request completed successfully");
                                Log.d(LOG_TAG, "FreeWheel:  Ads booked in placement 307877 are expected to return.");
                                handleAdManagerRequestComplete();
                            } else {
                                Log.d(LOG_TAG, "FreeWheel:  Request failed. Playing main content.");
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.setVisibility(View.GONE);
                                        videoFrameLayout.setVisibility(View.GONE);
                                        if (countdownContainer != null)
                                            countdownContainer.setVisibility(View.GONE);
                                        getActionBar().show();
                                    }
                                });
                                // On failure the home page content loads in place of the ads.
                                mHome.populateView(container, MainActivity.this, mImageLoader);
                            }
                        }
                    }
                    catch (Exception exception) {
                        Log.w("Unexpected FreeWheel exception #2: ", exception);
                    }
                }
            });

            fwContext.submitRequest(3);

        }
        catch (Exception e) {
            // Setup exceptions are only logged.
            Log.w( "Unexpected FreeWheel exception #1: ", e);
        }

    }

    /**
     * Hands the context to the player, collects the preroll slots, chains each ended preroll to
     * the next one and starts the first one on the main thread.
     */
    private void handleAdManagerRequestComplete() {
        Log.d(LOG_TAG,"FreeWheel:  Playing preroll slots");
        try {
            player.setFWContext(fwContext);
            fwPrerollSlots = fwContext.getSlotsByTimePositionClass(fwConstants.TIME_POSITION_CLASS_PREROLL());

            // add event listener - As FreeWheel slots will be played, we handle calls to the next slot
            fwContext.addEventListener( fwConstants.EVENT_SLOT_ENDED(), new IEventListener() {
                @Override
                public void run(final IEvent e) {
                    String completedSlotID = (String) e.getData().get(fwConstants.INFO_KEY_CUSTOM_ID());
                    ISlot completedSlot = fwContext.getSlotByCustomId(completedSlotID);
                    Log.d(LOG_TAG, "FreeWheel:  Completed playing slot: " + completedSlotID);
                    // Only preroll endings advance the queue; other slot endings are ignored here.
                    if ( completedSlot.getTimePositionClass() == fwConstants.TIME_POSITION_CLASS_PREROLL() ) {
                        playNextPreroll();
                    }
                }
            });

            //The Handler allows this thread to modify the UI on the main thread.
            Handler mainHandler = new Handler(getMainLooper());
            Runnable doJobWithMainThread = new Runnable() {
                @Override
                public void run() {
                    player.setVisibility(View.GONE);
                    playNextPreroll();
                }
            };
            mainHandler.post(doJobWithMainThread);

        }
        catch (Exception e) {
            Log.w( "Unexpected FreeWheel exception #3: ", e);
        }

    }

    /**
     * Plays the next queued preroll with a countdown, or, once the queue is empty or absent, hides
     * the ad views and shows the home page.
     */
    private void   playNextPreroll() {
        if ( fwPrerollSlots != null) {
            if (fwPrerollSlots.size() > 0) {
                // Removing the slot from the front plays each one once and shrinks the queue until
                // the finished branch runs.
                final ISlot nextSlot = fwPrerollSlots.remove(0);
                Log.d(LOG_TAG, "FreeWheel:  Playing preroll slot: " + nextSlot.getCustomId());
                nextSlot.play();
                // Kept in a field so the finishing paths can hide the countdown.
                countdownContainer = findViewById(R.id.countdownContainer);
                if( countdownContainer != null ) {
                    final TextView label = (TextView)countdownContainer.findViewById(R.id.countdownTimer);
                    countdownContainer.setVisibility(View.VISIBLE);
                    if( countdownThread != null )
                        countdownThread.interrupt();
                    // Updates the remaining time label once a second until interrupted
                    countdownThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String placeholder = getResources().getString(R.string.interstitialCountdownText);
                                String fewPlaceholder = getResources().getString(R.string.few_placeholder);
                                // Thread.interrupted clears the flag; an interrupt during sleep is
                                // caught and breaks the loop instead.
                                while(!Thread.interrupted()) {
                                    runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String count;
                                                // For a total of 30 seconds and a playhead of 12.6,
                                                // 17.4 remains and is cut to 17, so "%1" becomes
                                                // "17"; until the playhead moves, the "few" text is
                                                // used.
                                                if( nextSlot.getPlayheadTime() > 0 ) {
                                                    double secondsToFinish = nextSlot.getTotalDuration() - nextSlot.getPlayheadTime();
                                                    count = placeholder.replace("%1", Integer.toString((int)secondsToFinish));
                                                } else {
                                                    count = placeholder.replace("%1", fewPlaceholder);
                                                }
                                                label.setText(count);
                                            }
                                    });
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }
                    });
                    countdownThread.start();
                }
            } else {
                Log.d(LOG_TAG, "FreeWheel:  Finished all prerolls. Starting main content.");
                // The last slot's countdown is stopped before the home page is shown.
                if( countdownThread != null )
                    countdownThread.interrupt();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        player.setVisibility(View.GONE);
                        videoFrameLayout.setVisibility(View.GONE);
                        if (countdownContainer != null)
                            countdownContainer.setVisibility(View.GONE);
                        getActionBar().show();
                    }
                });
                mHome.populateView(container, this, mImageLoader);
            }
        }
        else {
            // Without a slot list, the home page is shown the same way as when all prerolls have
            // finished.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    player.setVisibility(View.GONE);
                    videoFrameLayout.setVisibility(View.GONE);
                    if (countdownContainer != null)
                        countdownContainer.setVisibility(View.GONE);
                    getActionBar().show();
                }
            });
            mHome.populateView(container, this, mImageLoader);
        }
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the home page loading and the preroll countdown so they do not continue after the
        // activity is destroyed.
        if(mHome != null)
            mHome.cancelLoading();
        if( countdownThread != null )
            countdownThread.interrupt();

        super.onDestroy();
    }

}
