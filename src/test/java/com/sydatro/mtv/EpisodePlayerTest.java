/*
 * Drives the episode flow under Robolectric. MainActivity loads from FeedServer, an episode click
 * is caught as a started intent, and FWSimplePlayerActivity is then built from that intent by the
 * test. The tests cover the ad break and the watch list, error dialogs, screen off and on,
 * receiver cleanup, and edge cases of the toolbar, the ad request and the event publisher. Each
 * setUp resets the API singleton and waits for the home screen to load. tearDown restores the
 * static screen flag and stops the server.
 */
package com.sydatro.mtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.sydatro.mtvlib.OnEpisodeClick;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.ScreenReceiver;
import com.sydatro.mtvlib.UrlProcessor;
import com.sydatro.mtvlib.activities.MainActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.Episode;
import com.sydatro.simpleplayer.FWSimplePlayerActivity;
import com.sydatro.simpleplayer.SimplePlayer;
import com.sydatro.simpleplayer.SimplePlayerToolbar;
import com.sydatro.simpleplayer.VideoADV;
import com.sydatro.simpleplayer.VideoEvent;
import com.sydatro.simpleplayer.VideoEventListener;
import com.sydatro.simpleplayer.VideoEventsPublisher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.FeedServer;

/** An episode tile plays through FWSimplePlayerActivity; the screen goes off and on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowVideoSurface.class, ShadowVideoSurface.OfVideoView.class })
public class EpisodePlayerTest {
	// The URL the feeds give for episode 5001's video, checked in both the intent and the player.
	private static final String STREAM_1001 = "http://ondemand.media.example/hls/1001.m3u8";
	private FeedServer feeds;
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApi();
		feeds = FeedServer.start();
		// Gives the shadow media player the stream's duration, 1,200,000 ms, so it knows this
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_1001), new ShadowMediaPlayer.MediaInfo(1200000, 0));
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View progress = home.findViewById(R.id.progressContainer);
		// The home screen loads on the app's own threads, so the main looper is idled until the
		// progress view is gone.
		AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);
	}

	@After
	public void tearDown() {
		// wasScreenOn is static and outlives a test, so it is reset to keep a screen-off test from
		// affecting the next one.
		ScreenReceiver.wasScreenOn = true;
		feeds.stop();
	}

	/** The player intent that the click on an episode started. */
	private Intent startedPlayer() throws InterruptedException {
		final Intent[] started = new Intent[1];
		// The activity starts only after loading, so the intent is polled; getNextStartedActivity
		// removes what it returns, so each call yields a newer intent.
		AppTestSupport.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
		assertEquals(FWSimplePlayerActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private static SimplePlayer playing(ActivityController<FWSimplePlayerActivity> player) throws InterruptedException {
		final SimplePlayer video = (SimplePlayer) player.get().findViewById(R.id.simplePlayer);
		// Playback begins only after the media prepares, so the test waits instead of checking at
		// once.
		AppTestSupport.waitFor(video::isPlaying, 5000);
		return video;
	}

	@Test
	public void episodeTilePlaysItsStreamWithBreaksAndResumesFromTheWatchList() throws Exception {
		View tile = home.findViewById(R.id.element5); // Basement Tapes, 5001, "mgid:uma:video:1001"
		tile.performClick();
		Intent intent = startedPlayer();
		assertEquals("1001", intent.getStringExtra("umaId"));
		assertEquals(STREAM_1001, intent.getStringExtra("videoUri"));
		// Cue points are in seconds: 300 and 720.
		assertEquals(Arrays.asList(300, 720), intent.getIntegerArrayListExtra("cuePoints"));

		// Robolectric does not launch the started intent, so the test builds the player from it.
		ActivityController<FWSimplePlayerActivity> player = Robolectric.buildActivity(FWSimplePlayerActivity.class, intent).setup();
		SimplePlayer video = playing(player);
		assertEquals(STREAM_1001, video.getVideoUrl());
		// Tracking runs asynchronously; the name follows onCreate's show, season and title
		// pattern.
		AppTestSupport.waitFor(() -> EasyTracker.getInstance(home).hits.toString().contains("video-Garage Anthems-season1-Basement Tapes"), 10000);
		video.findViewById(R.id.simplePlayerPause).performClick();
		assertFalse(video.isPlaying());
		video.findViewById(R.id.simplePlayerPlay).performClick();
		assertTrue(video.isPlaying());

		// drag the seek bar to 4:59: a second later the first cue point's break runs, then the episode goes on
		SeekBar bar = (SeekBar) video.findViewById(R.id.simplePlayerSeekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 299000, true);
		drag.onStopTrackingTouch(bar);
		// Two seconds of looper time cover several 500 ms polls of the cue checker.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Exactly one break: 720 s is never reached, and midroll1 leaves the queue when it plays,
		// so it does not repeat.
		assertEquals("[FreeWheel:  Playing midroll slot: midroll1]", ShadowLog.getLogsForTag("FWSimplePlayer").stream().map(l -> l.msg).toList().toString());
		// Playing again after the break shows that the episode resumed.
		assertTrue(video.isPlaying());
		// Kept for comparison with the position that Back saves to the watch list.
		int position = video.getCurrentPosition();

		// Back saves the watch list in onKeyDown and then finishes the activity.
		player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.get().isFinishing());
		// onPause does not save again while finishing, so the saved position is the one taken on
		// Back.
		player.pause().stop().destroy();

		Episode saved = (Episode) API.getInstance().getWatchList(home).getChildren().get(0);
		assertEquals(5001, saved.getID());
		// The break ran at 300 s, so the saved position is past it.
		assertTrue(position >= 300000);
		assertEquals(position, saved.getSavedTime());
		// a second start, from the watch list, resumes there
		new OnEpisodeClick(home, saved).onClick(tile);
		player = Robolectric.buildActivity(FWSimplePlayerActivity.class, startedPlayer()).setup();
		// Resuming means playback starts at or beyond the saved position.
		assertTrue(playing(player).getCurrentPosition() >= position);
		player.pause().stop().destroy();
	}

	@Test
	public void anEpisodeLackingVideosFetchesThemAndAFailedFetchOrLookupShowsTheError() throws Exception {
		// listed without videos: they come from the episode's own feed (5001.json)
		new OnEpisodeClick(home, episode("{id:5001,showId:101,seasonNumber:1}")).onClick(null);
		assertEquals(STREAM_1001, startedPlayer().getStringExtra("videoUri"));

		// the stream lookup fails (5102's uma 1102 has none)
		new OnEpisodeClick(home, (Episode) API.getInstance().getSeasonEpisodes("102", "1").getChildren().get(1)).onClick(null);
		// Each error must come from a new dialog, so the earlier one is passed in and ignored by
		// the wait.
		AlertDialog lookupError = genericError(null);
		// the episode's own feed is missing (5003)
		new OnEpisodeClick(home, episode("{id:5003,showId:101,seasonNumber:2}")).onClick(null);
		AlertDialog feedError = genericError(lookupError);
		// None of these failures started the player.
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// its video has no UMA id: the loader goes and the error shows
		Episode noUma = episode("{id:5001,showId:101,seasonNumber:1,videos:[{id:50011,episodeId:5001,umaId:x}]}");
		// Cleared after parsing, so the video exists but has no UMA id to look up.
		noUma.getVideos().get(0).setUmaString(null);
		new OnEpisodeClick(home, noUma).onClick(null);
		genericError(feedError);
		// The loader must be hidden again once the error shows.
		assertEquals(View.GONE, home.findViewById(R.id.progressContainer).getVisibility());
	}

	private static Episode episode(String json) throws Exception {
		Episode e = new Episode(null);
		e.fromJSON(new JSONObject(json));
		return e;
	}

	/** Waits for an alert other than the previous one, with the generic error. */
	private AlertDialog genericError(final AlertDialog previous) throws InterruptedException {
		// getLatestAlertDialog keeps returning the last dialog shown, so comparing identity with
		// the previous one tells a new error from the old.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.generic_error), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void screenOffStopsThePlayerAndUserPresentResumesIt() throws Exception {
		home.findViewById(R.id.element5).performClick();
		ActivityController<FWSimplePlayerActivity> player = Robolectric.buildActivity(FWSimplePlayerActivity.class, startedPlayer()).setup();
		SimplePlayer video = playing(player);

		screen(Intent.ACTION_SCREEN_OFF);
		// The screen-off broadcast alone stops playback, before any lifecycle call.
		assertFalse(video.isPlaying());
		player.pause().stop();
		// on, but locked: back on screen without playing
		screen(Intent.ACTION_SCREEN_ON);
		player.start().resume();
		// A second of looper time gives any delayed restart the chance to show up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(video.isPlaying());
		player.pause();
		// unlocked: playing again
		screen(Intent.ACTION_USER_PRESENT);
		// After USER_PRESENT, the next resume starts playback again.
		player.resume();
		playing(player);
		player.pause().stop().destroy();
	}

	private static void screen(String action) {
		// Receivers run on the main looper, so it is idled for the broadcast to be delivered.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
	}

	/** The ScreenReceivers registered now. */
	private static long screenReceivers() {
		// Counts only the ScreenReceiver instances among all registered receivers.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver() instanceof ScreenReceiver).count();
	}

	@Test
	public void theScreenReceiverGoesWithThePlayerAndBackLeavesOneThatWentOffline() throws Exception {
		home.findViewById(R.id.element5).performClick();
		Intent intent = startedPlayer();
		// The count before the player exists; the player's receiver must be gone again after
		// destroy.
		long receivers = screenReceivers();
		// destroyed without Back (by the system, or a rotation)
		ActivityController<FWSimplePlayerActivity> player = Robolectric.buildActivity(FWSimplePlayerActivity.class, intent).setup();
		playing(player);
		player.pause().stop().destroy();
		// Equal counts show that destroy unregistered the receiver even without Back.
		assertEquals(receivers, screenReceivers());

		// offline at the start: the error, no player, and Back still leaves
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		player = Robolectric.buildActivity(FWSimplePlayerActivity.class, intent).setup();
		player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// isFinishing shows that Back was handled even though the player never played.
		assertTrue(player.get().isFinishing());
		player.pause().stop().destroy();
	}

	@Test
	public void aToolbarWithoutButtonsABreakSettingLeftEmptyAndAListenerAddedWhilePollingBreakNothing() throws Exception {
		// a toolbar laid out with no play or pause button: its updates go on
		SimplePlayer bare = new SimplePlayer(home, null);
		SimplePlayerToolbar toolbar = new SimplePlayerToolbar(home, null);
		SeekBar seek = new SeekBar(home);
		seek.setId(R.id.simplePlayerSeekBar);
		toolbar.addView(seek);
		bare.addView(toolbar);
		// init starts the toolbar's repeated updates, which must cope with the missing buttons.
		toolbar.init();
		final long end = System.currentTimeMillis() + 1500;
		// Waits 1.5 s of wall time, idling the looper, so several update rounds run.
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end, 3000);
		// Stops the updates so they do not outlive the test.
		toolbar.shutdown();

		// the break's descriptor leaves its banner empty
		HttpServer ads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Bound to port 0, so the system picks a free port; the server returns one fixed
		// descriptor whose image element is empty.
		ads.createContext("/", x -> {
			byte[] body = "<rss><item><src>http://ads.example/1.m3u8</src><image/></item></rss>".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		ads.start();
		VideoADV adv = new VideoADV("http://127.0.0.1:" + ads.getAddress().getPort() + "/break", 30);
		adv.setUrlProcessor(new UrlProcessor(home));
		try {
			// The request still succeeds with an empty banner image.
			assertTrue(adv.requestAdv());
		} finally {
			// Stopped whether or not the assertion passed.
			ads.stop(0);
		}

		// a listener added while the publisher runs the earlier ones: the next poll reaches it too
		VideoEventsPublisher publisher = new VideoEventsPublisher(new SimplePlayer(home, null) {
			@Override
			public boolean hasPreroll() {
				return true;
			}
		});
		final CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
		publisher.init();
		// The first listener blocks for 300 ms inside its callback, so the second addListener
		// happens while the publisher is still calling listeners.
		publisher.addListener(warm(), listener(() -> {
			first.countDown();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}));
		// Waits until the publisher is inside the first listener before adding the second.
		assertTrue(first.await(5, TimeUnit.SECONDS));
		publisher.addListener(warm(), listener(second::countDown));
		// The second listener is reached on a later poll, so a listener added mid-run is neither
		// lost nor a cause of failure.
		assertTrue(second.await(5, TimeUnit.SECONDS));
		publisher.shutdown();
	}

	/** An event warm at every poll. */
	private static VideoEvent warm() {
		return new VideoEvent() {
			public boolean fire(int videoSecond) {
				// Never fires, so only onWarmUp callbacks happen.
				return false;
			}

			public boolean warmup(int videoSecond) {
				return true;
			}
		};
	}

	private static VideoEventListener listener(final Runnable onWarmUp) {
		return new VideoEventListener() {
			public void onWarmUp(SimplePlayer player) {
				// Passes the warm-up to the given runnable; onEvent stays empty because warm()
				// never fires.
				onWarmUp.run();
			}

			public void onEvent(SimplePlayer player) {
			}
		};
	}
}
