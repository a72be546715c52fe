/*
 * Runs a long-lived background job that monitors Bluetooth LE beacon regions and reports what it
 * sees to a client through the Messenger stored under "MESSENGER" in the starting intent's extras.
 * onHandleIntent checks the license, binds the beacon manager and then keeps its worker thread in
 * an hourly tracker-dispatch loop. Once the manager is bound, onIBeaconServiceConnect starts
 * monitoring each region, entering a region starts ranging it, and ranging results become events
 * sent by sendFoundCode. A TimerThread pushes a tick count and the level to the client about every
 * ten seconds. Shutdown runs through stopHiEngageIntentService after an accepted beacon, or
 * through onDestroy, which ends the loop by setting cancelled and interrupting the worker.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HiEngageIntentService extends IntentService implements IBeaconConsumer, ProgressableTask<Integer>, Handler.Callback {

    protected IBeaconManager iBeaconManager;
    HiEngageRegionListManager hiEngageRegionList;
    /**
     * Progress code sent as arg1 of every client message.
     */
    int progress = 0;
    /**
     * Count of timer ticks since onHandleIntent began, incremented by TimerThread and sent as
     * Message.what with progress and found messages.
     */
    protected int runningTime;
    protected TimerThread timer;
    protected boolean started = false;
    short level = 0;
    /**
     * volatile because onDestroy writes it on the main thread while the worker loop and
     * checkCancelled read it on other threads.
     */
    protected volatile boolean cancelled = false;

    protected boolean completed = false;

    Intent intent;

    /**
     * Latest event built by the notifiers; stopHiEngageIntentService sends it as obj of the final
     * message.
     */
    HiEngageEvent result = null;

    /**
     * The worker thread running the dispatch loop, interrupted by onDestroy.
     */
    private volatile Thread worker;

    /**
     * Static, so it is shared by every instance and set through setRegistering; while it is true,
     * an accepted beacon stops the service even with auto-restart on.
     */
    private static boolean registering = false;

    public HiEngageIntentService() {
        super("HiEngageIntentservice");
    }

    public HiEngageIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (intent) {
            Bundle localBundle = intent.getExtras();
        }
        progress = 1;
        // With Bluetooth off nothing is started, and the handler returns with progress set to 1.
        if (ConstantsDecoder.isBT_ON()) {

            started = true;

            completed = false;
            result = new HiEngageEvent();
            this.intent = intent;
            progress = 1;
            startTracking(this, -20);
            trackEvent("STARTED", this);
            runningTime = 0;
            // The timer counts from this moment and calls doProgress on this service at each tick.
            timer = new TimerThread(System.currentTimeMillis(), this);
            timer.start();
            hiEngageRegionList = new HiEngageRegionListManager(this);

            // A UUID extra adds one region narrowed to a major and minor; a missing major or minor
            // extra defaults to -1.
            String uuid = intent.getStringExtra("UUID");
            if (uuid != null) {
                Integer minor = intent.getIntExtra("minor", -1);
                Integer major = intent.getIntExtra("major", -1);
                hiEngageRegionList.addSingleMinorMonitoring(uuid, major, minor);
            }
            // This local variable hides the field, so the two error events below are sent without
            // replacing the field result.
            HiEngageEvent result;
            // With an invalid license no beacon manager is bound, and the handler still goes on
            // into the dispatch loop below.
            if (hiEngageRegionList.isLicenseValid()) {
                iBeaconManager = IBeaconManager.getInstanceForApplication(this);
                try {
                    // Error 5 is sent when the availability check returns false and error 6 when
                    // it throws. Both go out through the intent passed in and return before the
                    // dispatch loop.
                    if (!iBeaconManager.checkAvailability()) {
                        result = new HiEngageEvent();
                        result.code = "";
                        result.error = 5;
                        sendFoundCode(result, intent);
                        return;
                    }
                    // Unbinding first leaves a single binding when a new intent finds the shared
                    // manager already bound to this service.
                    if (iBeaconManager.isBound(this)) {
                        iBeaconManager.unBind(this);
                    }
                    iBeaconManager.bind(this);
                } catch (BleNotAvailableException e) {
                    result = new HiEngageEvent();
                    result.code = "";
                    result.error = 6;
                    sendFoundCode(result, intent);
                    return;
                }
            }

            // keep the service alive, dispatching tracked events every hour
            worker = Thread.currentThread();
            while (!cancelled) {

                // The loop ends only when onDestroy sets cancelled and interrupts this thread, so
                // until then this worker thread stays busy. Later intents wait in the IntentService
                // queue. An interrupt is logged and the loop goes on while the service is not
                // cancelled; 3600000 ms is one hour.
                try {
                    dispatch();
                    Thread.sleep(3600000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    private void dispatch() {
        HiEngageTracker.dispatch(this);
    }

    @Override
    public void onIBeaconServiceConnect() {

        if (iBeaconManager.isBound(this)) {
            iBeaconManager.setBackgroundMode(this, false);
        }

        // The notifiers are set before any region starts monitoring. A RemoteException for one
        // region is dropped, and the loop goes on with the next region.
        iBeaconManager.setMonitorNotifier(new HiEngageMonitorNotifier());
        iBeaconManager.setRangeNotifier(new HiEngageRangeNotifier());
        for (HiEngageBeaconListManager heblm : hiEngageRegionList.hERLM) {
            Region currentRegion = heblm.getMonitoringRegion();
            Log.d(ConstantsDecoder.LOGTAG, "starting Monitoring " + currentRegion.getUniqueId());
            try {
                iBeaconManager.startMonitoringBeaconsInRegion(currentRegion);
            } catch (RemoteException e) {
            }

        }

    }

    protected boolean isRegistering() {
        return (registering);
    }

    /**
     * Requires onHandleIntent to have run, since it reads timer and this.intent. It sends one
     * final message with arg1 progress and obj the last result before stopping the service.
     */
    protected void stopHiEngageIntentService() {
        Bundle extras = null;
        if (ConstantsDecoder.isBT_ON()) {// bluetooth LE
            stopAllMonitoring();
            if (iBeaconManager.isBound(this))
                iBeaconManager.unBind(this);
        }

        level = 0;
        trackEvent("STOPPED", this);
        stopTracking(this);
        timer.setCancelled(true);
        extras = this.intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get("MESSENGER");
            Message message = Message.obtain();
            message.arg1 = progress;
            message.obj = result;
            try {

                messenger.send(message);

            } catch (RemoteException e) {
                Log.w(getClass().getName(), "Exception sending message", e);
            }
        }
        // Restores the adjustable accepted proximity, which the range check compares against, to
        // 1000 for the next run.
        HiEngageBeaconListManager.setAccepted_proximity(1000);
        registering = false;
        started = false;
        this.stopSelf();

    }

    /**
     * Ranging is stopped only for regions marked as ranging, and the mark is cleared. A
     * RemoteException from stopping monitoring skips the ranging step for that region only.
     */
    private void stopAllMonitoring() {
        // I loop over all regions to stop monitoring and ranging
        for (HiEngageBeaconListManager heblm : hiEngageRegionList.hERLM) {
            Region currentRegion = heblm.getMonitoringRegion();
            try {
                iBeaconManager.stopMonitoringBeaconsInRegion(currentRegion);
                // ranging has been started since we were inside
                if (heblm.isStartedRanging()) {
                    iBeaconManager.stopRangingBeaconsInRegion(currentRegion);
                    hiEngageRegionList.setStartedRanging(currentRegion, false);
                }

            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Can run before onHandleIntent has set anything up, which is why iBeaconManager, worker and
     * timer are checked for null.
     */
    public void onDestroy() {
        Log.d(ConstantsDecoder.LOGTAG, "INTENT SERVICE BT ON DESTROY()");
        super.onDestroy();

        if (ConstantsDecoder.isBT_ON() && iBeaconManager != null) {
            stopAllMonitoring();

            if (iBeaconManager.isBound(this))
                iBeaconManager.unBind(this);
        }

        // cancelled makes checkCancelled return true. STOPPED and level 0 are sent through
        // doProgress so the client sees the final state.
        cancelled = true;
        // The interrupt wakes the worker from its hourly sleep, so the loop sees cancelled and the
        // handler returns.
        if (worker != null)
            worker.interrupt();

        progress = ConstantsUI.STOPPED;
        this.stopSelf();
        trackEvent("STOPPED", this);
        stopTracking(this);
        if (timer != null)
            timer.setCancelled(true);
        level = 0;
        doProgress((int) level);
        started = false;
        HiEngageLocationManager.stopLocationUpdate();

    }

    public static void setRegistering(boolean s) {
        registering = s;
    }




//////////////CALLBACKS

    @Override
    public void doProgress(Integer... values) {
        // Nothing is sent before onHandleIntent has stored an intent, or when that intent has no
        // extras. For example, the third timer tick while searching at level 0 sends arg1 1, arg2
        // 0, what 3.
        Bundle extras = null;
        if (this.intent != null) {
            extras = this.intent.getExtras();
            if (extras != null) {
                Messenger messenger = (Messenger) extras.get("MESSENGER");
                Message message = Message.obtain();
                message.arg1 = progress;
                message.arg2 = values[0];
                message.what = runningTime;
                try {

                    messenger.send(message);

                } catch (RemoteException e) {
                    Log.w(getClass().getName(), "Exception sending message", e);
                }
            }
        }
    }

    @Override
    public boolean checkCancelled() {

        return cancelled;
    }

    @Override
    public void trackEvent(String event, Context appContext) {
        HiEngageTracker.trackEvent(event, appContext);

    }

    @Override
    public void sendFoundCode(HiEngageEvent hiEngageEvent) {
        // Reads the extras from the intent stored by onHandleIntent. Error 0 is tracked as
        // "DECODED " plus the code, so code m12b3 becomes DECODED m12b3; error 5 becomes ERROR 5.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get("MESSENGER");
            Message message = Message.obtain();
            message.arg1 = progress;
            message.obj = hiEngageEvent;
            message.what = runningTime;
            Log.d(ConstantsDecoder.LOGTAG, "FOUND " + hiEngageEvent.code);
            try {

                messenger.send(message);

            } catch (RemoteException e) {
                Log.w(getClass().getName(), "Exception sending message", e);
            }
        }
        if (hiEngageEvent.error == 0)
            trackEvent("DECODED " + hiEngageEvent.code, this);
        else
            trackEvent("ERROR " + hiEngageEvent.error, this);

    }

    // same as sendFoundCode(HiEngageEvent), but reads the extras from the given intent
    public void sendFoundCode(HiEngageEvent hiEngageEvent, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get("MESSENGER");
            Message message = Message.obtain();
            message.arg1 = progress;
            message.obj = hiEngageEvent;
            message.what = runningTime;
            Log.d(ConstantsDecoder.LOGTAG, "FOUND " + hiEngageEvent.code);
            try {

                messenger.send(message);

            } catch (RemoteException e) {
                Log.w(getClass().getName(), "Exception sending message", e);
            }
        }
        if (hiEngageEvent.error == 0)
            trackEvent("DECODED " + hiEngageEvent.code, this);
        else
            trackEvent("ERROR " + hiEngageEvent.error, this);
    }

    @Override
    public void startTracking(Context appContext) {
        HiEngageTracker.startTracking(appContext);

    }

    /**
     * The dispatch time is passed through unchanged; onHandleIntent uses -20.
     */
    public void startTracking(Context appContext, int dispatchTime) {
        HiEngageTracker.startTracking(appContext, dispatchTime);

    }

    @Override
    public void stopTracking(Context appContext) {
        // Both callers record STOPPED just before this, and that event is handed to dispatch
        // before tracking stops.
        HiEngageTracker.dispatch(appContext);
        HiEngageTracker.stopTracking(appContext);

    }




    /////// INNER CLASSES

    private class HiEngageMonitorNotifier implements MonitorNotifier {
        @Override
        public void didEnterRegion(Region region) {
            Log.d(ConstantsDecoder.LOGTAG, "I just saw an iBeacon for the firt time!");
            result = new HiEngageEvent();
            result.code = HiEngageEvent.ENTERING_REGION;
            result.proximity = -1;
            result.major = region.getMajor();
            HiEngageLocationManager.getLocationString();
            sendFoundCode(result);
            try {
                iBeaconManager.startRangingBeaconsInRegion(region);
                hiEngageRegionList.setStartedRanging(region, true);
            } catch (RemoteException e) {
            }

        }

        @Override
        public void didExitRegion(Region region) {
            // Exit mirrors entry: it reports EXITING_REGION and stops ranging the region.
            Log.d(ConstantsDecoder.LOGTAG, "I no longer see an iBeacon");
            result = new HiEngageEvent();
            result.code = HiEngageEvent.EXITING_REGION;
            result.proximity = -1;
            result.major = region.getMajor();
            HiEngageLocationManager.getLocationString();
            sendFoundCode(result);
            try {
                iBeaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
            }

        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
            Log.d(ConstantsDecoder.LOGTAG, "I have just switched from seeing/not seeing iBeacons: " + state);

        }
    }

    private class HiEngageRangeNotifier implements RangeNotifier {

        @Override
        public void didRangeBeaconsInRegion(Collection iBeacons, Region region) {

            // region without a minor: report the nearest accepted beacon
            if (iBeacons.size() > 0 && region.getMinor() == null) {

                // Used only for the log line; the reported beacon comes from findNearest.
                IBeacon ib = (IBeacon) iBeacons.iterator().next();

                Log.d(ConstantsDecoder.LOGTAG, "The first iBeacon of " + iBeacons.size() + " I see is " + ib.getMajor() + " " + ib.getMinor());

                HiEngageBeacon nearest = hiEngageRegionList.findNearest(iBeacons, region);

                // A candidate counts only if its maximum proximity is non-zero, is within both the
                // constant limit and the adjustable limit, and its average accuracy is below the
                // accepted distance. Otherwise this round sends nothing.
                if (nearest != null && nearest.getProximity_max() != 0 &&
                        nearest.getProximity_max() <= ConstantsDecoder.getACCEPTED_PROXIMITY() &&
                        nearest.getProximity_max() <= HiEngageBeaconListManager.getAccepted_proximity() &&
                        nearest.getAccuracy_average() < ConstantsDecoder.getACCEPTED_DISTANCE()) {

                    // The check receives the number of beacons in the region list's beacon list.
                    if (ConstantsDecoder.isANTI_SPOOFING_ENABLED() &&
                            !nearest.checkAntiSpoofing(
                                    hiEngageRegionList.getHiEngageBeaconList().length)) {
                        // A failed anti-spoofing check sends SPOOFING_DETECTED with an empty code, and the
                        // service keeps running.
                        result = new HiEngageEvent();
                        result.code = "";
                        result.error = HiEngageEvent.SPOOFING_DETECTED;
                        HiEngageLocationManager.getLocationString();
                        sendFoundCode(result);
                    } else {

                        result = new HiEngageEvent();
                        // For example, major 12 and minor 3 give the code m12b3, which is sent
                        // with the maximum proximity.
                        result.code = "m" + nearest.getMajor() + "b" + Integer.toString(nearest.getMinor());
                        result.proximity = nearest.getProximity_max();
                        HiEngageLocationManager.getLocationString();

                        sendFoundCode(result);

                        Log.d(ConstantsDecoder.LOGTAG, "The  iBeacon is " + result.code);
                        // stop the service unless it restarts automatically and is not registering
                        if (!(ConstantsDecoder.isAUTORESTART()) || isRegistering() == true) {
                            // FOUND_CODE marks a found beacon and goes out as arg1 of the final
                            // message.
                            progress = ConstantsUI.FOUND_CODE;
                            stopHiEngageIntentService();
                        }

                    }

                }
            }// if

            else if (iBeacons.size() == 1 && region.getMinor() != null) {
                // single-minor region: report the ranged beacon
                result = new HiEngageEvent();
                result.code = "";
                HiEngageLocationManager.getLocationString();
                result.major = region.getMajor();
                result.minor = region.getMinor();
                result.UUID = region.getProximityUuid();
                // The ids come from the region, while the accuracy comes from the one ranged
                // beacon; the code stays empty.
                result.accuracy = ((IBeacon) iBeacons.iterator().next()).getAccuracy();
                sendFoundCode(result);

            }

        }
    }

    /**
     * Polls every 2 s and ticks once more than 10000 ms have passed since the last tick, so ticks
     * land about 10 to 12 s apart. With a start at 0, the check near 10 s fires only if the sleeps
     * ran over; otherwise the check near 12 s does.
     */
    class TimerThread extends Thread {
        private volatile boolean cancelled;
        private ProgressableTask<Integer> caller;
        private long startTime;
        private long interval = 10000;

        TimerThread(long timeStart, ProgressableTask<Integer> task) {
            this.cancelled = false;
            this.startTime = timeStart;
            this.caller = task;
        }

        public boolean isCancelled() {
            return (cancelled);
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {

            long currentTime;
            long thisTime = startTime;
            while (cancelled == false) {
                currentTime = System.currentTimeMillis();
                if (currentTime - thisTime > interval) {
                    thisTime = currentTime;

                    if ((runningTime + 1) > Integer.MAX_VALUE)
                        runningTime = 0;
                    else
                        runningTime++;

                    // Runs on this timer thread, so client messages come from here as well as from
                    // the beacon callbacks.
                    caller.doProgress((int) level);

                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // arg1 STOP stops the service; every message is reported as handled.
        if (message.arg1 == ConstantsUI.STOP) {
            Log.d(ConstantsDecoder.LOGTAG, "stopped SERVICE");
            this.stopSelf();
        }

        return true;
    }

}
