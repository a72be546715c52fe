/*
 * Drives the live player end to end under Robolectric. Each test copies stubs/feeds into its own
 * temporary directory served by FeedServer, writes a TV guide whose start times are offsets from
 * the current clock, builds MainActivity, clicks the menu row whose texts contain "Diretta" and
 * builds SocialPlayerActivity from the intent that click records. Toolbar popups are opened by
 * clicking a button and waiting for their container to get rows, and the checks read texts, row
 * backgrounds and, through reflection, the toolbar's loader threads. A single TwitterServer serves
 * the whole class, while feeds and the player are rebuilt and torn down around every test, the
 * player before the server.
 */
package com.sydatro.mtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.MainActivity;
import com.sydatro.mtvlib.activities.PrepareRequestTokenActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.simpleplayer.SimplePlayer;
import com.sydatro.simpleplayer.SocialPlayerActivity;
import com.sydatro.simpleplayer.SocialPlayerToolbar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.FeedServer;
import standin.TwitterServer;

/** Live TV in SocialPlayerActivity, opened from the menu's "live" item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowVideoSurface.class, ShadowVideoSurface.OfVideoView.class })
public class SocialPlayerTest {
	// The stream the live menu item must hand the player; setUp registers it with
	// ShadowMediaPlayer so the shadow player can prepare and play it.
	private static final String LIVE = "http://tv.media.example/live/channel.m3u8";
	// Shared by every test and started once; a test that checks posted statuses must clear its
	// list first, as the tweet test does.
	private static TwitterServer twitter;
	private Path feedsDir;
	private FeedServer feeds;
	// Built lazily by openLive and reused by later opens in the same test, so the home feeds load
	// once per test.
	private MainActivity home;
	// The current live player; tearDownPlayer closes it before another is opened and again after
	// each test.
	private ActivityController<SocialPlayerActivity> player;

	@BeforeClass
	public static void startTwitter() throws Exception {
		twitter = TwitterServer.start();
	}

	@AfterClass
	public static void stopTwitter() {
		twitter.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Resets the shared API before any feed is served, so nothing fetched in an earlier test
		// carries over.
		AppTestSupport.resetApi();
		// Each test works on its own copy of the feed files, so guide() and the file deletions in
		// tests leave stubs/feeds untouched.
		feedsDir = Files.createTempDirectory("feeds");
		Path from = Paths.get("stubs/feeds");
		try (Stream<Path> files = Files.walk(from)) {
			// Casting the method reference to Iterable lets the walked stream be looped over while
			// try-with-resources still closes it.
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f))
					Files.copy(f, Files.createDirectories(feedsDir.resolve(from.relativize(f).toString()).getParent()).resolve(f.getFileName()));
		}
		// The feeds.dir property is set only around FeedServer.start and cleared right after, so
		// no later code sees it.
		System.setProperty("feeds.dir", feedsDir.toString());
		feeds = FeedServer.start();
		System.clearProperty("feeds.dir");
		// Registers the live URL as one hour long (3600000 ms) with no preparation delay, so the
		// shadow player can prepare it and report isPlaying.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	private void tearDownPlayer() {
		// Moves the activity through pause, stop and destroy in lifecycle order.
		if (player != null)
			player.pause().stop().destroy();
		// Cleared so a second call, such as tearDown after a test's own tearDownPlayer via
		// openLive, does nothing.
		player = null;
	}

	@After
	public void tearDown() throws Exception {
		tearDownPlayer();
		feeds.stop();
		try (Stream<Path> files = Files.walk(feedsDir)) {
			// Reverse path order puts every file before its parent directory, so each directory is
			// already empty when File.delete reaches it; feedsDir/a/b.json goes before feedsDir/a.
			files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Writes the daily guide with its programmes starting at these minutes from now, as the app reads the clock. */
	private void guide(int... minutesFromNow) throws Exception {
		Time now = new Time();
		now.setToNow();
		String[] titles = { "Hit List", "Coastline Diaries", "Garage Anthems", "Pixel Pranksters" };
		String[] keys = { "hit-list", "coastline-diaries", "garage-anthems", "pixel-pranksters" };
		StringBuilder items = new StringBuilder();
		// Entry i starts at now plus the offset in milliseconds, so -30 gives now minus 1800000
		// ms; it takes the i-th title and key and a hashtag of the title without spaces, so at
		// most four offsets fit, and no offsets write an empty items array.
		for (int i = 0; i < minutesFromNow.length; i++)
			items.append(i == 0 ? "" : ",").append("{\"title\":\"" + titles[i] + "\",\"urlKey\":\"" + keys[i] + "\",\"hashtag\":\"#"
					+ titles[i].replace(" ", "") + "\",\"timestamp\":" + (now.toMillis(false) + minutesFromNow[i] * 60000L) + "}");
		// Overwrites the guide inside the copied feeds, so a later call in the same test replaces
		// the programmes the next open reads.
		Files.writeString(feedsDir.resolve("tv.media.example/res/tv.media.example/tvguide_feed.json"), "{\"items\":[" + items + "]}");
	}

	/** From the home screen, the menu's live item opens the live player, which plays the feed. */
	private SocialPlayerActivity openLive() throws Exception {
		// Closes any earlier player so only one SocialPlayerActivity is alive at a time.
		tearDownPlayer();
		if (home == null) {
			home = Robolectric.buildActivity(MainActivity.class).setup().get();
			final View progress = home.findViewById(R.id.progressContainer);
			// The home screen counts as loaded once its progress container is GONE, waiting up to
			// 20 seconds.
			AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE, 20000);
		}
		home.findViewById(R.id.menuIcon).performClick();
		final ViewGroup menu = (ViewGroup) home.findViewById(R.id.menu_list);
		AppTestSupport.waitFor(() -> menu.getChildCount() > 0, 10000);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (AppTestSupport.texts(menu.getChildAt(i)).contains("Diretta"))
				menu.getChildAt(i).performClick();
		// The click only records the intent with Robolectric's application shadow, so the player
		// activity is built here from that intent.
		Intent intent = nextStarted();
		assertEquals(SocialPlayerActivity.class.getName(), intent.getComponent().getClassName());
		player = Robolectric.buildActivity(SocialPlayerActivity.class, intent).setup();
		final SimplePlayer video = (SimplePlayer) player.get().findViewById(R.id.simplePlayer);
		// Waits up to 5 seconds for playback to start, then checks the player got the live stream
		// URL.
		AppTestSupport.waitFor(video::isPlaying, 5000);
		assertEquals(LIVE, video.getVideoUrl());
		return player.get();
	}

	private static Intent nextStarted() throws InterruptedException {
		final Intent[] started = new Intent[1];
		// Polls the application's started-activity queue for up to 10 seconds; the one-element
		// array carries the polled intent out of the lambda, and each call consumes the intent it
		// returns.
		AppTestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		return started[0];
	}

	/** Opens a toolbar popup and waits for its list. */
	private static ViewGroup popup(SocialPlayerActivity live, int button, int list) throws InterruptedException {
		live.findViewById(button).performClick();
		final ViewGroup container = (ViewGroup) live.findViewById(list);
		// A popup counts as open only once its list has a row, so a popup expected to stay empty
		// cannot be opened through this helper.
		AppTestSupport.waitFor(() -> container.getChildCount() > 0, 10000);
		return container;
	}

	private static String text(SocialPlayerActivity live, int id) {
		return ((TextView) live.findViewById(id)).getText().toString();
	}

	@Test
	public void livePlaysWithTheProgrammeOnAirItsCommentsOnFireAndTheGuide() throws Exception {
		// Starts 120 and 30 minutes ago and 60 and 120 minutes ahead: Coastline Diaries, the
		// latest start not after now, is on air.
		guide(-120, -30, 60, 120);
		final SocialPlayerActivity live = openLive();
		AppTestSupport.waitFor(() -> text(live, R.id.title).equals("Coastline Diaries"), 5000);

		ViewGroup guide = popup(live, R.id.epg, R.id.epgContainer);
		// All four programmes are listed, and only the on-air one is marked by a background.
		assertEquals(4, guide.getChildCount());
		assertEquals(Arrays.asList("Coastline Diaries"), marked(guide));
		// the on-air programme's comments feed is empty: the channel's comments are listed
		assertEquals(Arrays.asList("sample_fan01 Stasera si canta tutti insieme! #HitList", "demo_viewer7 Questa canzone è in loop da stamattina",
				"sample_fan01 Qualcuno sa il titolo del pezzo di apertura?"), AppTestSupport.texts(popup(live, R.id.comment, R.id.commentsContainer)));
		// Opening the comments put the on-air programme's hashtag into the message box.
		assertEquals("#CoastlineDiaries", text(live, R.id.messageBox));
		ViewGroup onFire = popup(live, R.id.onfire, R.id.onFireContainer);
		assertEquals(Arrays.asList("#GarageAnthems", "128 commenti", "#PixelPranksters", "57 commenti", "#CoastlineDiaries", "0 commenti"),
				AppTestSupport.texts(onFire));
		// a hashtag on fire opens its show's comments
		((ViewGroup) onFire.getChildAt(0)).getChildAt(0).performClick();
		final ViewGroup comments = (ViewGroup) live.findViewById(R.id.commentsContainer);
		AppTestSupport.waitFor(() -> AppTestSupport.texts(comments).contains("demo_viewer7 Il batterista è pazzesco #GarageAnthems"), 5000);
		assertEquals("#GarageAnthems", text(live, R.id.messageBox));

		final SimplePlayer video = (SimplePlayer) live.findViewById(R.id.simplePlayer);
		// Refresh stops playback at once; the player must start again within 5 seconds.
		live.findViewById(R.id.refreshButton).performClick();
		assertFalse(video.isPlaying());
		AppTestSupport.waitFor(video::isPlaying, 5000);
	}

	@Test
	public void onFireIsFetchedAgainAfterAFailedFetch() throws Exception {
		// Without the shows feed getOnFire throws IOException; once the same bytes are back it
		// must return three children, so the failed fetch is not kept.
		Path feed = feedsDir.resolve("tv.media.example/res/tv.media.example/shows_feed.json");
		byte[] json = Files.readAllBytes(feed);
		Files.delete(feed);
		assertThrows(IOException.class, () -> API.getInstance().getOnFire());
		Files.write(feed, json);
		assertEquals(3, API.getInstance().getOnFire().getChildren().size());
	}

	/** The titles of the guide entries shown as on air. */
	private static List<String> marked(ViewGroup guide) {
		// A row counts as on air when its first child has a background, and its title is read from
		// that child.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < guide.getChildCount(); i++) {
			View entry = ((ViewGroup) guide.getChildAt(i)).getChildAt(0);
			if (entry.getBackground() != null)
				titles.add(((TextView) entry.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void theProgrammeOnAirIsPickedByTimeAndAnEmptyGuideBreaksNothing() throws Exception {
		// after the last start, the last programme is on air
		guide(-180, -120, -60);
		// All three starts are past, so the last, Garage Anthems, is on air and its hashtag fills
		// the message box.
		final SocialPlayerActivity late = openLive();
		assertEquals(Arrays.asList("Garage Anthems"), marked(popup(late, R.id.epg, R.id.epgContainer)));
		popup(late, R.id.comment, R.id.commentsContainer);
		assertEquals("#GarageAnthems", text(late, R.id.messageBox));

		// before the first start, none is: no hashtag, the channel's title
		guide(30, 90);
		// Both starts are ahead, so nothing is on air: the message box stays empty and the title
		// shows the channel name.
		final SocialPlayerActivity early = openLive();
		popup(early, R.id.epg, R.id.epgContainer);
		popup(early, R.id.comment, R.id.commentsContainer);
		assertEquals("", text(early, R.id.messageBox));
		assertEquals("MTV", text(early, R.id.title));

		// an empty guide: no thread of the app crashes, the popup stays empty, the player plays on
		guide();
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run; the
		// previous handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			final SocialPlayerActivity none = openLive();
			// Clicked directly rather than through popup(), which would wait for rows that an
			// empty guide never produces.
			none.findViewById(R.id.epg).performClick();
			// Gives the app's threads 1.5 seconds to fail; the 3000 ms limit sits just above that.
			final long end = System.currentTimeMillis() + 1500;
			AppTestSupport.waitFor(() -> System.currentTimeMillis() > end, 3000);
			// Compared as a string so any collected throwable appears in the failure message.
			assertEquals("[]", crashes.toString());
			assertEquals(0, ((ViewGroup) none.findViewById(R.id.epgContainer)).getChildCount());
			assertTrue(((SimplePlayer) none.findViewById(R.id.simplePlayer)).isPlaying());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void aTweetSignsInFirstThenGoesStraightAndFacebookAndOtherShareCarryTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the preferences removes any stored sign-in, so the first tweet has to go
		// through the sign-in flow.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		twitter.statuses.clear();
		WebDialog.posts.clear();
		guide(-30, 60);
		final SocialPlayerActivity live = openLive();
		AppTestSupport.waitFor(() -> text(live, R.id.title).equals("Hit List"), 5000);
		// The share text built from the on-air title and hashtag; every share button below must
		// send exactly this.
		String message = "Sto guardando Hit List #HitList con l'app di www.tvchannel.example";

		// no token yet: the tweet waits for the sign-in, which opens the authorize page in the browser
		live.findViewById(R.id.comment).performClick();
		((EditText) live.findViewById(R.id.messageBox)).setText("#HitList che serata!");
		live.findViewById(R.id.sendMessageButton).performClick();
		// Sending without a sign-in starts PrepareRequestTokenActivity instead of posting.
		Intent signIn = nextStarted();
		assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
		ActivityController<PrepareRequestTokenActivity> auth = Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).setup();
		// Building that activity starts an ACTION_VIEW intent for the authorize page, and nothing
		// has been posted yet.
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(twitter.statuses.isEmpty());
		// the browser: the user allows the app and the page sends it back to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header, the app's callback URI,
		// can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// Checks the manifest routes the callback URI back to PrepareRequestTokenActivity.
		assertEquals(PrepareRequestTokenActivity.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Delivering the callback completes sign-in; the pending tweet is then posted, a toast
		// confirms it and the activity finishes.
		auth.newIntent(callback);
		AppTestSupport.waitFor(() -> "Commento inviato!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(Arrays.asList("#HitList che serata!"), twitter.statuses);
		assertTrue(auth.get().isFinishing());

		// signed in: the share popup's tweet goes straight
		ShadowToast.reset();
		// The toast was reset just above, so this wait sees a new toast; with the sign-in stored,
		// twitterShare posts the share message straight away.
		live.findViewById(R.id.share).performClick();
		live.findViewById(R.id.twitterShare).performClick();
		AppTestSupport.waitFor(() -> "Commento inviato!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(Arrays.asList("#HitList che serata!", message), twitter.statuses);

		live.findViewById(R.id.facebookShare).performClick();
		// facebookShare hands the same message to WebDialog as the post's description.
		assertEquals(message, WebDialog.posts.get(0).getString("description"));
		assertEquals("Posted story, id: 1", ShadowToast.getTextOfLatestToast());
		live.findViewById(R.id.otherShare).performClick();
		// otherShare starts an ACTION_SEND intent carrying the message as EXTRA_TEXT.
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Lets the app's threads run on for a while. */
	private static void settle() throws InterruptedException {
		// The condition is false until 1.5 seconds have passed, so waitFor keeps the app's threads
		// running that long, within its 3 second limit.
		final long end = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end, 3000);
	}

	@Test
	public void aGuideThatFailedLoadsWhenOpenedOverTheShareOnceAndReopenedCommentsShowTheirRowsOnce() throws Exception {
		// the guide is missing at the start: its load fails
		Files.delete(feedsDir.resolve("tv.media.example/res/tv.media.example/tvguide_feed.json"));
		// The guide file was deleted just before, so the toolbar's first guide load fails.
		final SocialPlayerActivity live = openLive();
		View toolbar = live.findViewById(R.id.simplePlayerToolbar);
		// Waits up to 10 seconds for the mEPGLoader thread to end, so the failed load is over
		// before the guide file returns.
		field("mEPGLoader", toolbar).join(10000);
		guide(-120, -30, 60);
		// over the share popup, the guide opened, closed and opened again loads now, hides the share popup and lists once
		live.findViewById(R.id.share).performClick();
		// Three clicks open, close and reopen the guide over the open share popup; the popup must
		// be hidden and the guide listed only once.
		for (int i = 0; i < 3; i++)
			live.findViewById(R.id.epg).performClick();
		assertEquals(View.GONE, live.findViewById(R.id.sharePopup).getVisibility());
		final ViewGroup guide = (ViewGroup) live.findViewById(R.id.epgContainer);
		AppTestSupport.waitFor(() -> guide.getChildCount() > 0, 10000);
		settle();
		// settle lets any repeated load finish, so a count of three shows the rows were added
		// once.
		assertEquals(3, guide.getChildCount());
		assertEquals(Arrays.asList("Coastline Diaries"), marked(guide));

		// the comments closed and opened again while their rows wait for the screen and the new load for the feeds: the rows show once
		live.findViewById(R.id.comment).performClick();
		// Waits up to 10 seconds for the mCommentsDisplayer thread of the first open to end before
		// closing the comments.
		field("mCommentsDisplayer", toolbar).join(10000);
		live.findViewById(R.id.comment).performClick();
		// The reload started by the next click is expected to block on this monitor; the loop
		// waits up to about 5 seconds (500 × 10 ms) for mCommentsLoader to be BLOCKED, then idling
		// the main looper runs the first open's pending work while the new load still waits.
		synchronized (API.getInstance()) {
			live.findViewById(R.id.comment).performClick();
			Thread reload = field("mCommentsLoader", toolbar);
			for (int i = 0; i < 500 && reload.getState() != Thread.State.BLOCKED; i++)
				Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		final ViewGroup comments = (ViewGroup) live.findViewById(R.id.commentsContainer);
		AppTestSupport.waitFor(() -> comments.getChildCount() > 0, 10000);
		// After the monitor is released the reload finishes; settle lets it run, and the three
		// comments must appear once, not twice.
		settle();
		assertEquals(Arrays.asList("sample_fan01 Stasera si canta tutti insieme! #HitList", "demo_viewer7 Questa canzone è in loop da stamattina",
				"sample_fan01 Qualcuno sa il titolo del pezzo di apertura?"), AppTestSupport.texts(comments));
	}

	// Reads the named private Thread field of SocialPlayerToolbar by reflection, giving the thread
	// the toolbar holds at that moment.
	private static Thread field(String name, View toolbar) throws Exception {
		Field f = SocialPlayerToolbar.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Thread) f.get(toolbar);
	}
}
