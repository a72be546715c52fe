/*
 * Robolectric tests that drive the app's screens the way a user would, through the slide menu,
 * list tiles, spinners and the search box. A local FeedServer answers every feed, either from
 * stubs/feeds or from a temporary copy that a test edits first. Each screen opened by start is
 * recorded, so tearDown can destroy it, and most tests chain the same calls: menu or a tile click
 * yields the next intent, and open starts that intent's screen and waits until its progress view
 * is gone. Analytics hits collected by the tracker are polled by tracked. The last tests reach
 * into the disk cache and the image loader directly.
 */
package com.sydatro.mtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.sydatro.mtvlib.NewDownloadManager;
import com.sydatro.mtvlib.R;
import com.sydatro.mtvlib.activities.BaseActivity;
import com.sydatro.mtvlib.activities.BestOfActivity;
import com.sydatro.mtvlib.activities.BestOfDetailActivity;
import com.sydatro.mtvlib.activities.EPGActivity;
import com.sydatro.mtvlib.activities.EpisodesActivity;
import com.sydatro.mtvlib.activities.MainActivity;
import com.sydatro.mtvlib.activities.MostViewedEpisodesActivity;
import com.sydatro.mtvlib.activities.MyMTVActivity;
import com.sydatro.mtvlib.activities.ShowsActivity;
import com.sydatro.mtvlib.activities.WebViewActivity;
import com.sydatro.mtvlib.datamodel.API;
import com.sydatro.mtvlib.datamodel.ImageLoader;
import com.sydatro.simpleplayer.FWSimplePlayerActivity;
import com.sydatro.simpleplayer.SocialPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.FeedServer;

/** The app's screens, reached through its own navigation (slide menu, tiles, search) against the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The running feed server. copyFeeds, the cut-off download test and the empty-feeds test stop
	 * it and start a new one, so tearDown always stops whichever instance is current.
	 */
	private FeedServer feeds;
	/**
	 * Temporary feed directory made by copyFeeds or the empty-feeds test; stays null otherwise,
	 * and tearDown deletes it only when set.
	 */
	private Path copiedFeeds;
	/**
	 * Controllers of every screen started in this test, in start order, so tearDown can run each
	 * one through pause, stop and destroy.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Each test begins with AppTestSupport's reset of the API and an empty list of tracker
		// hits, so tracked matches only hits sent during this test.
		AppTestSupport.resetApi();
		EasyTracker.getInstance(RuntimeEnvironment.getApplication()).hits.clear();
		feeds = FeedServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Screens are torn down newest first, the reverse of how they were stacked.
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).pause().stop().destroy();
		feeds.stop();
		// The feeds.dir property is cleared so that a copy chosen by one test does not carry over
		// to the next.
		System.clearProperty("feeds.dir");
		if (copiedFeeds != null)
			FileUtils.deleteDirectory(copiedFeeds.toFile());
	}

	/**
	 * Starts the home screen through open, so callers get it with its data already loaded.
	 */
	private MainActivity home() throws Exception {
		return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	private static void loaded(Activity a) throws Exception {
		// The view is looked up once, before waiting. A screen without a progress container counts
		// as loaded straight away; otherwise the wait lasts until the view is GONE, with 20000 as
		// the limit.
		final View progress = a.findViewById(R.id.progressContainer);
		AppTestSupport.waitFor(() -> progress == null || progress.getVisibility() == View.GONE, 20000);
	}

	/** Starts the screen that an intent of the app names, as the system would, and waits for its data. */
	private <T extends Activity> T open(Class<T> c, Intent i) throws Exception {
		// open is start followed by loaded. Tests that expect an error dialog rather than data
		// call start directly.
		T a = start(c, i);
		loaded(a);
		return a;
	}

	private <T extends Activity> T start(Class<T> c, Intent i) {
		// The intent must name exactly the class being built, so a menu row or tile that sends the
		// user to a different screen fails here rather than later.
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible before it is
		// recorded for tearDown.
		ActivityController<T> screen = Robolectric.buildActivity(c, i).setup();
		screens.add(screen);
		return screen.get();
	}

	private static Intent next(Activity a) {
		// This consumes the intent, so a second call returns the following started activity. When
		// nothing was started, such as the Home row on the home screen, the result is null.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the slide menu and returns its rows. */
	private static ViewGroup openMenu(BaseActivity from) throws Exception {
		// The menu is opened through the action bar's own icon, and the list is searched on the
		// whole decor view because it is not inside the content view.
		from.getActionBar().getCustomView().findViewById(R.id.menuIcon).performClick();
		final ViewGroup list = (ViewGroup) from.getWindow().getDecorView().findViewById(R.id.menu_list);
		// Rows are filled asynchronously from the menu feed, so the list can still be empty right
		// after the click.
		AppTestSupport.waitFor(() -> list.getChildCount() > 0, 10000);
		return list;
	}

	/** Clicks the menu row with that label and returns the intent that it starts. */
	private static Intent menu(BaseActivity from, String label) throws Exception {
		ViewGroup list = openMenu(from);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are matched on the exact text of their menu_label view, and only the first
			// match is clicked.
			if (label.equals(((TextView) row.findViewById(R.id.menu_label)).getText().toString())) {
				row.performClick();
				return next(from);
			}
		}
		// Reaching here means no row carried the label, and the failure lists the labels that were
		// present.
		throw new AssertionError("no row " + label + " in " + AppTestSupport.texts(list));
	}

	/** The list tile (tagged with its index by the list generators) under root that shows text. */
	private static View tile(View root, String text) {
		// Depth-first search. A view counts as a tile only when its tag is an Integer and some
		// text under it equals text, so an outer container holding the same text is skipped unless
		// it is tagged. The first match in child order wins.
		if (root.getTag() instanceof Integer && AppTestSupport.texts(root).contains(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = tile(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void tracked(final String key, final String value) throws Exception {
		// Polls the tracker's hits until one has value under key. The hit list can grow on another
		// thread while it is being walked; the resulting ConcurrentModificationException only
		// makes that poll return false, and the next poll tries again.
		AppTestSupport.waitFor(() -> {
			try {
				for (java.util.Map<String, String> hit : EasyTracker.getInstance(RuntimeEnvironment.getApplication()).hits)
					if (value.equals(hit.get(key)))
						return true;
			} catch (java.util.ConcurrentModificationException e) {
			}
			return false;
		}, 20000);
	}

	private static List<String> texts(Activity a) {
		// Only texts inside the screen's R.id.container are compared, so the action bar and
		// spinners do not count.
		return AppTestSupport.texts(a.findViewById(R.id.container));
	}

	@Test
	public void slideMenuRowsComeFromTheMenuFeedAndEachTypeGoesWhereTheDispatcherSends() throws Exception {
		MainActivity home = home();
		// Row labels and their order come from the menu feed served locally. Opening the menu also
		// sends a "menu" event, which tracked checks next.
		assertEquals(Arrays.asList("Home", "Tutti gli show", "Categorie", "I più visti", "Preferiti", "Guida TV", "Diretta", "News",
				"Music Quiz", "Best of"), AppTestSupport.texts(openMenu(home)));
		tracked("&ea", "menu");
		// Clicking the overlay closes the menu again before the rows are tested one at a time.
		home.findViewById(R.id.overlay).performClick();

		// Home on the home screen starts nothing, so next returns null.
		assertNull(menu(home, "Home"));
		assertEquals("alphabetical", menu(home, "Tutti gli show").getStringExtra("mode"));
		// The Categorie intent is kept so it can open the shows screen further down.
		Intent categories = menu(home, "Categorie");
		assertEquals("category", categories.getStringExtra("mode"));
		assertEquals(MostViewedEpisodesActivity.class.getName(), menu(home, "I più visti").getComponent().getClassName());
		assertEquals(MyMTVActivity.class.getName(), menu(home, "Preferiti").getComponent().getClassName());
		assertEquals(EPGActivity.class.getName(), menu(home, "Guida TV").getComponent().getClassName());
		Intent live = menu(home, "Diretta");
		assertEquals(SocialPlayerActivity.class.getName(), live.getComponent().getClassName());
		// The live row hands the stream URL to the player as the videoUrl extra, and the Best of
		// row passes its hub feed as feed.
		assertEquals("http://tv.media.example/live/channel.m3u8", live.getStringExtra("videoUrl"));
		Intent best = menu(home, "Best of");
		assertEquals(BestOfActivity.class.getName(), best.getComponent().getClassName());
		assertEquals("http://ondemand.media.example/bestof/hub.json", best.getStringExtra("feed"));

		// from another screen, home brings the home screen back on top
		Intent back = menu(open(ShowsActivity.class, categories), "Home");
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Tests a single bit: FLAG_ACTIVITY_CLEAR_TOP must be set among the intent's flags,
		// whatever other flags are present.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void webMenuItemOpensItsPageWithItsTitle() throws Exception {
		Intent i = menu(home(), "News");
		assertEquals("News", i.getStringExtra("pageTitle"));
		WebViewActivity web = open(WebViewActivity.class, i);
		// The page is checked through the WebView shadow's last loaded URL, and the screen name
		// reported to the tracker is the page title.
		assertEquals("http://www.media.example/news/index.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		tracked("&cd", "News");
	}

	@Test
	public void linkMenuItemOpensTheStorePageUnlessTheAppIsInstalled() throws Exception {
		MainActivity home = home();
		Intent store = menu(home, "Music Quiz");
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// With no matching app on the device, the row opens an ACTION_VIEW intent on the store
		// listing.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.musicquiz", store.getDataString());

		ComponentName quiz = new ComponentName("com.example.musicquiz", "com.example.musicquiz.Start");
		// The quiz app is registered with the shadow package manager, together with a
		// MAIN/LAUNCHER filter, so the same row must now return the app's launch component instead
		// of the store page.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(quiz);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(quiz, launcher);
		assertEquals(quiz, menu(home, "Music Quiz").getComponent());
	}

	@Test
	public void searchOffersTheShowsThatMatchAndAPickOpensItsEpisodes() throws Exception {
		MainActivity home = home();
		home.getActionBar().getCustomView().findViewById(R.id.searchIcon).performClick();
		final AutoCompleteTextView box = (AutoCompleteTextView) home.getActionBar().getCustomView().findViewById(R.id.searchBox);
		// The adapter is attached only after the search icon is clicked, possibly later, so the
		// test waits for it.
		AppTestSupport.waitFor(() -> box.getAdapter() != null, 10000);
		box.setText("diar");
		final ListAdapter offers = box.getAdapter();
		// Filtering runs asynchronously, so the test waits until "diar" leaves exactly one offer.
		AppTestSupport.waitFor(() -> offers.getCount() == 1, 20000);
		// The offer's row is built from the adapter, because the drop-down is not shown in this
		// window, and clicking it must hide the box and open that show's episodes.
		View offer = offers.getView(0, null, (ViewGroup) box.getParent());
		assertEquals("Coastline Diaries", ((TextView) offer.findViewById(R.id.title)).getText().toString());

		offer.performClick();
		assertEquals(View.GONE, box.getVisibility());
		EpisodesActivity episodes = open(EpisodesActivity.class, next(home));
		assertEquals("Coastline Diaries", ((TextView) episodes.findViewById(R.id.showTitle)).getText().toString());
		assertTrue(texts(episodes).contains("Low Tide"));
		tracked("&ea", "search");
	}

	/** Restarts the feed stand-in on a copy of stubs/feeds, and returns the copy's root. */
	private Path copyFeeds() throws Exception {
		feeds.stop();
		Path dir = copiedFeeds = Files.createTempDirectory("feeds");
		FileUtils.copyDirectory(new File("stubs/feeds"), dir.toFile());
		System.setProperty("feeds.dir", dir.toString());
		feeds = FeedServer.start();
		return dir;
	}

	@Test
	public void searchListGrowsWhenTheFilterWidens() throws Exception {
		// The feed copy is edited before the home screen opens, so the search list is built from
		// the edited shows.json.
		Path shows = copyFeeds().resolve("ondemand.media.example/api/shows.json");
		String more = "[{\"id\":105,\"title\":\"Garage Days\",\"categoryId\":1,\"urlKey\":\"garage-days\"},"
				+ "{\"id\":106,\"title\":\"Gala Night\",\"categoryId\":1,\"urlKey\":\"gala-night\"},";
		// The first "[" is replaced with two new shows followed by a comma, so they come before
		// the original entries and the array stays valid.
		Files.write(shows, new String(Files.readAllBytes(shows), "UTF-8").replaceFirst("\\[", more).getBytes("UTF-8"));
		MainActivity home = home();
		home.getActionBar().getCustomView().findViewById(R.id.searchIcon).performClick();
		final AutoCompleteTextView box = (AutoCompleteTextView) home.getActionBar().getCustomView().findViewById(R.id.searchBox);
		AppTestSupport.waitFor(() -> box.getAdapter() != null, 10000);
		String[] typed = { "gar", "ga", "gal" };
		// Expected offer counts: "gar" gives 2 (Garage Days, Garage Anthems), widening to "ga"
		// adds Gala Night for 3, and "gal" leaves only Gala Night for 1. The middle step checks
		// that the list grows again after a narrower filter.
		int[] offered = { 2, 3, 1 };
		for (int i = 0; i < typed.length; i++) {
			box.setText(typed[i]);
			final int count = offered[i];
			AppTestSupport.waitFor(() -> box.getAdapter().getCount() == count, 20000);
			// in a shown window the box opens its drop-down itself; Robolectric's window stays GONE
			box.showDropDown();
			AppTestSupport.waitFor(() -> box.isPopupShowing(), 1000);
		}
	}

	@Test
	public void showsAlphabeticallyAndByCategoryWithTheSpinner() throws Exception {
		MainActivity home = home();
		// the noMobile show is dropped in both lists
		ShowsActivity all = open(ShowsActivity.class, menu(home, "Tutti gli show"));
		assertEquals(Arrays.asList("COASTLINE DIARIES", "GARAGE ANTHEMS", "PIXEL PRANKSTERS"), texts(all));
		tracked("&cd", "shows");

		ShowsActivity byCategory = open(ShowsActivity.class, menu(home, "Categorie"));
		Spinner spinner = (Spinner) byCategory.findViewById(R.id.spinner);
		// The category spinner holds 3 entries with Musica first, and the list starts out filtered
		// to that category.
		assertEquals(3, spinner.getCount());
		assertEquals("Musica", spinner.getItemAtPosition(0).toString());
		assertEquals(Arrays.asList("GARAGE ANTHEMS"), texts(byCategory));
		// Picking the second category reloads asynchronously, and the screen is tracked under that
		// category's name.
		spinner.setSelection(1);
		AppTestSupport.waitFor(() -> texts(byCategory).equals(Arrays.asList("COASTLINE DIARIES")), 20000);
		tracked("&cd", "categories-Reality");
	}

	@Test
	public void episodesBySeasonAndTheExpiredOneIsMarkedAndDoesNotPlay() throws Exception {
		ShowsActivity shows = open(ShowsActivity.class, menu(home(), "Tutti gli show"));
		tile(shows.findViewById(R.id.container), "GARAGE ANTHEMS").performClick();
		final EpisodesActivity garage = open(EpisodesActivity.class, next(shows));
		final Spinner seasons = (Spinner) garage.findViewById(R.id.spinner);
		// Garage Anthems has two seasons. Season 1 holds both First Gig and Basement Tapes; season
		// 2 lists the show title and On the Road.
		assertEquals(2, seasons.getCount());
		AppTestSupport.waitFor(() -> texts(garage).contains("First Gig"), 20000);
		assertTrue(texts(garage).contains("Basement Tapes"));
		seasons.setSelection(1);
		AppTestSupport.waitFor(() -> texts(garage).equals(Arrays.asList("Garage Anthems", "On the Road")), 20000);
		tracked("&cd", "show-Garage Anthems-season2");

		// the noMobile season 2 is dropped; episode 5102 is past its stop time
		tile(shows.findViewById(R.id.container), "COASTLINE DIARIES").performClick();
		final EpisodesActivity coast = open(EpisodesActivity.class, next(shows));
		assertEquals(1, ((Spinner) coast.findViewById(R.id.spinner)).getCount());
		AppTestSupport.waitFor(() -> texts(coast).contains("Lighthouse Night"), 20000);
		View expired = tile(coast.findViewById(R.id.container), "Lighthouse Night");
		assertEquals(View.VISIBLE, expired.findViewById(R.id.expiredView).getVisibility());
		// performClick returns false when no click listener is set, which proves the expired tile
		// cannot start playback.
		assertFalse(expired.performClick());
		View playable = tile(coast.findViewById(R.id.container), "Low Tide");
		assertEquals(View.GONE, playable.findViewById(R.id.expiredView).getVisibility());
		assertTrue(playable.hasOnClickListeners());
	}

	@Test
	public void aSeasonPickedBeforeTheLastOneLoadedShowsOnlyItsEpisodes() throws Exception {
		ShowsActivity shows = open(ShowsActivity.class, menu(home(), "Tutti gli show"));
		tile(shows.findViewById(R.id.container), "GARAGE ANTHEMS").performClick();
		final EpisodesActivity garage = open(EpisodesActivity.class, next(shows));
		AppTestSupport.waitFor(() -> texts(garage).contains("First Gig"), 20000);
		Spinner seasons = (Spinner) garage.findViewById(R.id.spinner);
		// The listener is called directly for season 2 and then season 1 in a row, so season 2's
		// load can still be running when season 1 is asked for. A late season 2 result must not
		// replace season 1's episodes.
		seasons.getOnItemSelectedListener().onItemSelected(seasons, null, 1, 1);
		seasons.getOnItemSelectedListener().onItemSelected(seasons, null, 0, 0);
		loaded(garage);
		// The pause gives any late season load time to land before the list is compared.
		Thread.sleep(2000);
		AppTestSupport.waitFor(() -> true, 0);
		assertEquals(Arrays.asList("Garage Anthems", "Basement Tapes", "Garage Anthems", "First Gig"), texts(garage));
	}

	@Test
	public void episodesByAnEmptyShowIdAndAUrlKey() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EpisodesActivity.class);
		// showId is the empty string, so the screen has to find the show through urlKey.
		final EpisodesActivity episodes = open(EpisodesActivity.class, i.putExtra("showId", "").putExtra("urlKey", "pixel-pranksters"));
		AppTestSupport.waitFor(() -> texts(episodes).contains("The Fake Boss"), 20000);
		assertEquals("Ogni mercoledì alle 20:30", ((TextView) episodes.findViewById(R.id.primeTime)).getText().toString());
	}

	@Test
	public void myMTVListsTheFavouritesOnceOnOpeningAndOnReturning() throws Exception {
		MainActivity home = home();
		// A favourite is written straight into the preferences file named after the package, in
		// mode 0. Key "101" is the show that later shows as GARAGE ANTHEMS.
		home.getSharedPreferences(home.getPackageName() + ".Favourites", 0).edit().putBoolean("101", true).commit();
		Intent i = menu(home, "Preferiti");
		MyMTVActivity mymtv = null;
		for (int pass = 0; pass < 2; pass++) {
			// the screen's first frame comes before the favourites, as with a slow feed
			synchronized (API.class) {
				if (pass == 0)
					mymtv = start(MyMTVActivity.class, i);
				else
					screens.get(screens.size() - 1).pause().resume();
				mymtv.getWindow().getDecorView().requestLayout();
				AppTestSupport.waitFor(() -> true, 0);
			}
			loaded(mymtv);
			// The pause lets any second load finish, so a duplicated entry would show up in the
			// assertion.
			Thread.sleep(2000);
			AppTestSupport.waitFor(() -> true, 0);
			assertEquals(Arrays.asList("GARAGE ANTHEMS"), texts(mymtv));
		}
	}

	@Test
	public void favouriteStarsToggleAndMyMTVListsFavouritesAndStartedVideos() throws Exception {
		MainActivity home = home();
		ShowsActivity shows = open(ShowsActivity.class, menu(home, "Tutti gli show"));
		View garage = tile(shows.findViewById(R.id.container), "GARAGE ANTHEMS");
		ImageView star = (ImageView) garage.findViewById(R.id.favButton);
		assertFalse(star.isSelected());
		star.performClick();
		assertTrue(star.isSelected());
		// The tracker event label is "add" followed by the show title.
		tracked("&el", "add Garage Anthems");

		// the episodes screen shows the same star, and toggles it off and on again
		garage.performClick();
		EpisodesActivity episodes = open(EpisodesActivity.class, next(shows));
		ImageView episodesStar = (ImageView) episodes.findViewById(R.id.favButton);
		assertTrue(episodesStar.isSelected());
		episodesStar.performClick();
		assertFalse(episodesStar.isSelected());
		episodesStar.performClick();
		// After off and on again, the preferences hold only key 101 set to true.
		assertEquals("{101=true}", home.getSharedPreferences(home.getPackageName() + ".Favourites", 0).getAll().toString());

		// what the episode player saves (API.saveInWatchList) is listed under "Video iniziati"
		String json = API.getInstance().getEpisode("5001").toJSON().toString();
		// Saves episode 5001's JSON through saveInWatchList, the same call the player makes, so
		// the second spinner page has a started video to list.
		API.getInstance().saveInWatchList(home, json, 5001, 42);
		final MyMTVActivity mymtv = open(MyMTVActivity.class, menu(home, "Preferiti"));
		AppTestSupport.waitFor(() -> texts(mymtv).equals(Arrays.asList("GARAGE ANTHEMS")), 20000);
		tracked("&cd", "mymtv-Programmi Preferiti");
		((Spinner) mymtv.findViewById(R.id.spinner)).setSelection(1);
		AppTestSupport.waitFor(() -> texts(mymtv).contains("Basement Tapes"), 20000);
		// Deleting the watch list empties it; the noWatchLater view then becomes visible and the
		// container holds no texts.
		mymtv.findViewById(R.id.delete).performClick();
		AppTestSupport.waitFor(() -> mymtv.findViewById(R.id.noWatchLater).getVisibility() == View.VISIBLE, 20000);
		assertTrue(texts(mymtv).isEmpty());
	}

	@Test
	public void mostViewedEpisodesInFeedOrder() throws Exception {
		MostViewedEpisodesActivity mostViewed = open(MostViewedEpisodesActivity.class, menu(home(), "I più visti"));
		// Each episode tile shows the show title followed by the episode title, so six texts stand
		// for three episodes in feed order.
		assertEquals(Arrays.asList("Garage Anthems", "Basement Tapes", "Coastline Diaries", "Low Tide", "Garage Anthems", "First Gig"),
				texts(mostViewed));
		tracked("&cd", "episodes-mostviewed-ever");
	}

	@Test
	public void tvGuideShowsTheDaysTheirEntriesAndOpensAnOnDemandShow() throws Exception {
		final EPGActivity guide = open(EPGActivity.class, menu(home(), "Guida TV"));
		ViewGroup days = (ViewGroup) guide.findViewById(R.id.daysContainer);
		// Day labels come from the guide feed, in Italian, in the order served.
		assertEquals(Arrays.asList("LUN 12 MAG", "MAR 13 MAG", "MER 14 MAG"), AppTestSupport.texts(days));
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		final ViewGroup entries = (ViewGroup) guide.findViewById(R.id.entriesContainer);
		// Start times are formatted with the JVM's default time zone, the same way the screen
		// renders them, so the assertion holds in any zone. Only the first five texts are
		// compared: the first two entries and the link to the on-demand show.
		assertEquals(Arrays.asList(hhmm.format(new Date(1747065600000L)), "Hit List", hhmm.format(new Date(1747071000000L)),
				"Coastline Diaries", "Guarda il programma"), AppTestSupport.texts(entries).subList(0, 5));

		tile(days, "MER 14 MAG").performClick();
		assertEquals(Arrays.asList(hhmm.format(new Date(1747238400000L)), "Hit List", hhmm.format(new Date(1747249200000L)),
				"Pixel Pranksters", "Guarda il programma"), AppTestSupport.texts(entries));
		// Picking the third day sends an "open-3" event label.
		tracked("&el", "open-3");
		// An entry with no on-demand show has no click listener, so performClick returns false.
		assertFalse(tile(entries, "Hit List").performClick());
		tile(entries, "Pixel Pranksters").performClick();
		final EpisodesActivity show = open(EpisodesActivity.class, next(guide));
		AppTestSupport.waitFor(() -> texts(show).contains("The Fake Boss"), 20000);
		assertEquals("Pixel Pranksters", ((TextView) show.findViewById(R.id.showTitle)).getText().toString());

		// the noMobile show of the guide is not on this device
		tile(days, "MAR 13 MAG").performClick();
		tile(entries, "Night Shift Kitchen").performClick();
		// start is used instead of open because this screen shows the rights error dialog instead
		// of loading episodes, and the test waits for that dialog.
		start(EpisodesActivity.class, next(guide));
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(guide.getString(R.string.rights_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bestOfGroupExpandsToItsItemsAndAClipGoesToPlayback() throws Exception {
		final BestOfActivity hub = open(BestOfActivity.class, menu(home(), "Best of"));
		final ListView list = (ListView) hub.findViewById(R.id.list);
		AppTestSupport.waitFor(() -> list.getAdapter() != null, 20000);
		final ListAdapter groups = list.getAdapter();
		assertEquals(2, groups.getCount());
		// Tapping position 1 moves that group to position 0 and expands it, which is why its items
		// are then read from row 0.
		list.performItemClick(groups.getView(1, null, list), 1, 1);
		// the tapped group moves on top and opens with its items
		AppTestSupport.waitFor(() -> AppTestSupport.texts(groups.getView(0, null, list)).contains("Gli scherzi più riusciti"), 20000);
		assertEquals(Arrays.asList("Pixel Pranksters", "Gli scherzi più riusciti", "Le vittime più incredule."),
				AppTestSupport.texts(groups.getView(0, null, list)));
		assertEquals(Arrays.asList("Garage Anthems"), AppTestSupport.texts(groups.getView(1, null, list)));

		// The clip group tile is clicked inside the expanded row view returned by the adapter.
		tile(groups.getView(0, null, list), "Gli scherzi più riusciti").performClick();
		final BestOfDetailActivity detail = open(BestOfDetailActivity.class, next(hub));
		assertEquals("Pixel Pranksters", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("Gli scherzi più riusciti", ((TextView) detail.findViewById(R.id.pageDescription)).getText().toString());
		ViewGroup clips = (ViewGroup) detail.findViewById(R.id.list);
		assertEquals(Arrays.asList("Il capo finto", "Un ologramma in ufficio."), AppTestSupport.texts(clips));
		tile(clips, "Il capo finto").performClick();
		// The player intent is started asynchronously after the click, so the test waits for it
		// before taking it with next.
		AppTestSupport.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000);
		Intent play = next(detail);
		assertEquals(FWSimplePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("Il capo finto", play.getStringExtra("title"));
		// The title is passed through, and the stream URL is the on-demand HLS address of clip
		// 2003.
		assertEquals("http://ondemand.media.example/hls/2003.m3u8", play.getStringExtra("videoUri"));
		tracked("&cd", "clip-Pixel Pranksters-Il capo finto");
	}

	@Test
	public void anUnreachableBestOfFeedShowsTheError() throws Exception {
		Intent best = menu(home(), "Best of");
		// The menu intent is taken while the server runs; the server is then stopped before the
		// Best of screen loads its hub feed, so the fetch fails and the generic error dialog
		// appears.
		feeds.stop();
		BestOfActivity hub = start(BestOfActivity.class, best);
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(hub.getString(R.string.generic_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A new start of the disk cache (the singleton made again), on this test's application. */
	private static NewDownloadManager restartDownloadManager() throws Exception {
		// The static mSingleton field is set to null through reflection, so getInstance builds a
		// new manager that init then binds to this test's application.
		Field singleton = NewDownloadManager.class.getDeclaredField("mSingleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		NewDownloadManager.getInstance().init(RuntimeEnvironment.getApplication());
		return NewDownloadManager.getInstance();
	}

	private static byte[] read(InputStream in) throws Exception {
		// openResource gives null when it has nothing to serve, and read passes that null through,
		// so tests can assertNull on a miss.
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole stream is copied and then closed, since every caller needs the full bytes.
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void imagesComeThroughTheDiskCacheUntilExpiryAndANewCacheVersionFlushesIt() throws Exception {
		NewDownloadManager cache = restartDownloadManager();
		ShowsActivity shows = open(ShowsActivity.class, menu(home(), "Tutti gli show"));
		final ImageView image = (ImageView) tile(shows.findViewById(R.id.container), "GARAGE ANTHEMS").findViewById(R.id.image);
		// Waiting for a bitmap on the tile means the image has been fetched, and so has passed
		// through the disk cache.
		AppTestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000);
		String url = "http://ondemand.media.example/images/shows/garage-anthems.png", shortLived = "http://ondemand.media.example/bestof/img/clip2001.png";
		byte[] png = Files.readAllBytes(Paths.get("stubs/feeds/ondemand.media.example/images/shows/garage-anthems.png"));
		// The clip image is fetched with a one-second lifetime, so it is the entry meant to
		// expire.
		byte[] clipPng = read(cache.openResource(shortLived, NewDownloadManager.DATE_ONE_SECOND));

		// with the server gone, what was fetched is served from the cache until it expires
		feeds.stop();
		// With the server stopped, both images can only come from the disk cache.
		assertArrayEquals(png, read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));
		assertArrayEquals(clipPng, read(cache.openResource(shortLived, NewDownloadManager.DATE_ONE_MONTH)));
		// The wait exceeds the clip's one-second lifetime. The inner cache's private cleanUp is
		// then run through reflection, which evicts the expired clip while the month-long image
		// stays.
		Thread.sleep(1100);
		Field inner = NewDownloadManager.class.getDeclaredField("mCache");
		inner.setAccessible(true);
		Method cleanUp = inner.getType().getDeclaredMethod("cleanUp");
		cleanUp.setAccessible(true);
		cleanUp.invoke(inner.get(cache));
		assertNull(read(cache.openResource(shortLived, NewDownloadManager.DATE_ONE_MONTH)));
		assertArrayEquals(png, read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));

		// a cache left by another cacheVersion is flushed on the next start
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// Renaming the version directory from cache-v1 to cache-v0 stands for a cache left by
		// another version. The next start must empty raw and create cache-v1 again, and with the
		// server gone the image is then a miss.
		assertTrue(new File(dir, "cache-v1").renameTo(new File(dir, "cache-v0")));
		cache = restartDownloadManager();
		assertEquals(0, new File(dir, "raw").list().length);
		assertNull(read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));
		assertTrue(new File(dir, "cache-v1").exists());
	}

	@Test
	public void aDownloadCutOffByTheNetworkIsNotServedFromTheCacheLater() throws Exception {
		NewDownloadManager cache = restartDownloadManager();
		// a server that resets the connection after the first 500 bytes of each answer
		final ServerSocket cutting = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket c = cutting.accept();
					c.getInputStream().read(new byte[4096]);
					// The header promises 100000 bytes but only 500 follow. SO_LINGER with a zero
					// timeout makes close reset the connection instead of ending it normally, so
					// the client sees a broken download.
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
					c.getOutputStream().write(new byte[500]);
					Thread.sleep(200);
					c.setSoLinger(true, 0);
					c.close();
				}
			} catch (Exception e) {
			}
		}).start();
		// The proxy port is pointed at the cutting server, so the image request below goes there
		// in place of the feed server.
		System.setProperty("http.proxyPort", Integer.toString(cutting.getLocalPort()));
		String url = "http://ondemand.media.example/images/shows/garage-anthems.png";
		// Opening and closing the stream is enough to start the download that the reset then cuts
		// short.
		cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH).close();
		cutting.close();

		// the next start, with the feeds back, fetches the whole image
		feeds.stop();
		feeds = FeedServer.start();
		cache = restartDownloadManager();
		byte[] png = Files.readAllBytes(Paths.get("stubs/feeds/ondemand.media.example/images/shows/garage-anthems.png"));
		// After a fresh start with the feeds back, the image must match the file byte for byte,
		// which fails if the truncated 500 bytes were cached.
		assertArrayEquals(png, read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));
	}

	private static ImageView sized(int width, int height) {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// Laying the view out gives it a size without a window, which the loader needs to scale
		// against.
		view.layout(0, 0, width, height);
		return view;
	}

	@Test
	public void theImageLoaderKeepsTheAspectRatioAndStartsAgainAfterEnd() throws Exception {
		restartDownloadManager();
		ImageLoader loader = new ImageLoader();
		// nothing asked yet, or already cancelled: cancelling does nothing
		loader.cancelLoading();
		loader.cancelLoading();
		// a 320x180 image in a 200x50 view is scaled down to cover it, still 16:9
		final ImageView wide = sized(200, 50), square = sized(80, 80);
		loader.loadImage(wide, "http://ondemand.media.example/images/shows/garage-anthems.png");
		loader.end();
		AppTestSupport.waitFor(() -> wide.getDrawable() != null, 10000);
		// Scale to cover is max(200/320, 50/180) = 0.625, so 320x180 becomes 200 by 112.5, rounded
		// to 113.
		assertEquals(200, ((BitmapDrawable) wide.getDrawable()).getBitmap().getWidth());
		assertEquals(113, ((BitmapDrawable) wide.getDrawable()).getBitmap().getHeight());
		// the workers stopped at the end; a new request starts them again
		Thread.sleep(300);
		loader.loadImage(square, "http://ondemand.media.example/images/shows/pixel-pranksters.png");
		AppTestSupport.waitFor(() -> square.getDrawable() != null, 10000);
		loader.cancelLoading();
	}

	@Test
	public void afterACacheVersionChangeTheNextStartsKeepTheCache() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// An empty cache-v0 file marks an older cache version for the first start.
		assertTrue(new File(dir, "cache-v0").createNewFile());
		NewDownloadManager cache = restartDownloadManager();
		String url = "http://ondemand.media.example/images/shows/garage-anthems.png";
		byte[] png = Files.readAllBytes(Paths.get("stubs/feeds/ondemand.media.example/images/shows/garage-anthems.png"));
		assertArrayEquals(png, read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));
		// The second start must keep what the first one stored, so the image is still served after
		// the server stops.
		cache = restartDownloadManager();
		feeds.stop();
		assertArrayEquals(png, read(cache.openResource(url, NewDownloadManager.DATE_ONE_MONTH)));
		// Only names starting with cache-v are listed; exactly one, cache-v1, must remain, meaning
		// the old marker is gone.
		assertArrayEquals(new String[] { "cache-v1" }, dir.list((d, name) -> name.startsWith("cache-v")));
	}

	@Test
	public void emptyFeedArraysGiveEmptyScreensAndAnUnreachableMenuFeedClosesTheMenu() throws Exception {
		feeds.stop();
		// Assigning copiedFeeds at the same time lets tearDown delete the edited copy.
		Path dir = copiedFeeds = Files.createTempDirectory("feeds");
		FileUtils.copyDirectory(new File("stubs/feeds"), dir.toFile());
		Path api = dir.resolve("ondemand.media.example/api");
		// Each feed is emptied in turn: most viewed, season 1 of show 103, a category with no
		// shows, and a guide with no days.
		Files.write(api.resolve("episodes/mostview.json"), "[]".getBytes());
		Files.write(api.resolve("shows/103/seasons/1/episodes.json"), "[]".getBytes());
		Files.write(api.resolve("categories.json"), "[{\"id\":3,\"title\":\"Comedy\",\"shows\":[]}]".getBytes());
		Files.write(dir.resolve("tv.media.example/res/tv.media.example/tvguide_week.json"), "{\"days\":[]}".getBytes());
		System.setProperty("feeds.dir", dir.toString());
		feeds = FeedServer.start();

		MainActivity home = home();
		assertTrue(texts(open(MostViewedEpisodesActivity.class, menu(home, "I più visti"))).isEmpty());
		assertTrue(texts(open(ShowsActivity.class, menu(home, "Categorie"))).isEmpty());
		EPGActivity guide = open(EPGActivity.class, menu(home, "Guida TV"));
		assertEquals(0, ((ViewGroup) guide.findViewById(R.id.daysContainer)).getChildCount());
		ShowsActivity shows = open(ShowsActivity.class, menu(home, "Tutti gli show"));
		tile(shows.findViewById(R.id.container), "PIXEL PRANKSTERS").performClick();
		final EpisodesActivity episodes = open(EpisodesActivity.class, next(shows));
		// The episodes screen is tracked as season 1 even though that season has no episodes.
		tracked("&cd", "show-Pixel Pranksters-season1");
		AppTestSupport.waitFor(() -> episodes.findViewById(R.id.progressContainer).getVisibility() == View.GONE, 20000);
		assertTrue(texts(episodes).isEmpty());
		// An empty feed is not an error, so no dialog has appeared up to here.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the menu feed cannot be read when a screen first opens its menu: the error shows and the menu closes
		API.purgeCache();
		feeds.stop();
		guide.getActionBar().getCustomView().findViewById(R.id.menuIcon).performClick();
		// The wait ends only when the error dialog is up and the menu list has been removed from
		// the decor view.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& guide.getWindow().getDecorView().findViewById(R.id.menu_list) == null, 10000);
	}
}
