/*
 * Robolectric tests that drive the beacon scanning service on an app with Bluetooth LE switched
 * on, and check which callbacks reach the app. BleDevice records each callback as a short string
 * in calls. range builds the service, sets its region list by hand, binds the beacon manager,
 * feeds the given scans and returns the recorded strings. Tests compare these lists with expected
 * sequences, so the string formats in BleDevice must match the expected text. setUp resets the API
 * and starts a FeedServer; tearDown stops it and sets anti-spoofing back to 1.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.sydatro.mtv.AppTestSupport;
import com.sydatro.mtv.MTVApplication;

import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageBeaconListManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageRegionListManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.SdkTestAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HiEngageIntentServiceTest.BleDevice.class)
public class HiEngageIntentServiceTest {
	/**
	 * Shared by every beacon the tests build and by every region entry, so the scanned beacons
	 * fall inside the region.
	 */
	private static final String UUID = "047A40BC-4D4D-4DBA-913F-0656DF1171E3";

	/** The app on a device with Bluetooth LE, switched on; it notes the SDK's callbacks. */
	public static class BleDevice extends MTVApplication {
		/**
		 * Filled in callback order. range clears it before each run and returns a copy, so a list
		 * returned earlier is not changed by a later run.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onCreate() {
			// Set before super.onCreate, so whatever the base onCreate does already sees a device
			// with Bluetooth LE present and switched on.
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
			super.onCreate();
		}

		@Override
		public void onEnteringHiEngageRegion(String region) {
			calls.add("enter " + region);
			super.onEnteringHiEngageRegion(region);
		}

		@Override
		public void onExitingHiEngageRegion(String region) {
			calls.add("exit " + region);
			super.onExitingHiEngageRegion(region);
		}

		@Override
		public void onEngageSignalFoundWithProximity(String code, int proximity) {
			calls.add(code + " " + proximity);
			super.onEngageSignalFoundWithProximity(code, proximity);
		}

		@Override
		public void onBeaconDetected(String uuid, int major, int minor, double accuracy) {
			// Locale.ROOT keeps a dot as the decimal mark whatever the default locale, so an
			// accuracy of 1.0108 prints as "1.01", as the expected lists spell it.
			calls.add(String.format(Locale.ROOT, "beacon %s %d %d %.2f", uuid, major, minor, accuracy));
			super.onBeaconDetected(uuid, major, minor, accuracy);
		}

		@Override
		public void onErrorOccurred(byte error) {
			// error is a byte, so it prints as a decimal number, e.g. "error 9".
			calls.add("error " + error);
			super.onErrorOccurred(error);
		}
	}

	private FeedServer feeds;
	private BleDevice app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApi();
		feeds = FeedServer.start();
		// The @Config above names BleDevice as the application, so this cast holds.
		app = (BleDevice) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The anti-spoofing test raises this to 2. Restoring it here keeps later tests at 1 even
		// when that test fails partway.
		SdkTestAccess.setAntiSpoofing(1);
		feeds.stop();
	}

	@Test
	public void beaconServiceReportsItsRegionTheNearestBeaconAndALookedForBeacon() {
		app.startDecoding();
		// startDecoding starts two services in this order: the one under test at index 0, then the
		// legacy one.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(HiEngageIntentService.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(HiEngageIntentServiceLegacy.class.getName(), started.get(1).getComponent().getClassName());

		// txPower is -59. For rssi -59 the ratio is 1.0, giving 0.89976 + 0.111 ≈ 1.01 m, which is
		// NEAR (2). For rssi -75 the ratio is about 1.27, giving about 5.8 m, which is FAR (3).
		IBeacon[] both = { beacon(7, -59), beacon(8, -75) };
		// Three scans with both beacons give the entry and one report of minor 7 at proximity 2.
		// The final empty scan gives the exit.
		assertEquals(Arrays.asList("enter m12", "m12b7 2", "exit m12"),
				range(started.get(0), SdkTestAccess.region(UUID, 12, 7, 8), both, both, both, new IBeacon[0]));
		assertEquals("http://www.media.example/hipshop/index.html?codemtv=m12b7",
				shadowOf(app).getNextStartedActivity().getStringExtra("pageUri"));

		// Cleared so that index 0 below is the service started by startLookingForBeacon.
		shadowOf(app).clearStartedServices();
		app.startLookingForBeacon(UUID, 7, 12);
		Intent single = shadowOf(app).getAllStartedServices().get(0);
		// No region entry is passed. range builds one from the intent's UUID, major and minor
		// extras. One scan is enough for the beacon callback, which reports major 12, minor 7 at
		// 1.01 m.
		assertEquals(Arrays.asList("enter m12", "beacon " + UUID + " 12 7 1.01"), range(single, null, both));
	}

	@Test
	public void onlyAListedBeaconClearlyNearestOverTwoScansInReachAndNotSpoofedIsReported() {
		app.startDecoding();
		Intent intent = shadowOf(app).getAllStartedServices().get(0);
		// In nearFar minor 7 is nearer (1.01 m against about 5.8 m). In farNear it is the other
		// way round.
		IBeacon[] nearFar = { beacon(7, -59), beacon(8, -75) }, farNear = { beacon(7, -75), beacon(8, -59) };
		// Six scans give one entry and three reports, each at proximity 2. The report for minor 8
		// appears only once the farNear scans have come in.
		assertEquals(Arrays.asList("enter m12", "m12b7 2", "m12b7 2", "m12b8 2"),
				range(intent, SdkTestAccess.region(UUID, 12, 7, 8), nearFar, nearFar, nearFar, farNear, farNear, farNear));

		// tooClose holds two nearly equal signals (-59 and -60). unlisted is minor 9, which is
		// outside the entry's 7 and 8. tooFar at rssi -85 gives a ratio of about 1.44, or roughly
		// 15 m.
		IBeacon[] tooClose = { beacon(7, -59), beacon(8, -60) }, unlisted = { beacon(9, -59) }, tooFar = { beacon(7, -85) };
		for (IBeacon[] scan : new IBeacon[][] { tooClose, unlisted, tooFar })
			assertEquals(Arrays.asList("enter m12"), range(intent, SdkTestAccess.region(UUID, 12, 7, 8), scan, scan, scan, scan));

		// with anti-spoofing on, a minor of 16000 to 31999 counts only with a second listed beacon in sight
		SdkTestAccess.setAntiSpoofing(2);
		// The region entry lists 7 and 20000. withAnother adds the listed minor 7, farther away.
		IBeacon[] alone = { beacon(20000, -59) }, withAnother = { beacon(20000, -59), beacon(7, -75) };
		// The three lone scans give error 9 once. The scan with a second listed beacon lets minor
		// 20000 through.
		assertEquals(Arrays.asList("enter m12", "error 9", "m12b20000 2"),
				range(intent, SdkTestAccess.region(UUID, 12, 7, 20000), alone, alone, alone, withAnother));
	}

	/** A scan with no beacon, before any beacon was seen, gives no nearest beacon in any mode. */
	@Test
	public void aScanWithNoBeaconGivesNoNearestBeacon() {
		// An empty list, so no beacon has ever been seen.
		List<IBeacon> none = new ArrayList<IBeacon>();
		assertNull(SdkTestAccess.region(UUID, 12, 7, 8).findNearest(none));
		assertNull(SdkTestAccess.region(UUID, 12, 7, 8).findNearestInBackGround(none));
		assertNull(SdkTestAccess.region(UUID, 12, 7, 8).findWeakNearestInBackGround(none));
	}

	@Test
	public void beaconServiceEndsItsDispatchLoopWhenDestroyed() throws Exception {
		// startCommand(0, 1) passes flags 0 and start id 1, which sends the intent to the worker
		// thread.
		ServiceController<HiEngageIntentService> controller = Robolectric.buildService(HiEngageIntentService.class,
				new Intent(app, HiEngageIntentService.class)).create().startCommand(0, 1);
		HiEngageIntentService service = controller.get();
		// Waits up to 10 s for hiEngageRegionList to be set, showing that intent handling has
		// begun on the worker.
		AppTestSupport.waitFor(() -> service.hiEngageRegionList != null, 10000);
		// The worker looper is kept in mServiceLooper. Its thread is the one that must end.
		Thread worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
		controller.destroy();
		// If the dispatch loop keeps running after destroy, the join times out after 10 s and the
		// assertion below fails.
		worker.join(10000);
		assertFalse(worker.isAlive());
	}

	private static IBeacon beacon(int minor, int rssi) {
		// Every beacon has major 12 and tx power -59, so only the minor and rssi vary between
		// tests.
		return new IBeacon(UUID, 12, minor, -59, rssi);
	}

	/**
	 * Does what onHandleIntent does around its licence check, which refuses here, and goes on
	 * past it with the given region list entry (the ciphered list is not made); then the radio
	 * reports the scans. Returns the callbacks that reached the app.
	 */
	private List<String> range(Intent intent, HiEngageBeaconListManager region, IBeacon[]... scans) {
		app.calls.clear();
		// Only create is called, never startCommand, so the service handles no intent. range does
		// those steps itself below.
		ServiceController<HiEngageIntentService> controller = Robolectric.buildService(HiEngageIntentService.class, intent).create();
		HiEngageIntentService service = controller.get();
		service.intent = intent;
		service.progress = 1;
		service.hiEngageRegionList = new HiEngageRegionListManager(service);
		// Only the single-beacon intent carries UUID, major and minor; -1 is used when an extra is
		// absent.
		if (intent.getStringExtra("UUID") != null)
			service.hiEngageRegionList.addSingleMinorMonitoring(intent.getStringExtra("UUID"),
					intent.getIntExtra("major", -1), intent.getIntExtra("minor", -1));
		// The licence check refuses here, so the region entry is added straight to hERLM instead
		// of coming from a downloaded list.
		assertFalse(service.hiEngageRegionList.isLicenseValid());
		if (region != null)
			service.hiEngageRegionList.hERLM.add(region);
		service.iBeaconManager = IBeaconManager.getInstanceForApplication(service);
		// True because BleDevice switched Bluetooth LE on.
		assertTrue(service.iBeaconManager.checkAvailability());
		service.iBeaconManager.bind(service);
		// Runs the work that bind posts to the main looper, so the service is connected before any
		// scan is reported.
		shadowOf(Looper.getMainLooper()).idle();
		for (IBeacon[] scan : scans)
			service.iBeaconManager.reportScan(Arrays.asList(scan));
		// Delivers the callbacks posted while the scans were handled, before destroy unbinds.
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		// A copy, because the next run clears calls.
		return new ArrayList<String>(app.calls);
	}
}
