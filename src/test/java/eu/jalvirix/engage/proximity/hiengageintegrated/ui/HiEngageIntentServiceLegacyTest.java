package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sydatro.mtv.AppTestSupport;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.MainActivity;

import eu.jalvirix.engage.proximity.hiengageintegrated.HiEngageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HiEngageIntentServiceLegacyTest {

	@Test
	public void homeStartsAudioDecodingTheLicenceRefusesAndAFoundCodeOpensTheHipshopPage() throws Exception {
		AppTestSupport.resetApi();
		FeedServer feeds = FeedServer.start();
		try {
			// the app menu has a hipshop url: the home page starts decoding
			MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View progress = home.findViewById(R.id.progressContainer);
			AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);
			HiEngageApplication app = (HiEngageApplication) RuntimeEnvironment.getApplication();
			ShadowApplication system = shadowOf(app);
			Intent intent = system.getNextStartedService();
			assertEquals(HiEngageIntentServiceLegacy.class.getName(), intent.getComponent().getClassName());
			assertNull(system.getNextStartedService());

			// no licence file: decodeIntegrated refuses with error 2
			IntentServiceController<HiEngageIntentServiceLegacy> service =
					Robolectric.buildIntentService(HiEngageIntentServiceLegacy.class, intent).create().handleIntent();
			service.get().timer.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("License Expired", ShadowLog.getLogsForTag("HiEngageSDK").get(0).msg);

			// behind the licence: codes found while decoding go out on the service's messenger
			HiEngageIntentServiceLegacy.progress = 1;
			system.clearNextStartedActivities();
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
			while (system.getNextStoppedService() != null)
				;
			app.stopDecoding();
			assertEquals(HiEngageIntentServiceLegacy.class.getName(), system.getNextStoppedService().getComponent().getClassName());
		} finally {
			feeds.stop();
		}
	}
}
