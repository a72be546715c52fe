/*
 * Tests the legacy intent service that decodes audio: from the app's home page through to pages
 * opened for found codes, and how the service stops. The first test runs the home activity against
 * a local FeedServer, then drives the started service by hand. The second test swaps in
 * SilentDecoder, which hears nothing, and uses stopWhileListening to show that onDestroy, called
 * mid-decode, returns without error once the decode ends. BaseClassesTest uses both helpers as
 * well.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sydatro.mtv.AppTestSupport;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.MainActivity;

import eu.jalvirix.engage.proximity.hiengageintegrated.AudioCaptureManager;
import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HiEngageIntentServiceLegacyTest {

	@Test
	public void homeStartsAudioDecodingTheLicenceRefusesAndAFoundCodeOpensTheHipshopPage() throws Exception {
		// Clears API state left by earlier tests, so the home page loads its menu from this
		// FeedServer.
		AppTestSupport.resetApi();
		FeedServer feeds = FeedServer.start();
		try {
			// the app menu has a hipshop url: the home page starts decoding
			MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View progress = home.findViewById(R.id.progressContainer);
			// Waits up to 20 seconds for the menu to load and the progress view to hide.
			AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);
			HiEngageApplication app = (HiEngageApplication) RuntimeEnvironment.getApplication();
			ShadowApplication system = shadowOf(app);
			Intent intent = system.getNextStartedService();
			assertEquals(HiEngageIntentServiceLegacy.class.getName(), intent.getComponent().getClassName());
			// Only the one decoding service was started.
			assertNull(system.getNextStartedService());

			// no licence file: decodeIntegrated refuses with error 2
			IntentServiceController<HiEngageIntentServiceLegacy> service =
					Robolectric.buildIntentService(HiEngageIntentServiceLegacy.class, intent).create().handleIntent();
			// The service does its work on its timer thread, which must end before its log and
			// messages are checked.
			service.get().timer.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("License Expired", ShadowLog.getLogsForTag("HiEngageSDK").get(0).msg);

			// behind the licence: codes found while decoding go out on the service's messenger
			HiEngageIntentServiceLegacy.progress = 1;
			// Clears earlier activity starts so that only pages opened for these codes are
			// counted.
			system.clearNextStartedActivities();
			// "a300" comes twice; only the first time opens a page, so two pages in all.
			for (String code : new String[] { "a300", "a300", "a21" }) {
				HiEngageEvent found = new HiEngageEvent();
				found.code = code;
				service.get().sendFoundCode(found);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// newest first; the repeated code opened nothing
			for (String code : new String[] { "a21", "a300" })
				assertEquals("http://www.media.example/hipshop/index.html?codemtv=" + code,
						system.getNextStartedActivity().getStringExtra("pageUri"));
			assertNull(system.getNextStartedActivity());

			service.destroy();
			// Drains the stops made by destroy, so the next stop seen is the one made by
			// stopDecoding.
			while (system.getNextStoppedService() != null)
				;
			app.stopDecoding();
			assertEquals(HiEngageIntentServiceLegacy.class.getName(), system.getNextStoppedService().getComponent().getClassName());
		} finally {
			feeds.stop();
		}
	}

	@Test
	public void aDecodeThatHearsNothingEndsStoppedAndAStopWaitsForTheDecodeToEnd() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiEngageIntentServiceLegacy.class);
		ServiceController<HiEngageIntentServiceLegacy> controller = Robolectric.buildService(HiEngageIntentServiceLegacy.class, intent).create();
		HiEngageIntentServiceLegacy service = controller.get();
		service.ac = new SilentDecoder(0);
		service.onHandleIntent(intent);
		// A decoder that returns at once with an empty code leaves the static progress at 4.
		assertEquals(4, HiEngageIntentServiceLegacy.progress); // stopped, not decoded

		// A decode of a second, so onDestroy arrives while it is still listening.
		SilentDecoder decoder = new SilentDecoder(1000);
		service.ac = decoder;
		controller.startCommand(0, 1);
		stopWhileListening(service, decoder);
	}

	/** A decoder that hears nothing for the given time; its empty code is made at run time. */
	static class SilentDecoder extends AudioCaptureManager {
		/**
		 * Counted down when the decode starts, so a caller knows the decoder is listening.
		 */
		final CountDownLatch listening = new CountDownLatch(1);
		private final long millis;

		SilentDecoder(long millis) {
			this.millis = millis;
		}

		@Override
		public HiEngageEvent decodeIntegrated() {
			listening.countDown();
			try {
				// An interrupt cuts the wait short, but an empty event is still returned.
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
			HiEngageEvent event = new HiEngageEvent();
			event.code = new String("");
			return event;
		}
	}

	/** Stops the service while its decoder listens: the stop must end, without error, once the decode has. */
	static void stopWhileListening(Service service, SilentDecoder decoder) throws Exception {
		// Waits until the decode has begun, so the stop is sure to land during it.
		decoder.listening.await();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread stop = new Thread(() -> {
			try {
				service.onDestroy();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		// A daemon thread, so a stop that hangs cannot keep the test JVM alive.
		stop.setDaemon(true);
		stop.start();
		// Ten seconds is well past the decoder's one second, so a thread still alive means
		// onDestroy is stuck.
		stop.join(10000);
		assertFalse("the stop still waits", stop.isAlive());
		assertNull(failure.get());
	}
}
