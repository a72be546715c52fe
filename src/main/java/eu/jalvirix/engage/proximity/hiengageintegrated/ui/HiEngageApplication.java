package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.util.Log;

import com.radiusnetworks.ibeacon.Region;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.FileUpdateMessageHandler;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageBeaconListManager;

/**
 * 
 * Application Class that extends Android Application class to provide Context and maintaining of Tasks and 
 * background threads 
 *
 */
public abstract class HiEngageApplication extends Application implements HiEngageInterface {

	/**
	 * Deprecated , HiShopTask
	 */
	@Deprecated
	public final static int TASK = 1;
	/**
	 * Deprecated , Audio Capture Manager 
	 */
	@Deprecated
	public final static int THREAD = 0;
	/**
	 * Service
	 */
	public final static int SERVICE = 2;

	/**
	 * Deprecated , Audio Capture Manager 
	 */
	static AudioCaptureManager decodingThread = null;
	/**
	 * Deprecated , HiShopTask
	 */
	static HiEngageAudioTask decodingTask = null;

	/**
	 * Static, so every instance and the static getters share one status, level and timer;
	 * updateProgress writes all three.
	 */
	static int progress = 0;
	static int level = 0;
	static int timer = 0;
	public String classname;
	public String packagename;

	private ContextWrapper context;
	private int taskType = SERVICE;

	/**
	 * Reset to false by updateProgress and set to true only by the base performUpdates; an
	 * override that skips super.performUpdates makes updateProgress throw.
	 */
	boolean mCalled = false;
	private static FileUpdateMessageHandler msg;
	boolean autoStart = false;
	protected Activity mActivity = null;
	protected Class backGroundService = null;

	private EngageActivityLifecycleCallBacks engageLifeCycleCallBack;

	private int defaultDistance = -1;

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Set only in onCreate: true when the device reports Bluetooth LE and runs API 18 or later.
	 * Every start and stop path branches on it.
	 */
	private boolean ble_available = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static and replaced on each onCreate; the same handler is then handed to
		// AudioCaptureManager.initializeObject by every start method.
		msg = new FileUpdateMessageHandler(this);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			ble_available = true;

		}

		if (ble_available) {
			// The subclass hook runs only when Bluetooth LE is available, so without it
			// backGroundService stays whatever was set elsewhere.
			setClassBackGroundService();
			if (backGroundService != null) {
				// For a nested service class the outer class name is stored, so Outer$Inner is
				// saved as Outer.
				Class enclosingClass = backGroundService.getEnclosingClass();
				String name;
				if (enclosingClass != null) {
					name = enclosingClass.getName();
				} else {
					name = backGroundService.getName();
				}
				Log.d(ConstantsDecoder.LOGTAG, "back ground " + name);
				// commit writes synchronously before onCreate continues.
				SharedPreferences data = getSharedPreferences(ConstantsDecoder.APP_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor e = data.edit();
				e.putString(ConstantsUI.BGSERVICE_TAG, name);
				e.commit();
			}

		}
		// autoStart is read only here, so it must be set before this point, such as in the
		// constructor or in setClassBackGroundService. A later setAutoStart registers no
		// callbacks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && autoStart) {
			/**
			 * Register for callback of activity auto restart sdk service
			 */
			registerToCallBack();
		}

		AudioCaptureManager.initializeObject(msg, this);

	}

	/**
	 * Abstract class to set back ground IntentService for auto startup
	 */
	protected abstract void setClassBackGroundService();

	/**
	 * Register to activity lifecycle callbacks
	 */
	@TargetApi(14)
	private void registerToCallBack() {
		// The runtime check is what guards the API 14 call; @TargetApi only affects lint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			engageLifeCycleCallBack = new EngageActivityLifecycleCallBacks(this);
			registerActivityLifecycleCallbacks(engageLifeCycleCallBack);
		}
	}

	/**
	 * Start EngageService in decoding gear mode (bluetooth or audio), dependent on bluetooth availability
	 * and the ConstantsDecoder power saving configuration
	 * @param singleRegion it can be null, if not , it is used to deocde a single beacon
	 */
	public void startHiEngageIntentService(Region singleRegion) {

		// Forced to SERVICE so a later stopDecoding stops these services.
		taskType = SERVICE;

		// One Messenger is shared by both services, so their reports reach the same handler.
		HiEngageMessageHandler smh = new HiEngageMessageHandler(this);
		Messenger messenger = new Messenger(smh);

		AudioCaptureManager.initializeObject(msg, this);

		if (ble_available) {
			Intent intentBT = new Intent(this, HiEngageIntentService.class);
			// A null region starts an unrestricted scan; otherwise minor, major and UUID are
			// passed as extras.
			if (singleRegion != null) {
				intentBT.putExtra("minor", singleRegion.getMinor().intValue());
				intentBT.putExtra("major", singleRegion.getMajor().intValue());
				intentBT.putExtra("UUID", singleRegion.getProximityUuid());
			}
			intentBT.putExtra("MESSENGER", messenger);
			startService(intentBT);
			HiEngageApplication.progress = 1;
		}
		// Audio runs when Bluetooth LE is missing or power saving is off. With Bluetooth LE and
		// power saving off, both services run; with power saving on, only the Bluetooth one runs.
		if (!ble_available || !ConstantsDecoder.isPOWER_SAVING_CONF()) {
			Intent intentAudio = new Intent(this, HiEngageIntentServiceLegacy.class);
			intentAudio.putExtra("MESSENGER", messenger);
			HiEngageApplication.progress = 1;
			// Reports status 1 with level 0 and the last stored timer before the audio service
			// starts.
			updateProgress(1, 0, HiEngageApplication.timer);
			startService(intentAudio);

		}
	}

	/**
	 * @param serviceName Name of the service
	 * @return true if service is running and false otherwise 
	 */
	protected boolean isMyServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matching is a substring test on the full class name, so a short name can match several
		// services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().contains(serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts IntentService class as back ground service, to be used in conjunction with {@link #setClassBackGroundService()}
	 * @param bckgrndIntentServiceClass a class that extends IntentService
	 */
	public void startHiEngageBackGroundIntentService(Class bckgrndIntentServiceClass) {
		// Without Bluetooth LE nothing is started and taskType is left unchanged.
		if (ble_available) {
			taskType = SERVICE;
			AudioCaptureManager.initializeObject(msg, this);
			Intent intent = new Intent(this, bckgrndIntentServiceClass);
			startService(intent);
		}
	}

	/**
	 * Starts the configured back ground service class, if one is set.
	 */
	public void startHiEngageBackGroundIntentService() {
		if (backGroundService != null) {
			startHiEngageBackGroundIntentService(backGroundService);
		}
	}

	/**
	 * updateProgress is a function that is called when there are changes of the status of the application or an update in the progress bar
	 * @param progress /status of {@link HiEngageApplication}
	 * @param level audio level
	 * @param timer timer value, used to compute the running time
	 */
	@Override
	public final void updateProgress(int progress , int level, int timer) {
		// Final, so subclasses hook performUpdates instead. The running time passed on is derived
		// from the timer stored just above.
		mCalled = false;
		HiEngageApplication.progress = progress;
		HiEngageApplication.level = level;
		HiEngageApplication.timer = timer;
		performUpdates(progress ,level, getRunningTime());
		if (!mCalled) {
			throw new RuntimeException("super.updateProgress() Not Called Exception");
		}
	}

	@Override
	@Deprecated
	public void updateProgress(int progress , int level) {
		// Always throws; callers must use the three-argument form.
		throw new RuntimeException("updateProgress(int progress, int level) deprecated");
	}

	/**
	 * Dedicated function to Override and implement user update needs
	 * @param progress {@link HiEngageApplication}
	 * @param level audio level
	 * @param runningTime the running time, see {@link #getRunningTime()}
	 */
	protected void performUpdates(int progress ,int level, long runningTime) {
		// Overrides must call super.performUpdates, or updateProgress throws a RuntimeException.
		mCalled = true;
	}

	/**
	 * Stops HiEngageIntentService
	 */
	public void stopHiEngageIntentService() {
		// The Bluetooth service is stopped only when it could have been started. The audio service
		// is always asked to stop, and stopService on a service that is not running does nothing.
		if (ble_available) {
			Intent intentBT = new Intent(this, HiEngageIntentService.class);
			stopService(intentBT);
		}
		Intent intentAudio = new Intent(this, HiEngageIntentServiceLegacy.class);
		stopService(intentAudio);

	}

	/**
	 * Does nothing by default
	 */
	@Override
	public void setIntent(HiEngageIntentService mIntentService) {

	}

	/**
	 * Stops background HiEngageIntentService
	 */
	public void stopHiEngageBackGroundIntentService() {
		if (backGroundService != null) {

			Intent intent = new Intent(this, backGroundService);
			stopService(intent);
		}
	}

	/**
	 * Start decoding with an AudioCaptureManager Thread
	 */
	@Deprecated
	public void startHiShopAudioThread() {
		AudioCaptureManager.initializeObject(msg, this);
		taskType = THREAD;
		HiEngageMessageHandler smh = new HiEngageMessageHandler(this);
		decodingThread = new AudioCaptureManager(smh,this);
		decodingThread.start();
	}

	/**
	 * Stops decoding with an AudioCaptureManager Thread
	 * @see #startHiShopAudioThread()
	 */
	@Deprecated
	public void stopHiShopAudioThread() {
		// No-op if the thread was never started.
		if(decodingThread != null){
			decodingThread.cancelThread();
		}
	}

	/**
	 * Start decoding with an AsyncTask
	 * @see HiEngageAudioTask
	 */
	@Deprecated
	public void startHiShopAudioTask() {
		taskType = TASK;
		AudioCaptureManager.initializeObject(msg, this);
		decodingTask = new HiEngageAudioTask(this);
		decodingTask.execute((Void) null);
	}

	/**
	 * Stops decoding with an AsyncTask
	 * @see HiEngageAudioTask
	 */
	@Deprecated
	public void stopHiShopAudioTask() {
		if(decodingTask != null){
			decodingTask.cancelTask(true);
		}
	}

	/**
	 * Return current decoding Thread, if the Thread is not started will return null
	 * @return current decoding Thread
	 */
	@Deprecated
	public static AudioCaptureManager getDecodingThread() {
		return decodingThread;
	}

	/**
	 * Set Current Decoding Thread
	 * @param decodingThread Decoding Thread
	 */
	@Deprecated
	static void setDecodingThread(AudioCaptureManager decodingThread) {
		HiEngageApplication.decodingThread = decodingThread;
	}

	/**
	 * Get Current AsyncTask responsible for decoding, returns null if task is not running
	 * @return instance of the running task
	 */
	@Deprecated
	public static HiEngageAudioTask getDecodingTask() {
		return decodingTask;
	}

	/**
	 * Set Current AsyncTask responsible for decoding
	 * @param decodingTask the decoding task
	 */
	@Deprecated
	static void setDecodingTask(HiEngageAudioTask decodingTask) {
		HiEngageApplication.decodingTask = decodingTask;
	}

	/**
	 * Get Status of {@link HiEngageApplication}
	 * @return status  of {@link HiEngageApplication}
	 */
	public static int getProgress() {
		return progress;
	}

	/**
	 * Set status  of {@link HiEngageApplication}
	 * @param progress {@link HiEngageApplication}, see progress codes
	 */
	static void setProgress(int progress) {
		HiEngageApplication.progress = progress;
	}

	/**
	 * Return audio Level
	 * @return audioLevel
	 */
	public static int getLevel() {
		return level;
	}

	/**
	 * Set audio level
	 * @param level audio level
	 */
	static void setLevel(int level) {
		HiEngageApplication.level = level;
	}

	/**
	 * Plays the default notification sound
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
			// Played on the music stream, so media volume applies rather than notification volume.
			r.setStreamType(AudioManager.STREAM_MUSIC);

			r.play();

			// Blocks the calling thread, polling every 1 ms until playback ends. An interrupt is
			// only logged and polling continues.
			while (r != null && r.isPlaying()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (r != null)
				r.stop();
		}
	}

	/**
	 * @return the mActivity
	 */
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * @param activity the mActivity to set
	 */
	public void setActivity(Activity activity) {

		mActivity = activity;
		// activity must not be null. As with the service name, a nested class is stored under its
		// outer class name.
		Class enclosingClass = activity.getClass().getEnclosingClass();
		if (enclosingClass != null) {
			classname = enclosingClass.getName();
		} else {
			classname = activity.getClass().getName();
		}
		SharedPreferences data = getSharedPreferences(ConstantsDecoder.APP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = data.edit();
		e.putString(ConstantsUI.ACTIVITY_TAG, classname);
		e.commit();

	}

	/**
	 * Return task Type
	 * @return the {@link #taskType}
	 */
	public int getTaskType() {
		return taskType;
	}

	/**
	 * Set task Type
	 * @param taskType the {@link #taskType} to set
	 */
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	/**
	 * Start Looking for beacon with a specific UUID, Major and Minor ID
	 * @param uuid UUID of the proximity Beacons as String
	 * @param minor  Specifies a specific beacon with particular minor ID
	 * @param major Specifies a specific beacon with particular major ID
	 */
	public void startLookingForBeacon(String uuid, int minor, int major) {
		// Decoding is stopped first. Region takes major before minor, while this method takes
		// minor before major.
		stopDecoding();
		Region singleRegion = new Region("single", uuid, major, minor);
		startHiEngageIntentService(singleRegion);
	}

	/**
	 * Start Looking for beacon in immediate proximity to the receiver.
	 */
	public void startLookingForImmediateBeacon() {
		// Both values are set before startDecoding so the service that starts sees them.
		HiEngageBeaconListManager.setAccepted_proximity(1);
		HiEngageIntentService.setRegistering(true);
		startDecoding();
	}

	/**
	 * Start audio IntentService although bluetooth is configured
	 */
	public void startAudioWMDecoding() {

		// Only this combination leaves the audio service unstarted by startHiEngageIntentService;
		// otherwise it is already running.
		if (ConstantsDecoder.isPOWER_SAVING_CONF() && ble_available) {

			Intent intentAudio = new Intent(this, HiEngageIntentServiceLegacy.class);
			HiEngageMessageHandler smh = new HiEngageMessageHandler(this);
			Messenger messenger = new Messenger(smh);
			intentAudio.putExtra("MESSENGER", messenger);
			HiEngageApplication.progress = 1;
			updateProgress(1, 0, timer);
			startService(intentAudio);

		}
	}

	/**
	 * Start decoding according to the current task type
	 * @see HiEngageIntentService
	 */
	public void startDecoding() {
		Log.i(ConstantsDecoder.LOGTAG, "starting Engage SDK version " + getSDKversion());

		// The current taskType decides both what is stopped and what is restarted. The 1 s sleep
		// blocks the calling thread, and a taskType outside the three constants starts nothing.
		stopDecoding();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (taskType == TASK) {
			startHiShopAudioTask();
		}
		if (taskType == SERVICE) {
			startHiEngageIntentService(null);
		}
		if (taskType == THREAD) {
			startHiShopAudioThread();
		}

	}

	/**
	 * Stops decoding
	 * @see HiEngageIntentService
	 */
	public void stopDecoding() {

		// The background service is stopped whatever the taskType.
		stopHiEngageBackGroundIntentService();
		if (taskType == TASK) {
			stopHiShopAudioTask();
		}
		if (taskType == SERVICE) {
			stopHiEngageIntentService();
		}
		if (taskType == THREAD) {
			stopHiShopAudioThread();
		}

	}

	/**
	 * Stop audio IntentService although bluetooth is configured
	 */
	public void stopAudioWMDecoding() {
		// Mirrors the condition in startAudioWMDecoding, so it stops only the audio service that
		// method could have started.
		if (ConstantsDecoder.isPOWER_SAVING_CONF() && ble_available) {
			Intent intentAudio = new Intent(this, HiEngageIntentServiceLegacy.class);
			stopService(intentAudio);
		}
	}

	/**
	 * Stop decoding and restarts after 2 seconds
	 */
	@Override
	public void stopAndRestart() {
		// Blocks about 3 s in total: 2 s here plus 1 s inside startDecoding.
		stopDecoding();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startDecoding();
	}

	/**
	 * Execute a task when an Engage signal is found passing also the proximity
	 * @param code the Decoded code received 
	 * @param proximity the proximity of the signal
	 */
	@Override
	public void onEngageSignalFoundWithProximity(String code ,int proximity){
		// The proximity is dropped by default; override to use it.
		onEngageSignalFound(code);
	}

	/**
	 * Set Autorestart Decoding to true or false
	 * @param autorestart activate or deactivate
	 */
	@Override
	public void setAutorestart(boolean autorestart) {
		ConstantsDecoder.setAUTORESTART(autorestart);
	}

	/**
	 * Method is called when the bluetooth scan detects a beacons signal.
	 * @param uuid UUID of the proximity Beacons as String
	 * @param minor  Specifies a specific beacon with particular minor ID
	 * @param major Specifies a specific beacon with particular major ID
	 * @param accuracy The distance away to the device reporting. (Accuracy also conveys relative distance).
	 */
	@Override
	@TargetApi(18)
	public void onBeaconDetected(String uuid, int minor, int major, double accuracy) {

	}

	/**
	 * returns the running time
	 */
	protected static long getRunningTime() {
		// Scaled stored timer, e.g. timer 25 gives 250.
		return timer*10;
	}

	/**
	 * Stop decoding process and start background service
	 * @param className the back ground service class
	 */
	public void onFinishing(Class className) {
		// With a null class, decoding is only stopped.
		stopDecoding();
		if (className != null) {
			startHiEngageBackGroundIntentService(className);
		}
	}

	/**
	 * Stop decoding process and start back ground Service dependent on {@link #setClassBackGroundService()}
	 */
	public void onFinishing() {
		onFinishing(backGroundService);
	}

	/**
	 * Set user Accepted Distance on the fly, the previous value is kept for {@link #setDefaultAcceptedDeistance()}
	 */
	public void setAcceptedDistance(int distance) {
		// Saves the value in force before the first call since the last restore, so with 5, then
		// set 3, then set 2, restoring gives 5. If this is never called, the restore changes nothing.
		if (defaultDistance < 0)
			defaultDistance = ConstantsDecoder.getACCEPTED_DISTANCE();
		ConstantsDecoder.setACCEPTED_DISTANCE(distance);
	}

	/**
	 * Set User accepted distance to default
	 */
	public void setDefaultAcceptedDeistance() {
		if (defaultDistance >= 0)
			ConstantsDecoder.setACCEPTED_DISTANCE(defaultDistance);
		defaultDistance = -1;
	}

	/**
	 * Is application auto starts
	 * @return true if the app automatically restarts
	 */
	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Enable auto starts for the application
	 * @param autoStart
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * Return backGround Class Service
	 * @return the backGroundService
	 */
	public Class getBackGroundService() {
		return backGroundService;
	}

	/**
	 * Set Background process service Class
	 * @param backGroundService the back ground service class
	 */
	public void setBackGroundService(Class backGroundService) {
		this.backGroundService = backGroundService;
	}
	
	public static String getSDKversionVerbose() {
		return SDKversion + "(" + ConstantsDecoder.APP_NAME+ ")";
	}
	
	private static final String SDKversion = "2.3.0";

	/**
	 * Get Current stable SDK version
	 * @return SDKversion
	 */
	public static String getSDKversion(){
		return SDKversion;
	}
}
