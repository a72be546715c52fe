/*
 * Builds an app's subclasses of the SDK's base classes (application, background service, Bluetooth
 * receiver, fragment activity, master activity) and drives them under Robolectric. Service starts
 * and stops are read from the shadow application's queues, and notifications from the shadow
 * notification and service objects. Decodings run as AsyncTasks; some tests block the serial
 * executor with holdDecodings so that tasks stay queued while the activity is recreated or
 * decoding is restarted. Static SDK state such as HiEngageApplication's progress and
 * HiEngageFragment.decodingTask is shared across tests, so tests that depend on it reset it or
 * read it right after their own calls.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.radiusnetworks.ibeacon.IBeaconManager;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** An app's subclasses of the SDK's base classes, as their methods say. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseClassesTest.App.class)
public class BaseClassesTest {

	/** The calling app: Bluetooth LE device, auto start, its own background service. */
	public static class App extends HiEngageApplication {
		@Override
		public void onCreate() {
			// The shadow package manager is told the device has Bluetooth LE, and auto start is
			// switched on, before the base onCreate runs.
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			setAutoStart(true);
			super.onCreate();
		}

		@Override
		protected void setClassBackGroundService() {
			// Registers the background service that the autostart test expects to start once the
			// last activity pauses.
			setBackGroundService(BackgroundService.class);
		}

		@Override
		public void onEngageSignalFound(String code) {
		}

		@Override
		public void onErrorOccurred(byte error) {
		}

		@Override
		public void onEnteringHiEngageRegion(String uuid) {
		}

		@Override
		public void onExitingHiEngageRegion(String uuid) {
		}
	}

	public static class BackgroundService extends HiEngageBackGroundIntentService {
		@Override
		protected void setIconAndActivity() {
			// The activity and icon set here are what the service uses for its notifications.
			activityClass = Activity.class;
			icon = android.R.drawable.ic_dialog_info;
		}

		@Override
		protected void setBackGroundServiceNotificationMessages() {
			// These become the title and text of the foreground notification, which the first test
			// checks.
			runningMessage = "Engage running";
			contentText = "Looking for beacons";
		}

		@Override
		protected void onEngageSignalFound(String code) {
		}

		@Override
		protected void onExitingEngageRegion(String code) {
		}

		@Override
		protected void onEnteringEngageRegion(String code) {
		}

		@Override
		protected void onErrorOccurred(byte error) {
		}
	}

	public static class Receiver extends EngageBroadCasterReceiver {
		@Override
		protected void setClassBackGroundService() {
			// Names the service this receiver starts and stops when Bluetooth changes state.
			bckgrndIntentServiceClass = BackgroundService.class;
		}
	}

	private final App app = (App) RuntimeEnvironment.getApplication();

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds plus looper time; each round idles the
		// main looper so posted callbacks and AsyncTask results are delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails the test if the condition never came true in time.
		assertTrue(condition.getAsBoolean());
	}

	private String nextStarted() {
		// Takes the next entry off the shadow's started-service queue; returns null once the queue
		// is empty.
		Intent i = shadowOf(app).getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	private String nextStopped() {
		Intent i = shadowOf(app).getNextStoppedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void backgroundServiceRunsInTheForegroundBehindTheLicence() throws Exception {
		// flags 0 and start id 1 stand for a plain start by the system.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Engage running", shadowOf(notification).getContentTitle().toString());
		assertEquals("Looking for beacons", shadowOf(notification).getContentText().toString());
		// no licence ships: the regions are read, but no beacon scan is bound
		waitFor(() -> service.hiEngageRegionList != null);
		// Even after the regions are loaded, the service is not bound to the beacon manager.
		assertFalse(IBeaconManager.getInstanceForApplication(app).isBound(service));
	}

	@Test
	public void receiverStartsAndStopsTheServiceWithBluetooth() {
		Receiver receiver = new Receiver();
		// STATE_ON starts the registered background service; STATE_OFF below stops that same
		// class.
		receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(BackgroundService.class.getName(), nextStarted());
		receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(BackgroundService.class.getName(), nextStopped());
	}

	@Test
	public void autoStartDecodesWhileActivitiesRunAndHandsOverToTheBackgroundService() {
		HiEngageApplication.setProgress(0); // static: left at 1 by the decoding of other tests
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		// Launching the first activity starts the two decoding services, in this order, and sets
		// progress to 1.
		assertEquals(HiEngageIntentService.class.getName(), nextStarted());
		assertEquals(HiEngageIntentServiceLegacy.class.getName(), nextStarted());
		assertEquals(1, HiEngageApplication.getProgress());

		// Finishing and pausing the only activity hands work over to the background service.
		first.get().finish();
		first.pause();
		assertEquals(BackgroundService.class.getName(), nextStarted());
		List<String> stopped = new ArrayList<String>();
		// The stop queue may hold other entries too, so it is drained and checked for membership
		// instead of order.
		for (String s; (s = nextStopped()) != null;)
			stopped.add(s);
		assertTrue(stopped.toString(), stopped.contains(HiEngageIntentService.class.getName()) && stopped.contains(HiEngageIntentServiceLegacy.class.getName()));
	}

	public static class AppFragmentActivity extends HiEngageFragmentActivity {
		/**
		 * Collects every error code the SDK reports to the activity.
		 */
		final List<Byte> errors = new ArrayList<Byte>();

		@Override
		public void onErrorOccurred(byte error) {
			errors.add(error);
		}

		@Override
		public void onEngageSignalFound(String code) {
		}

		@Override
		public void onBeaconDetected(String uuid, int major, int minor, double accuracy) {
		}

		@Override
		public void updateProgress(int progress, int level, int runningTime) {
		}

		@Override
		public void setIntent(HiEngageIntentService service) {
		}

		@Override
		public void onEnteringHiEngageRegion(String uuid) {
		}

		@Override
		public void onExitingHiEngageRegion(String uuid) {
		}
	}

	@Test
	public void fragmentActivityStartsDecodingAndStopsIt() throws Exception {
		AppFragmentActivity activity = Robolectric.buildActivity(AppFragmentActivity.class).setup().get();
		// starts on its own; without a licence the decoding ends with error 2
		waitFor(() -> activity.errors.size() == 1);
		assertEquals(2, (int) activity.errors.get(0));
		// A second start also fails on the licence, giving a second error.
		activity.startDecoding();
		waitFor(() -> activity.errors.size() == 2);
		activity.stopDecoding();
		// decodingTask is static on HiEngageFragment, so it points at the task of the latest
		// start.
		assertTrue(HiEngageFragment.decodingTask.isCancelled());
	}

	public static class MasterActivity extends HiEngageIntegratedMasterActivity {
		/**
		 * Records each status hook in call order so a whole run can be compared as one string.
		 */
		final List<String> states = new ArrayList<String>();

		@Override
		public void showResult(String result) {
			states.add("result " + result);
		}

		@Override
		protected void setStartStatus() {
			states.add("start");
		}

		@Override
		protected void setSearchingStatus(int level) {
			states.add("searching");
		}

		@Override
		protected void setFoundStatus() {
			states.add("found");
		}

		@Override
		protected void setNoFoundStatus() {
			states.add("not found");
		}

		@Override
		protected void setFinishedStatus() {
			states.add("finished");
		}

		@Override
		protected void updateLevel(int level) {
		}
	}

	@Test
	public void masterActivityStartsDecodingAndAPressStopsIt() throws Exception {
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
		// The null is cast to View to pick that overload of startDecoding.
		activity.startDecoding((View) null);
		waitFor(() -> activity.states.contains("finished"));
		activity.startDecoding((View) null);
		activity.startDecoding((View) null); // a press while searching cancels
		waitFor(() -> activity.states.size() == 5);
		// Setup gives "start", the first press gives "searching" then "finished", the second press
		// "searching", and the third press cancels back to "start": five entries.
		assertEquals("[start, searching, finished, searching, start]", activity.states.toString());
	}

	@Test
	public void receiverStopsTheServiceWhenBluetoothGoesOffWhileDecodingRuns() {
		ActivityManager.RunningServiceInfo decoding = new ActivityManager.RunningServiceInfo();
		decoding.service = new ComponentName(app, HiEngageIntentServiceLegacy.class);
		// The activity manager now lists the legacy decoding service as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(decoding));
		Receiver receiver = new Receiver();
		receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// With decoding running, Bluetooth turning on starts nothing.
		assertNull(nextStarted());
		receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		// Turning Bluetooth off still stops the background service.
		assertEquals(BackgroundService.class.getName(), nextStopped());
	}

	@Test
	public void backgroundNotificationsOpenTheirOwnCodeAndTheServiceEndsWithItsRunningNotification() throws Exception {
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		BackgroundService service = controller.get();
		// Each notification has its own id, so both stay posted, and each pending intent carries
		// its own code under CODE_TAG.
		service.showNotification(1, android.R.drawable.ic_dialog_info, "Near the stage", "Beacon", "m12b7");
		service.showNotification(2, android.R.drawable.ic_dialog_info, "Near the bar", "Beacon", "m12b8");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("m12b7", shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getStringExtra(ConstantsUI.CODE_TAG));
		assertEquals("m12b8", shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getStringExtra(ConstantsUI.CODE_TAG));

		waitFor(() -> service.hiEngageRegionList != null);
		// The service's worker thread is found through its mServiceLooper field, to check that
		// destroy ends it.
		Thread worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
		int running = shadowOf(service).getLastForegroundNotificationId();
		controller.destroy();
		worker.join(10000);
		assertFalse(worker.isAlive());
		// After destroy the foreground notification with the saved id is gone.
		assertNull(shadowOf(notifications).getNotification(running));
	}

	@Test
	public void listeningServiceCopesWithAStickyRestartAndAStopWaitsForTheDecodeToEnd() throws Exception {
		List<Integer> states = new ArrayList<Integer>();
		// Each message the service sends is delivered on the main looper, and its arg1 is recorded
		// as a state.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), m -> states.add(m.arg1)));
		CopyOfHiEngageBackGroundIntentService service = Robolectric.buildService(CopyOfHiEngageBackGroundIntentService.class).create().get();
		// A decoder that returns at once with no code, so the run ends in NO_FOUND_CODE.
		service.ac = new HiEngageIntentServiceLegacyTest.SilentDecoder(0);
		service.onHandleIntent(new Intent().putExtra("MESSENGER", messenger));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConstantsUI.NO_FOUND_CODE, (int) states.get(states.size() - 1));

		// restarted by the system with no intent: its notification opens the service's own class
		HiEngageIntentServiceLegacyTest.SilentDecoder decoder = new HiEngageIntentServiceLegacyTest.SilentDecoder(1000);
		service.ac = decoder;
		// A null intent is what a sticky restart by the system delivers.
		service.onStartCommand(null, 0, 1);
		Notification listening = shadowOf(service).getLastForegroundNotification();
		assertEquals(CopyOfHiEngageBackGroundIntentService.class.getName(),
				shadowOf(listening.contentIntent).getSavedIntent().getComponent().getClassName());
		HiEngageIntentServiceLegacyTest.stopWhileListening(service, decoder);
	}

	public static class CodeActivity extends AppFragmentActivity {
		/**
		 * Collects every code delivered as found, so the test can show that none was.
		 */
		final List<String> codes = new ArrayList<String>();

		@Override
		public void onEngageSignalFound(String code) {
			codes.add(code);
		}
	}

	@Test
	public void anEmptyCodeMadeAtRunTimeIsNoCode() {
		HiEngageEvent none = new HiEngageEvent();
		none.code = new String(""); // empty, but not the literal
		CodeActivity listener = new CodeActivity();
		HiEngageAudioTask audioTask = new HiEngageAudioTask(listener);
		// The event's error is still 0 here; this call acts as a stop.
		audioTask.onPostExecute(none); // a stop
		none.error = 2;
		audioTask.sendFoundCode(none);
		Message message = Message.obtain();
		message.arg1 = 2;
		message.obj = none;
		new HiEngageMessageHandler(listener).handleMessage(message);
		assertEquals(0, listener.codes.size());
		// With error 2 set, sendFoundCode and the message handler each report error 2, and no code
		// is passed on.
		assertEquals("[2, 2]", listener.errors.toString());

		MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
		new HiEngageIntegratedMasterActivity.DecodeAudioTask(master).onPostExecute(none);
		// Setup gives "start"; finishing with an empty code gives "finished" and no result.
		assertEquals("[start, finished]", master.states.toString());
	}

	/** Holds the AsyncTask queue, so the decodings queued behind it stay running until released. */
	private static CountDownLatch holdDecodings() {
		final CountDownLatch release = new CountDownLatch(1);
		// A task that blocks the serial executor, so every AsyncTask run through execute waits
		// behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// An interrupt ends the wait early, just like a release.
				release.await();
			} catch (InterruptedException e) {
			}
		});
		// The caller has to count this latch down, or later AsyncTasks in the run never start.
		return release;
	}

	@Test
	public void fragmentActivityKeepsOneDecodingThroughARotationAndARestart() throws Exception {
		CountDownLatch release = holdDecodings();
		try {
			ActivityController<AppFragmentActivity> controller = Robolectric.buildActivity(AppFragmentActivity.class).setup();
			HiEngageFragment fragment = controller.get().hiShopFragment;
			HiEngageAudioTask autostarted = HiEngageFragment.decodingTask;
			controller.recreate(); // a rotation
			// The fragment outlives the recreation, and its static decoding task stays the same.
			assertSame(fragment, controller.get().hiShopFragment);
			assertSame(autostarted, HiEngageFragment.decodingTask);
			controller.get().startDecoding(); // while the autostarted decoding runs
			// Starting again while the held task waits cancels it in favour of a new one.
			assertTrue(autostarted.isCancelled());
			controller.get().stopDecoding();
			assertTrue(HiEngageFragment.decodingTask.isCancelled());
		} finally {
			// Released in finally so that a failed assertion does not leave the executor blocked.
			release.countDown();
		}
	}

	@Test
	public void masterActivityDecodingKeepsItsCaptureManager() throws Exception {
		MasterActivity activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
		CountDownLatch release = holdDecodings();
		activity.startAudioTask();
		// Both tasks wait behind the held one; after the release each reaches "finished".
		activity.startAudioTask(); // a new task and capture manager while the first waits
		release.countDown();
		waitFor(() -> Collections.frequency(activity.states, "finished") == 2);

		// the activity rotates while the decoding runs
		final HiEngageIntegratedMasterActivity.DecodeAudioTask task = new HiEngageIntegratedMasterActivity.DecodeAudioTask(activity);
		activity.ac = new AudioCaptureManager(task, activity) {
			@Override
			public HiEngageEvent decodeIntegrated() {
				// Detaches the activity from inside the decode, just as a rotation would while the
				// task runs.
				task.detach();
				return super.decodeIntegrated();
			}
		};
		// The decode still ends with error 2 while no activity is attached, within ten seconds.
		assertEquals(2, task.execute(10).get(10, TimeUnit.SECONDS).error);
		task.attach(activity); // as the recreated activity does
		// Once an activity is attached again, the task's progress reaches 4.
		waitFor(() -> task.getProgress() == 4);
	}
}
