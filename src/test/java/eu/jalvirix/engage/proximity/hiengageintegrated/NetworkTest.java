/*
 * Checks the SDK's network side against a local SdkServer that serves files from a temporary
 * directory: file updates with version checks and optional login, event posting with a log file
 * kept while the server is unreachable, and the last known location as a string. Tests set static
 * settings on ConstantsNetwork and ConstantsDecoder, and tearDown puts them back so later tests
 * start from the same values. Background work runs on SDK threads, so each test waits for those
 * threads by name through join before it asserts, then idles the main looper.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageLocationManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;
import eu.jalvirix.engage.proximity.hiengageintegrated.ui.HiEngageInterface;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;

/** Remote config update, event logs and location, against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Application app;
	private Path root;
	private SdkServer server;
	/**
	 * Read once per test instance so that tearDown can put the static log URL back after a test
	 * points it at its own server.
	 */
	private final String logUrl = ConstantsDecoder.getURL();
	/**
	 * Names of the HiEngageInterface methods the update handler called, in call order, as recorded
	 * by the proxy built in update.
	 */
	private final List<String> restarts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app's own start-up update (no update server set) must end before ours
		join("DownloadThread");
		// Served files live under this directory; a fresh one per test keeps one test's files away
		// from the next.
		root = Files.createTempDirectory("sdkserver");
		// serve writes into mtv/ and Files.write does not create parent directories, so the
		// directory must exist first.
		Files.createDirectories(root.resolve("mtv"));
	}

	@After
	public void tearDown() throws Exception {
		// Only the server held in the field is stopped here; a test that starts more than one
		// server stops the earlier ones itself.
		if (server != null)
			server.stop();
		// These settings are static and outlive the test, so each is reset here to the value the
		// other tests expect.
		ConstantsDecoder.ENABLE_LOG = false;
		ConstantsDecoder.setURL(logUrl);
		ConstantsNetwork.UpdateURL = "content/";
		ConstantsNetwork.ConnectionType = "http";
		ConstantsNetwork.AuthenticatedConnection = false;
		ConstantsNetwork.setUsername("");
		ConstantsNetwork.setPassword("");
	}

	/** Waits for the SDK's threads of that name or class to end. */
	private static void join(String name) throws InterruptedException {
		// The thread set is a snapshot: a thread started after it is taken is not waited for, and
		// a name with no match returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) || t.getClass().getName().endsWith("$" + name))
				t.join(30000);
	}

	private void serve(String name, String text) throws Exception {
		// The path gets the mtv/ prefix, so serve("mtvversions.txt", …) writes
		// mtv/mtvversions.txt; getBytes uses the platform default charset.
		Files.write(root.resolve("mtv/" + name), text.getBytes());
	}

	/** Runs one update round from the stand-in; the handler reports to the app stand-in below. */
	private void update(String user, String pwd) throws Exception {
		// The user and password are what the server expects; the client's own values come from
		// ConstantsNetwork, so the two can be set to differ.
		server = new SdkServer(root, user, pwd);
		ConstantsNetwork.setUpdateURL(server.url());
		// A dynamic proxy stands in for the UI: each call on it only records the method name in
		// restarts.
		HiEngageInterface target = (HiEngageInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HiEngageInterface.class }, (p, m, a) -> restarts.add(m.getName()));
		FileUpdateManager.updateFilesFromServer(app, new FileUpdateMessageHandler(target));
		// The download runs on its own thread, so it has to end before the main looper is idled;
		// otherwise the handler's messages may not have been posted yet.
		join("DownloadThread");
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> newFiles() {
		// Downloaded files arrive in the app's private files directory with a "new_" prefix, and
		// this collects just those names.
		List<String> names = new ArrayList<String>();
		for (String f : app.fileList())
			if (f.startsWith("new_"))
				names.add(f);
		return names;
	}

	@Test
	public void newerFilesAreDownloadedAndTheAppRestarts() throws Exception {
		// The versions file names two files, at versions 2 and 0; the assertions show that only
		// the version 2 file is fetched.
		serve("mtvversions.txt", "netconf.ini=2\ncode_list.txt=0\n");
		serve("mtvnetconf.ini", "netconf v2");
		serve("mtvcode_list.txt", "code list v0");
		update(null, null);

		assertEquals(Arrays.asList("stopAndRestart"), restarts);
		assertEquals(Arrays.asList("new_mtvnetconf.ini"), newFiles());
		assertArrayEquals("netconf v2".getBytes(), Files.readAllBytes(app.getFileStreamPath("new_mtvnetconf.ini").toPath()));
		// the downloaded versions are now the app's own
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("mtvversions.txt").toPath())).contains("netconf.ini=2"));
	}

	@Test
	public void nothingIsDownloadedWithoutANewerVersion() throws Exception {
		serve("mtvnetconf.ini", "netconf v2");
		// The first round has no versions file to read.
		update(null, null); // no versions file
		// update replaces the server field, so this first server is stopped here because tearDown
		// would stop only the second one.
		server.stop();
		// Version 0 is not newer, so the second round must also fetch nothing and call nothing on
		// the interface.
		serve("mtvversions.txt", "netconf.ini=0\n");
		update(null, null); // not newer
		assertEquals(new ArrayList<String>(), restarts);
		assertEquals(new ArrayList<String>(), newFiles());
	}

	@Test
	public void authenticatedUpdateSendsTheUserAndPassword() throws Exception {
		serve("mtvversions.txt", "properties.ini=1\n");
		serve("mtvproperties.ini", "properties v1");
		ConstantsNetwork.ConnectionType = "https";
		ConstantsNetwork.AuthenticatedConnection = true;
		ConstantsNetwork.setUsername("sdk");
		// The client sends "wrong" while the server wants "secret", so the first round must fetch
		// nothing.
		ConstantsNetwork.setPassword("wrong");
		update("sdk", "secret");
		server.stop();
		assertEquals(new ArrayList<String>(), newFiles());

		ConstantsNetwork.setPassword("secret");
		update("sdk", "secret");
		// Only the second round calls the interface, so restarts holds exactly one entry.
		assertEquals(Arrays.asList("stopAndRestart"), restarts);
		assertEquals(Arrays.asList("new_mtvproperties.ini"), newFiles());
	}

	@Test
	public void eventsArePostedAndKeptInTheLogFileWhileTheServerIsDown() throws Exception {
		// The server is given the decoder's own credentials, so the posts made by the tracker are
		// accepted.
		server = new SdkServer(root, ConstantsDecoder.getUsername(), ConstantsDecoder.getPassword());
		String url = server.url() + "/HiPartyWS/user/user/logIntoDB/";
		HiEngageTracker.trackEvent("NOT LOGGED", app); // the event log is off by default
		ConstantsDecoder.ENABLE_LOG = true;

		// The server is stopped before the event is sent, so the post fails and the event has to
		// stay in the Log file.
		server.stop();
		ConstantsDecoder.setURL(url);
		HiEngageTracker.trackEvent("DECODED 42", app);
		HiEngageTracker.dispatch(app); // as the services stop tracking
		HiEngageTracker.stopTracking(app);
		// Posting happens on the SDK's LogThread; the file is checked only once that thread has
		// ended.
		join("LogThread");
		File log = app.getFileStreamPath("Log");
		assertTrue(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("<event>DECODED 42</event>"));

		// A new server on a new URL; the next dispatch posts the new event and then the ones kept
		// in the file.
		server = new SdkServer(root, ConstantsDecoder.getUsername(), ConstantsDecoder.getPassword());
		ConstantsDecoder.setURL(server.url() + "/HiPartyWS/user/user/logIntoDB/");
		HiEngageTracker.trackEvent("STOPPED", app);
		HiEngageTracker.dispatch(app);
		HiEngageTracker.stopTracking(app);
		join("LogThread");
		// The order shows the fresh event goes out before the kept one.
		assertEquals(Arrays.asList("STOPPED", "DECODED 42"), server.events);
		// Once the kept events have been posted, the log file is removed.
		assertFalse(log.exists());
	}

	@Test
	public void locationStringIsTheLastKnownLocation() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5);
		here.setLongitude(9.25);
		// The provider is enabled and its last location set before the update starts, so
		// startLocationUpdate can read it at once.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		HiEngageLocationManager.startLocationUpdate(app);
		// The string is latitude then longitude, joined by a comma: 45.5 and 9.25 give
		// "45.5,9.25".
		assertEquals("45.5,9.25", HiEngageLocationManager.getLocationString());
		HiEngageLocationManager.stopLocationUpdate();
	}
}
