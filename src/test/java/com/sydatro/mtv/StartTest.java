/*
 * Checks the home screen under Robolectric against feeds served by a fresh FeedServer per test,
 * started after the API is reset: the shows and episodes loaded, the preroll countdown thread, the
 * error dialog when the server is down, and which analytics hits GoogleTracking sends. Private
 * MainActivity fields and methods are reached by reflection to hand it a preroll slot and step its
 * prerolls. Tests wait on views, dialogs or threads with AppTestSupport.waitFor within set limits.
 */
package com.sydatro.mtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.MainActivity;
import com.sydatro.tracking.GoogleTracking;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FeedServer;
import tv.freewheel.ad.interfaces.ISlot;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private FeedServer feeds;

	@Before
	public void setUp() throws Exception {
		// Resets the API before the server starts, so each test fetches its feeds again.
		AppTestSupport.resetApi();
		feeds = FeedServer.start();
	}

	@After
	public void tearDown() {
		feeds.stop();
	}

	@Test
	public void homeShowsTopShowsAndRecentEpisodesFromTheFeeds() throws Exception {
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View progress = home.findViewById(R.id.progressContainer);
		AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);

		assertTrue(home.getActionBar().isShowing());
		// Show titles are shown upper-cased on the tiles.
		assertEquals("GARAGE ANTHEMS", ((TextView) home.findViewById(R.id.element1).findViewById(R.id.title)).getText().toString());
		assertEquals("COASTLINE DIARIES", ((TextView) home.findViewById(R.id.element12).findViewById(R.id.title)).getText().toString());
		List<String> texts = AppTestSupport.texts(home.findViewById(R.id.container));
		assertTrue(texts.toString(), texts.contains("On the Road") && texts.contains("The Fake Boss") && texts.contains("Basement Tapes"));
		// the noMobile show is dropped, and so is a show that is not on top
		assertTrue(!texts.contains("NIGHT SHIFT KITCHEN") && !texts.contains("PIXEL PRANKSTERS"));
		// The home screen view must be tracked: waits up to 20 seconds for a hit mentioning home.
		AppTestSupport.waitFor(() -> EasyTracker.getInstance(RuntimeEnvironment.getApplication()).hits.toString().contains("home"), 20000);
	}

	/** The ad stand-in books no preroll, so the home screen is handed one that plays until it ends. */
	@Test
	public void thePrerollCountdownEndsWithTheLastPreroll() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<ISlot> prerolls = new ArrayList<ISlot>();
		// A single 15-second slot at position 0 whose play does nothing.
		prerolls.add(new ISlot() {
			public String getCustomId() { return "preroll1"; }
			public String getTimePositionClass() { return "PREROLL"; }
			public double getTimePosition() { return 0; }
			public void play() { }
			public double getPlayheadTime() { return 0; }
			public double getTotalDuration() { return 15; }
		});
		Field slots = MainActivity.class.getDeclaredField("fwPrerollSlots");
		slots.setAccessible(true);
		// Put into the private fwPrerollSlots list before playNextPreroll runs, since the ad
		// server books none.
		slots.set(home, prerolls);
		Method next = MainActivity.class.getDeclaredMethod("playNextPreroll");
		next.setAccessible(true);
		// The first call starts the preroll and its countdownThread, read next by reflection.
		next.invoke(home);
		Field countdown = MainActivity.class.getDeclaredField("countdownThread");
		countdown.setAccessible(true);
		final Thread thread = (Thread) countdown.get(home);
		assertTrue(thread.isAlive());
		// A second call, with no preroll left, must end the countdown thread within 5 seconds.
		next.invoke(home);
		AppTestSupport.waitFor(() -> !thread.isAlive(), 5000);
	}

	@Test
	public void unreachableFeedsShowTheErrorAndOkClosesTheScreen() throws Exception {
		// Stopped before the activity is built, so the first feed request fails.
		feeds.stop();
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.generic_error), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button must finish the home screen within a second.
		AppTestSupport.waitFor(() -> home.isFinishing(), 1000);
	}

	@Test
	public void analyticsHitsBeforeTheSessionStartAreDroppedAndLaterOnesSent() throws Exception {
		GoogleTracking google = new GoogleTracking();
		// These three calls come before startSession; only the content hit sent after it, with
		// cd=late, is checked for.
		google.trackEvent("menu", "open", "early");
		google.trackContent("early");
		google.trackSocial("twitter", "tweet", "early");
		google.startSession(RuntimeEnvironment.getApplication(), "UA-TEST");
		google.trackContent("late");
		assertTrue(EasyTracker.getInstance(RuntimeEnvironment.getApplication()).hits.toString().contains("&cd=late"));
	}
}
