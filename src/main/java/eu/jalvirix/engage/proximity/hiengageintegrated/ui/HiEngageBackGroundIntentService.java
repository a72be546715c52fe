/*
 * Runs beacon monitoring as a foreground IntentService that subclasses customize through abstract
 * hooks for notification setup and for region and signal callbacks. onStartCommand fills in the
 * context, the notification manager and the subclass-provided icon, activity and texts, then
 * starts the foreground notification. The queued intent then reaches onHandleIntent on the worker
 * thread, which starts tracking, binds the beacon manager when the license is valid and stays in
 * an hourly tracker-dispatch loop. After binding, onIBeaconServiceConnect starts monitoring each
 * listed region; the monitor notifier starts ranging on entry and stops it on exit, and ranging
 * results become codes passed to the subclass. onDestroy tears this down and ends the dispatch
 * loop through the shared started flag and the stored worker thread.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageBeacon;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageBeaconListManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageRegionListManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ProgressableTask;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageLocationManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

import java.util.Collection;
import java.util.Random;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public abstract class HiEngageBackGroundIntentService extends IntentService implements IBeaconConsumer, ProgressableTask<Integer> {
    /**
     * Default notification texts; the exit, entering and exiting defaults seed the matching fields
     * below, while runningMessage starts null and must be set by the subclass.
     */
    static final String DEFAULT_CONTEXT_MESSAGE = "";
    static final String DEFAULT_REMINDER_MESSAGE = "There are beacons here!";
    static final String DEFAULT_EXIT_MESSAGE = "No more in Engage beacon region";
    static final String DEFAULT_RUNNING_MESSAGE = "Engage Service Running";
    static final String DEFAULT_ENTERING_MESSAGE = "Entering Engage Beacon Region";
    static final String DEFAULT_EXITING_MESSAGE = "Exiting Engage Beacon Region";
    /**
     * Event codes handed to sendFoundCode(int, Region); they also appear in the tracked text, so
     * an exit is tracked as "BKMONITOR 1".
     */
    protected static final int ENTER_REGION = 0;
    protected static final int EXIT_REGION = 1;
    protected static final int CHANGING_STATE_REGION = 2;
    /**
     * Pauses between background scans: 5 * 60000 = 300000 ms after leaving a region, and 60000 ms
     * while inside one.
     */
    protected static final long BACK_GROUND_LONG = (1000 * 60) * 5; // 5 Minutes
    protected static final long BACK_GROUND_SHORT = (1000 * 60) * 1; // 1 Minute
    protected String reminderMessage;
    /**
     * onHandleIntent sets this to 1 and onDestroy sets it to ConstantsUI.STOPPED.
     */
    int progress = 0;
    /**
     * Volatile because onDestroy clears it on the main thread while the dispatch loop in
     * onHandleIntent reads it on the worker thread.
     */
    protected volatile boolean started = false;
    protected boolean completed = false;
    /**
     * Replaced on each range notifier hit with the latest code and proximity.
     */
    HiEngageEvent result = null;
    protected Context context;
    protected Class activityClass = null;
    protected int icon = -1;
    Intent intent;
    private NotificationManager notificationManager;
    protected String exitMessage = DEFAULT_EXIT_MESSAGE;
    protected IBeaconManager iBeaconManager;
    public HiEngageRegionListManager hiEngageRegionList;
    public boolean running = false;
    protected String runningMessage = null;
    protected String enteringMessage = DEFAULT_ENTERING_MESSAGE;
    protected String exitingMessage = DEFAULT_EXITING_MESSAGE;
    protected String contentText = null;
    /**
     * Set to this in onStartCommand so the inner range notifier can pass the service to
     * setBackgroundMode.
     */
    HiEngageBackGroundIntentService runningIntent;
    /**
     * The worker thread running the dispatch loop, interrupted by onDestroy.
     */
    private volatile Thread worker;


    /**
     * IntentService uses this name for its worker thread.
     */
    public HiEngageBackGroundIntentService() {
        super("HiEngageBackGroundIntentService");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before anything else so that later range callbacks have the service reference.
        runningIntent = this;

        // The superclass queues the intent for onHandleIntent on the worker thread; the fields set
        // after this call are read there and in the beacon callbacks.
        super.onStartCommand(intent, flags, startId);
        this.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Both hooks must fill activityClass, icon, runningMessage and contentText; otherwise the
        // check below throws and the service never reaches the foreground.
        setIconAndActivity();
        setBackGroundServiceNotificationMessages();

        if( (this.activityClass==null) || (this.runningMessage==null) ||(this.contentText==null)||(this.icon==-1)){
            throw new IllegalArgumentException("activityClass, runningMessage, contentText and icon must have a value");
        }

        Intent notificationIntent = new Intent(this.context, this.activityClass);
        // Tapping the notification brings back an existing instance of the activity instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CANCEL_CURRENT with ONE_SHOT makes each start build a fresh PendingIntent that can be
        // used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent,  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(this.context)
                .setContentTitle(runningMessage)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent).build();

        // NO_CLEAR keeps the running notification from being removed when the user clears all
        // notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // A random id is chosen on each start; stopForeground(true) in onDestroy and handleMessage
        // removes whichever notification is current.
        Random r = new Random();
        int id= r.nextInt();
        startForeground(id, notification);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }




    /**
     * With Bluetooth off this returns at once and nothing is tracked. Error 5 (no availability)
     * and error 6 (BleNotAvailableException) end the method after reporting through
     * onErrorOccurred. Every other path returns only once onDestroy has run, so later intents
     * wait behind this one.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(ConstantsDecoder.LOGTAG, "STARTED BG");
        progress = 1;
        if (ConstantsDecoder.isBT_ON()) {
            started = true;
            completed = false;
            this.result = new HiEngageEvent();
            this.intent = intent;
            progress = 1;
            // The -20 is not forwarded; startTracking(Context, int) hands the tracker 0 whatever
            // priority it gets.
            startTracking(this, -20);
            trackEvent("BKSTARTED", this);

            // The region list must exist before binding, since onIBeaconServiceConnect and
            // stopAllMonitoring iterate its hERLM entries.
            hiEngageRegionList = new HiEngageRegionListManager(this);
            if (hiEngageRegionList.isLicenseValid()) {
                iBeaconManager = IBeaconManager.getInstanceForApplication(this);
                try {
                    if (!iBeaconManager.checkAvailability()) {
                        HiEngageEvent result = new HiEngageEvent();
                        result.code = "";
                        result.error = 5;
                        sendFoundCode(result, intent);
                        return;
                    } else {
                        // An existing binding is dropped first so that bind triggers a fresh
                        // onIBeaconServiceConnect, which sets up monitoring again.
                        if (iBeaconManager.isBound(this))
                            iBeaconManager.unBind(this);
                        iBeaconManager.bind(this);
                    }
                } catch (BleNotAvailableException e) {
                    HiEngageEvent result = new HiEngageEvent();
                    result.code = "";
                    result.error = 6;
                    sendFoundCode(result, intent);
                    return;
                }
            }
            // Also reached with an invalid license; then only tracker dispatching runs, until
            // onDestroy clears started and interrupts this thread.
            worker = Thread.currentThread();
            // After an interrupt the outer loop re-enters the inner one; only started turning
            // false ends both loops.
            while (started) {
                try {
                    while (started) {
                        dispatchHits();
                        // 3600000 ms is one hour. An interrupt is logged, and the outer loop
                        // dispatches again at once while the service is started.
                        Thread.sleep(3600000l);//1 ora
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void dispatchHits(){
        // Sends queued tracker hits; called once on entering the loop and then once an hour.
        HiEngageTracker.dispatch(this);

    }

    @Override
    public void onIBeaconServiceConnect() {
        // Scanning runs in background mode from the start; the monitor notifier later tunes the
        // background pause between scans.
        iBeaconManager.setBackgroundMode(this, true);
        iBeaconManager.setMonitorNotifier(new HiEngageBackGroundMonitorNotifier());
        // A RemoteException for one region is swallowed and the loop continues with the next, so
        // that region is simply not monitored.
        for (HiEngageBeaconListManager heblm : hiEngageRegionList.hERLM) {
            Region currentRegion = heblm.getMonitoringRegion();
            Log.d(ConstantsDecoder.LOGTAG, "starting Monitoring " + currentRegion.getUniqueId());
            try {
                iBeaconManager.startMonitoringBeaconsInRegion(currentRegion);
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Turns monitor events into subclass calls carrying the region's major, e.g. major 12 on entry
     * gives onEnteringEngageRegion("m12"); CHANGING_STATE_REGION is only tracked.
     */
    protected void sendFoundCode(int event, Region r) {
        trackEvent("BKMONITOR " + event, this);
        		switch (event) {
				case ENTER_REGION:
					onEnteringEngageRegion("m"+r.getMajor());
					break;
				case EXIT_REGION:
					onExitingEngageRegion("m"+r.getMajor());

				    break;
                default:break;


            }         		
    }
	
	
	/**
	 * Called from the range notifiers; tracks "BKDECODED " plus the code, then hands code and
	 * proximity on to the subclass path.
	 */
	public void sendFoundCode(String code, int proximity){
		trackEvent("BKDECODED "+code, this);
		onEngageSignalFoundWithProximity(code, proximity);



	}

    /**
     * By default the proximity is dropped and only the code reaches onEngageSignalFound;
     * subclasses can override this to use it.
     */
    protected void onEngageSignalFoundWithProximity(String code, int proximity) {
        onEngageSignalFound(code);
    }




    /**
     * Implemented by subclasses; the region hooks get "m" plus the major, and the signal hook gets
     * a ranged beacon code.
     */
    protected abstract void onEngageSignalFound(String code);

    protected abstract void onExitingEngageRegion(String code);


    protected abstract void onEnteringEngageRegion(String code);

    /**
     * Receives the error byte of a failed event, e.g. 5 when the beacon manager reports no
     * availability.
     */
    protected abstract void onErrorOccurred(byte error);


    /**
     * Both run from onStartCommand before the foreground notification is built.
     */
    protected abstract void setIconAndActivity();
    protected abstract void setBackGroundServiceNotificationMessages();

    /**
     * Needs context and notificationManager, which onStartCommand sets. The notification id is the
     * request code, so each notification keeps its own CODE_TAG extra; FLAG_UPDATE_CURRENT lets a
     * notification that replaces one with the same id carry the new code.
     */
    public void showNotification(int notificationId, int icon,
                                 String messageContent, String messageTitle, String code) {
        // activityClass must already be set, which onStartCommand enforces.
        Intent notificationIntent = new Intent(this.context, this.activityClass);
        notificationIntent.putExtra(ConstantsUI.CODE_TAG, code);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context,
                notificationId, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(
                this.context).setContentTitle(messageTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent))
                .setContentText(messageContent)
                .setSmallIcon(icon).setContentIntent(pendingIntent).build();

        // Auto-cancel removes the notification when tapped; sound and lights use the system
        // defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        this.notificationManager.notify(notificationId, notification);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(ConstantsDecoder.LOGTAG, "INTENT BG SERVICE ON DESTROY()");
        // stopAllMonitoring reads hiEngageRegionList, which is non-null whenever iBeaconManager
        // is, because onHandleIntent creates the list before the manager.
        if (ConstantsDecoder.isBT_ON() && iBeaconManager != null) {
            stopAllMonitoring();
            iBeaconManager.unBind(this);
        }
        stopForeground(true);
        this.running=false;
        // STOPPED marks the stopped state; onHandleIntent sets SEARCHING.
        progress=ConstantsUI.STOPPED;
        trackEvent("BKSTOPPED", this);
        stopTracking(this);
        // started is cleared before the interrupt; in the other order the loop could catch the
        // interrupt, still see started as true and dispatch again.
        this.started = false;
        if (worker != null)
            worker.interrupt();
        HiEngageLocationManager.stopLocationUpdate();




    }

    private void stopAllMonitoring() {
        // Stops monitoring for every region, and stops ranging only where its flag says ranging
        // was started, clearing that flag so the list matches the manager's state.
        for (HiEngageBeaconListManager heblm : hiEngageRegionList.hERLM) {
            Region currentRegion = heblm.getMonitoringRegion();

            try {
                iBeaconManager.stopMonitoringBeaconsInRegion(currentRegion);
                if(heblm.isStartedRanging()){
                    iBeaconManager.stopRangingBeaconsInRegion(currentRegion);
                    hiEngageRegionList.setStartedRanging(currentRegion, false);
                }
            } catch (RemoteException e) {
            }
        }
    }


    /**
     * Only arg1 == STOP stops the service and removes the notification. Any other message is ignored,
     * and the result is always true.
     */
    public boolean handleMessage(Message message) {

        // stopSelf leads to onDestroy, which releases the beacon manager and ends the dispatch
        // loop.
        if (message.arg1 == ConstantsUI.STOP) {
            Log.d( ConstantsDecoder.LOGTAG, "stopped BGSERVICE");
            stopForeground(true);
            stopSelf();
        }


        return true;
    }


    @Override
    public void sendFoundCode(HiEngageEvent hiEngageEvent) {
        // Error 0 means a decoded code; any other value is tracked as "BKERROR " plus the number.
        if (hiEngageEvent.error == 0) {

            trackEvent("BKDECODED " + hiEngageEvent.code, this);
        } else {
            trackEvent("BKERROR " + hiEngageEvent.error, this);
        }
    }

    /**
     * Tracks like the overload above, but errors also reach onErrorOccurred; onHandleIntent uses
     * this form for errors 5 and 6.
     */
    public void sendFoundCode(HiEngageEvent hiEngageEvent, Intent intent) {
        if (hiEngageEvent.error == 0) {

            trackEvent("BKDECODED " + hiEngageEvent.code, this);
        } else {
            trackEvent("BKERROR " + hiEngageEvent.error, this);
            onErrorOccurred(hiEngageEvent.error);
        }

    }


    /**
     * Tries the default notification sound first, then the alarm, then the ringtone URI.
     */
    protected void playNotificationSound() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            // alert is null, using backup
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                // alert backup is null, using 2nd backup
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alert);

        if (r != null) {
            // Plays on the music stream rather than the notification stream.
            r.setStreamType(AudioManager.STREAM_MUSIC);
            r.play();
            // Polls every millisecond until playback ends, so the calling thread is blocked for
            // the whole sound.
            while (r != null && r.isPlaying()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (r != null) r.stop();
        }

    }


  /**
   * The priority argument is not passed on; the tracker receives 0.
   */
  public  void startTracking(Context appContext, int priority) {
	  HiEngageTracker.startTracking(appContext, 0);

	}

	/**
	 * Each tracker method forwards straight to the static HiEngageTracker method with the given
	 * context.
	 */
	@Override
	public  void startTracking(Context appContext) {
	  HiEngageTracker.startTracking(appContext);

	}

	@Override
	public void stopTracking( Context appContext) {
		 HiEngageTracker.stopTracking(appContext);

	}


	@Override
	 public  void trackEvent(String event, Context appContext) {
		 HiEngageTracker.trackEvent(event,appContext);
	}

	/**
	 * Progress updates are ignored, and checkCancelled reports false, so callers polling it never
	 * see a cancellation.
	 */
	@Override
	public void doProgress(Integer... value) {

		
	}

	@Override
	public boolean checkCancelled() {

		return false;
	}






    //Ranging
    private class BackGroundRangeNotifier implements RangeNotifier {
        @Override
        public void didRangeBeaconsInRegion(Collection iBeacons, Region region) {
            // Empty collections are skipped; the first beacon is only logged, and the choice comes
            // from findWeakNearestInBackGround.
            if (iBeacons.size() > 0) {
                IBeacon ib = (IBeacon) iBeacons.iterator().next();
                Log.d(ConstantsDecoder.LOGTAG, "The first iBeacon of " + iBeacons.size() + " I see is " + ib.getMajor()+" "+ib.getMinor());

                HiEngageBeacon nearest = hiEngageRegionList.findWeakNearestInBackGround(iBeacons, region);
                // Beacons with proximity 0 are skipped; major 12 and minor 3 give the code
                // "m12b3".
                if (nearest!=null && nearest.getProximity() != 0) {
                	result = new HiEngageEvent();
                	result.code = "m" + nearest.getMajor() + "b" + Integer.toString(nearest.getMinor());
                	result.proximity = nearest.getProximity();
                    HiEngageLocationManager.getLocationString();
                    Log.d(ConstantsDecoder.LOGTAG, "The weak  iBeacon is " + nearest.getMinor());
                	sendFoundCode(result.code, result.proximity);
                }
            }
        }
    }


    /**
     * Ranges once for the strongest beacon, then swaps itself for BackGroundRangeNotifier, so
     * later rounds pick the weak nearest beacon.
     */
    private class FirstBackGroundRangeNotifier implements RangeNotifier{

        @Override
        public void didRangeBeaconsInRegion(Collection iBeacons, Region region) {
            if (iBeacons.size() > 0) {
                IBeacon ib = (IBeacon) iBeacons.iterator().next();
                Log.d(ConstantsDecoder.LOGTAG, "The first iBeacon of " + iBeacons.size() + " I see is " + ib.getMajor()+" "+ib.getMinor());
                HiEngageBeacon nearest = hiEngageRegionList.findNearestInBackGround(iBeacons, region);
                if (nearest!=null && nearest.getProximity() != 0) {
                    result = new HiEngageEvent();
                    // This code puts "b" before the major and "m" before the minor, so major 12
                    // and minor 3 give "b12m3"; the proximity comes from getProximity_max.
                    result.code = "b" + nearest.getMajor() + "m" + Integer.toString(nearest.getMinor());
                    result.proximity = nearest.getProximity_max();
                    HiEngageLocationManager.getLocationString();
                    sendFoundCode(result.code, result.proximity);
                    Log.d(ConstantsDecoder.LOGTAG, "The strong  iBeacon is " + ib.getMinor());
                    iBeaconManager.setRangeNotifier(new BackGroundRangeNotifier());
                    // runningIntent is the service instance set in onStartCommand; both branches
                    // leave background mode on.
                    iBeaconManager.setBackgroundMode(runningIntent, true);
                }else{
                    iBeaconManager.setBackgroundMode(runningIntent, true);

                }
            }

        }
    }

    private class HiEngageBackGroundMonitorNotifier implements MonitorNotifier {

        @Override
        public void didEnterRegion(Region region) {
            Log.d(ConstantsDecoder.LOGTAG, "I just saw an iBeacon for the firt time!");
            // Entry reports the region to the subclass, shortens the background pause to 60000 ms
            // and starts ranging so beacons inside the region are resolved to codes.
            sendFoundCode(ENTER_REGION, region);
                iBeaconManager.setBackgroundBetweenScanPeriod(BACK_GROUND_SHORT);
                iBeaconManager.setRangeNotifier(new BackGroundRangeNotifier());
                try {
                    iBeaconManager.startRangingBeaconsInRegion(region);
                    // The flag is set only after ranging starts; if startRangingBeaconsInRegion
                    // throws, it stays false and stopAllMonitoring will not stop ranging for that
                    // region.
                    hiEngageRegionList.setStartedRanging(region, true);
                } catch (RemoteException e) {
                }
        }

        @Override
        public void didExitRegion(Region region) {
            Log.d(ConstantsDecoder.LOGTAG, "I no longer see an iBeacon");
            sendFoundCode(EXIT_REGION, region);

            try {
                // The flag is cleared before stopping, so it is false even if the stop throws; the
                // pause returns to 300000 ms.
                hiEngageRegionList.setStartedRanging(region, false);
                iBeaconManager.setBackgroundBetweenScanPeriod(BACK_GROUND_LONG);
                iBeaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            Log.d(ConstantsDecoder.LOGTAG, "I have just switched from seeing/not seeing iBeacons: " + state);
            // The state value is only logged; the tracker records "BKMONITOR 2".
            sendFoundCode(CHANGING_STATE_REGION, region);

        }

    }

}
