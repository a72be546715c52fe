/*
 * Fetches JSON feeds over HTTP, turns them into descriptor trees, and keeps per-user favourites
 * and a watch list in SharedPreferences. Feed getters call buildUrl to fill the {p} slots of a URL
 * template, then getDocument to download the text, then getArrayOfObjects, getArrayOfDescriptors
 * or getSingleObject to parse it. Shows, categories, most recent and most viewed episodes, the
 * on-fire list, the app menu and the EPG are kept in static fields shared by the single instance
 * from getInstance until purgeCache clears them. getInstance must run first, because it also loads
 * the app menu that getAppMenu, getEPG and isMirriadEnabled read.
 */
package com.sydatro.mtvlib.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API {
	public static final String SERVER_NAME = "http://ondemand.media.example";
	
	private static String API_BASE = "/api";
	private static String API_URL = SERVER_NAME + API_BASE;
	private static String FORMAT = ".json";
	/**
	 * The braces are escaped because buildUrl hands this token to String.replaceFirst, which reads
	 * it as a regular expression.
	 */
	private static String PARAM_TEMPLATE = "\\{p\\}"; //each {p} is replaced in order by the given parameters
	
	/**
	 * The number of {p} slots in each template sets how many parameters its caller passes; for
	 * example, SHOW_SEASON_EPISODES takes a show id and then a season number.
	 */
	private static String SHOWS = API_URL + "/shows" + FORMAT;
	private static String SHOW_SEASONS = API_URL + "/shows/{p}/seasons" + FORMAT;
	private static String SHOW_EPISODES = API_URL + "/shows/{p}/episodes" + FORMAT;
	private static String SHOW_SEASON_EPISODES = API_URL + "/shows/{p}/seasons/{p}/episodes" + FORMAT;
	private static String EPISODE = API_URL + "/episodes/{p}" + FORMAT;
	private static String CATEGORIES = API_URL + "/categories" + FORMAT;
	private static String MOST_RECENT_EPISODES = API_URL + "/episodes/mostrecent" + FORMAT;
	private static String RELATED_EPISODES_BY_CATEGORY = API_URL + "/categories/{p}/relateds/{p}/episodes" + FORMAT;
	private static String MOST_VIEWED_EPISODES = API_URL + "/episodes/mostview" + FORMAT;	
	private static String MOST_RECENT_SHOWS = API_URL + "/shows/mostrecent" + FORMAT;
	
	/**
	 * These addresses are on other hosts and are used as they are or with a single {p} slot.
	 */
	private static String ON_FIRE = "http://tv.media.example/res/tv.media.example/shows_feed.json";
	private static String COMMENTS = "http://api.massrelevance.com/examplechannel/{p}.json?limit=10";
	private static String APP_MENU_FEED = "http://procedure.media.example/json/apps/media/1.3/feeds/media.json";
	private static String DAILY_EPG = "http://tv.media.example/res/tv.media.example/tvguide_feed.json";
	private static String MIDROLL_CUE_POINTS = "http://www.media.example/midroll-procedure/?umaid={p}";
	
		
	/**
	 * Static caches filled lazily by their getters; null means not yet loaded, and purgeCache
	 * resets them all to null.
	 */
	private static ItemDescriptor mOnFire;


	private static ItemDescriptor mShows;
	private static ItemDescriptor mMostRecentEpisodes;
	private static ItemDescriptor mCategories;
	private static ItemDescriptor mMostViewedEpisodes;
	private static AppMenu mAppMenu;
	private static EPG mEPG;
	
	private static API mInstance;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private API() {
	}			
	
	/**
	 * Synchronized so that concurrent first calls create one instance. The instance is stored
	 * before the menu download, so if getDocument or parsing throws, later calls return the
	 * instance without a menu, and getAppMenu then loads it on demand.
	 */
	public static synchronized API getInstance() throws MalformedURLException, JSONException, IOException {
		if (mInstance == null) {			
			mInstance = new API();
			//Load AppMenu
			JSONObject data = new JSONObject(mInstance.getDocument(APP_MENU_FEED));
			mAppMenu = new AppMenu();
			mAppMenu.fromJSON(data);			
		}
		
		return mInstance;
	}
	
	

	
	/**
	 * True only when a menu is loaded and its hipshop URL is non-empty. optString yields an empty
	 * string for a missing key, so an absent entry also gives false, as does a menu cleared by
	 * purgeCache.
	 */
	public boolean isMirriadEnabled() {
		boolean mirriadEnabled = false;
		if (mAppMenu != null) {
			String hipshopUrl = mAppMenu.getHipshopUrl();
			mirriadEnabled = (hipshopUrl != null && !hipshopUrl.equals(""));
		}
		return mirriadEnabled;
	}
	
	/**
	 * Clears every cached feed, including the app menu, so the next call to each getter downloads
	 * it again. Comments, seasons, daily EPG and single episodes are never cached, so this does
	 * not affect them.
	 */
	public static void purgeCache() {
		mShows = null;
		mMostRecentEpisodes = null;
		mCategories = null;
		mMostViewedEpisodes = null;
		mOnFire = null;
		mAppMenu = null;
		mEPG = null;
	}
	
	/**
	 * Makes end of stream sticky: once the wrapped stream returns -1 from an array read, every
	 * later array read returns -1 without touching it again. Only this read overload is guarded;
	 * single-byte read() passes straight through.
	 */
	public class DoneHandlerInputStream extends FilterInputStream {
	    private boolean done;
	    public DoneHandlerInputStream(InputStream in) {
	        super(in);
	    }
	    public int read(byte[] bytes, int offset, int length) throws IOException {
	        if (!done) {
	            int read = super.read(bytes, offset, length);
	            if (read != -1) return read;
	        }
	        done = true;
	        return -1;
	    }
	}
	
	/**
	 * Downloads the on-fire feed once and caches it. Each element of its items array becomes an
	 * OnFireShow child of a parentless root. A feed without items still yields and caches an empty
	 * root, so it is not fetched again until purgeCache.
	 */
	public ItemDescriptor getOnFire() throws MalformedURLException, IOException, JSONException {
		if (mOnFire == null) {			
			String content = getDocument(ON_FIRE);
			JSONObject jsonData = new JSONObject(content);
			mOnFire = new ItemDescriptor(null);
			JSONArray onfire = jsonData.optJSONArray("items");
			if (onfire != null) {
				for (int i = 0; i < onfire.length(); i++) { 
					JSONObject json = onfire.getJSONObject(i);				
					OnFireShow of = new OnFireShow(mOnFire);
					of.fromJSON(json);					
					mOnFire.addChild(of);
				}
			}
		}		
		return mOnFire;
	}
	
	/**
	 * Not cached: each call builds the URL from umaId, downloads a top-level JSON array and parses
	 * it into a fresh Comments object.
	 */
	public Comments getComments(String umaId) throws MalformedURLException, IOException, JSONException {
		Comments c = new Comments(null);
		String url = buildUrl(COMMENTS, PARAM_TEMPLATE, umaId);
		String content = getDocument(url);
		JSONArray data = new JSONArray(content);
		c.fromJSONArray(data);
		return c;
	}
	
	
	//Just an alias
	public ItemDescriptor getComments() throws MalformedURLException, IOException, JSONException {
		return getComments("examplechannel");
	}
	
	/**
	 * Cached after the first load; getArrayOfObjects drops shows whose isMobileEnabled is false.
	 */
	public ItemDescriptor getShows() throws MalformedURLException, JSONException, IOException {
		if (mShows == null) {			
			mShows = getArrayOfObjects(SHOWS, ItemType.ITEM_TYPE_SHOW);
		}
		return mShows;		
	}
	
	/**
	 * Reloads the menu when purgeCache or a failed first load left it null. It reads through the
	 * static mInstance, so getInstance must already have run.
	 */
	public AppMenu getAppMenu() throws MalformedURLException, JSONException, IOException {
		if (mAppMenu == null) {						
			JSONObject data = new JSONObject(mInstance.getDocument(APP_MENU_FEED));
			mAppMenu = new AppMenu();
			mAppMenu.fromJSON(data);					
		}
		return mAppMenu;
	}
	
	public ItemDescriptor getEPG() throws MalformedURLException, IOException, JSONException {
		// Reloaded whenever the cache is missing or has no children. Every menu item of type epg
		// is fetched in turn and replaces mEPG, so with several such items the last one wins; with
		// none, the previous value, possibly null, is returned.
		if (mEPG == null || mEPG.getChildren() == null || mEPG.getChildren().size()==0) {
			//Load EPG
			ArrayList<AppMenu.Item> items = getAppMenu().getItems();
			for (AppMenu.Item item : items) {
				if (item.getType() == AppMenu.AppMenuItemType.MENU_EPG) {
					String content = getDocument(item.getFeed());
					JSONObject data = new JSONObject(content);					
					mEPG = new EPG(null);
					mEPG.fromJSON(data);				
				}
			}
		}
		return mEPG;
	}
	
	/**
	 * Not cached: each call downloads the daily guide and parses it into a single EPG.Day.
	 */
	public ItemDescriptor getDailyEPG() throws MalformedURLException, IOException, JSONException {		
			String content = getDocument(DAILY_EPG);			
			JSONObject data = new JSONObject(content);					
			ItemDescriptor day = new EPG.Day(null);
			day.fromJSON(data);				
			
		return day;
	}
	
	/**
	 * Seasons and a show's episodes depend on the show id and are fetched on every call.
	 */
	public ItemDescriptor getShowSeasons(String showId) throws MalformedURLException, JSONException, IOException {
		String url = buildUrl(SHOW_SEASONS, PARAM_TEMPLATE, showId);
		ItemDescriptor seasons = getArrayOfObjects(url, ItemType.ITEM_TYPE_SEASON);
		return seasons;		
	}
	
	public ItemDescriptor getShowEpisodes(String showId) throws MalformedURLException, JSONException, IOException {
		String url = buildUrl(SHOW_EPISODES, PARAM_TEMPLATE, showId);
		ItemDescriptor episodes = getArrayOfObjects(url, ItemType.ITEM_TYPE_EPISODE);
		return episodes;		
	}
	
	public ItemDescriptor getSeasonEpisodes(String showId, String seasonNumber) throws MalformedURLException, JSONException, IOException {
		String url = buildUrl(SHOW_SEASON_EPISODES, PARAM_TEMPLATE, showId, seasonNumber);
		ItemDescriptor episodes = getArrayOfObjects(url, ItemType.ITEM_TYPE_EPISODE);				
		return episodes;
	}
	
	public ItemDescriptor getEpisode(String episodeId) throws MalformedURLException, JSONException, IOException {
		String url = buildUrl(EPISODE, PARAM_TEMPLATE, episodeId);
		ItemDescriptor episode = getSingleObject(url, ItemType.ITEM_TYPE_EPISODE);		
		return episode;
	}
	
	public ItemDescriptor getCategories() throws MalformedURLException, JSONException, IOException {
		if (mCategories == null) {			
			mCategories = getArrayOfObjects(CATEGORIES, ItemType.ITEM_TYPE_CATEGORY);				
		}
		return mCategories;
	}
	
	public ItemDescriptor getMostRecentEpisodes() throws MalformedURLException, JSONException, IOException {
		if (mMostRecentEpisodes == null) {			
			mMostRecentEpisodes = getArrayOfObjects(MOST_RECENT_EPISODES, ItemType.ITEM_TYPE_EPISODE);			
		}
		return mMostRecentEpisodes;
	}
	
	public ItemDescriptor getRelatedEpisodesByCategory(String showId, String episodeId) {
		String url = buildUrl(RELATED_EPISODES_BY_CATEGORY, PARAM_TEMPLATE, showId, episodeId);
		ItemDescriptor episodes = null;
		return episodes;
	}
	
	public ItemDescriptor getMostViewedEpisodes() throws MalformedURLException, JSONException, IOException {
		if (mMostViewedEpisodes == null) {			
			mMostViewedEpisodes = getArrayOfObjects(MOST_VIEWED_EPISODES, ItemType.ITEM_TYPE_EPISODE);
		}
		return mMostViewedEpisodes;
	}
	
	public ItemDescriptor getMostRecentShows() {
		ItemDescriptor shows = null;
		return shows;		
	}
	
	/**
	 * Both best-of getters take a full URL, not a template, and parse a top-level array through
	 * reflection.
	 */
	public ItemDescriptor getAllBestOf(String url) throws MalformedURLException, InstantiationException, IllegalAccessException, JSONException, IOException {
		return getArrayOfDescriptors(url, BestOfWrapper.class);		
	}
	
	public ItemDescriptor getBestOf(String url) throws MalformedURLException, InstantiationException, IllegalAccessException, JSONException, IOException {
		return getArrayOfDescriptors(url, BestOf.class);		
	}
	
	
	/**
	 * Returns cue points parsed as integers from a comma-separated body; for example, 30,120 gives
	 * [30, 120]. An empty body, or a download error that is only printed, returns null rather than
	 * an empty list.
	 */
	public ArrayList<Integer> getMidrollTimeArray(String umaId) {		
		ArrayList<Integer> midroll = null;
		String url = buildUrl(MIDROLL_CUE_POINTS, PARAM_TEMPLATE, umaId);
		String result;
		try {
			result = getDocument(url);
			if (result != null && !result.equals("")) {
				String cuePoints[] = result.split(",");
				midroll = new ArrayList<Integer>();
				for (String cuePoint : cuePoints) {
					midroll.add(Integer.parseInt(cuePoint));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return midroll;
	}
	
	/**
	 * Replaces one token match per parameter, left to right; for example, EPISODE with 77 gives
	 * /episodes/77.json under API_URL. Extra parameters change nothing, and too few leave a
	 * literal {p}. Each parameter is replacement text for replaceFirst, so a $ or \ in it is
	 * treated specially.
	 */
	private String buildUrl(String template, String token, String... parameters) {		
		String url = template;
		for (String parameter : parameters) {
			url = url.replaceFirst(token, parameter);
		}		
		return url;		
	}
	
	/**
	 * Synchronized, so downloads through this instance run one at a time. readLine drops line
	 * terminators, so a multi-line body comes back joined into one line, decoded with the platform
	 * default charset. getInputStream throws IOException on connection or HTTP error statuses
	 * before anything is read.
	 */
	public synchronized String getDocument(String url) throws IOException, MalformedURLException {
		URL documentUrl = new URL(url);
		
		HttpURLConnection urlConnection = (HttpURLConnection)documentUrl.openConnection();
		InputStream is = urlConnection.getInputStream();
		BufferedReader reader = null;
		try {
			StringBuilder bld = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(new DoneHandlerInputStream(is)));
			String line = reader.readLine();
			while (line != null) {
				bld.append(line);
				line = reader.readLine();
			}
			return bld.toString();				
		} finally {
			// The reader is closed first, then the raw connection stream, whether reading
			// succeeded or threw.
			if (reader != null) reader.close();
			is.close();
		}		
	}
	
	
	/**
	 * Parses a single JSON object into a new instance of type, which needs an accessible
	 * no-argument constructor for newInstance.
	 */
	public <T extends ItemDescriptor> T getDescriptor(String url, Class<T> type) throws MalformedURLException, JSONException, IOException, InstantiationException, IllegalAccessException {		
		JSONObject data = new JSONObject(getDocument(url));
		T desc = type.newInstance();
		desc.fromJSON(data);		
		return desc;
	}
	
	/**
	 * Each array element becomes a reflectively created child of a parentless root, with its
	 * parent set before fromJSON runs. Unlike getArrayOfObjects, this presets no children list and
	 * filters nothing.
	 */
	public <T extends ItemDescriptor> ItemDescriptor getArrayOfDescriptors(String url, Class<T> type) throws MalformedURLException, JSONException, IOException, InstantiationException, IllegalAccessException {
		JSONArray data = new JSONArray(getDocument(url));
		ItemDescriptor parent = new ItemDescriptor(null);	
		for (int i = 0; i < data.length(); i++) {
			JSONObject currentJson = data.getJSONObject(i);
			T current = type.newInstance();		
			current.setParent(parent);
			current.fromJSON(currentJson);			
			parent.addChild(current);
		}		
		return parent;
	}
	
	/**
	 * The root's children list is set up front, so an empty array still gives a non-null, empty
	 * list. itemType picks the concrete class for every element. Shows and seasons are dropped
	 * when isMobileEnabled is false, while episodes and categories are always kept. Any other
	 * itemType returns null at the first element, or an empty root if the array is empty.
	 */
	public ItemDescriptor getArrayOfObjects(String url, ItemType itemType) throws MalformedURLException, JSONException, IOException {
		JSONArray data = new JSONArray(getDocument(url));
		ItemDescriptor parent = new ItemDescriptor(null);	
		parent.setChildren(new ArrayList<ItemDescriptor>());
		for (int i = 0; i < data.length(); i++) {
			JSONObject currentJson = data.getJSONObject(i);
			boolean isMobileEnabled = true;
			ItemDescriptor current = null;
			switch (itemType) {
				case ITEM_TYPE_SHOW:
					current = new Show(parent);
					current.fromJSON(currentJson);
					isMobileEnabled = ((Show)(current)).isMobileEnabled();					
					break;
				case ITEM_TYPE_SEASON:
					current = new Season(parent);
					current.fromJSON(currentJson);
					isMobileEnabled = ((Season)(current)).isMobileEnabled();					
					break;
				case ITEM_TYPE_EPISODE:
					current = new Episode(parent);
					current.fromJSON(currentJson);
					break;
				case ITEM_TYPE_CATEGORY:
					current = new Category(parent);
					current.fromJSON(currentJson);
					break;
				default:
					return null;
			}		
			
			if (isMobileEnabled) {
				parent.addChild(current);	
			} else {
				//some items are not visible in the mobile library!
			}
		}		
		return parent;
	}
	
	
	/**
	 * Only the episode type is handled; for any other itemType the document is still downloaded,
	 * but null is returned.
	 */
	public ItemDescriptor getSingleObject(String url, ItemType itemType) throws JSONException, MalformedURLException, IOException {		
		JSONObject data = new JSONObject(getDocument(url));		
		ItemDescriptor current = null;
		switch (itemType) {
			case ITEM_TYPE_EPISODE:
				current = new Episode(null);
				current.fromJSON(data);
				break;
		}
		return current;
	}	
	
	
	//Gets all the shows and keeps those flagged as favourite
	public ItemDescriptor getFavourites(Context context) throws MalformedURLException, JSONException, IOException {		
		// Relies on getShows giving a non-null children list, which getArrayOfObjects sets. Every
		// child is cast to Show.
		ItemDescriptor tutti = getShows();		
		ItemDescriptor fav = new ItemDescriptor(null);
		for (int i = 0; i < tutti.getChildren().size(); i++) {
			Show show = (Show)tutti.getChildren().get(i);
			if (show.isFavourite(context)) {				
				fav.addChild(show);
			}
		}
		return fav;
	}
	
	/**
	 * This method checks if a show is stored as part of the favourites
	 */
	public boolean isShowFavourite(Context context, long showId) {
		// Favourites live in a private preferences file named after the package with .Favourites
		// appended, keyed by the show id in decimal.
		SharedPreferences favourites = context.getSharedPreferences(context.getPackageName() + ".Favourites", Context.MODE_PRIVATE);
		return favourites.getBoolean(Long.toString(showId), false);
	}
	
	/**
	 * Adds or removes a show from the favourites
	 */
	public void setShowFavourite(Context context, long showId, boolean value) {		
		SharedPreferences favourites = context.getSharedPreferences(context.getPackageName() + ".Favourites", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = favourites.edit();		
		// False removes the key rather than storing false, so only favourites are stored and a
		// missing key reads as false. apply writes asynchronously.
		if (value) {
			e.putBoolean(Long.toString(showId), value);
		} else {
			e.remove(Long.toString(showId));
		}
		e.apply();
	}

	/**
	 * This method gets all the items defined in the watchlist as a single ItemDescriptor.
	 * Please note: the saved time of each episode is stored under episodeId + "-time"
	 */
	public ItemDescriptor getWatchList(Context context) throws MalformedURLException, JSONException, IOException {		
		// Each saved episode has two keys: its id, holding the episode JSON, and its id plus
		// -time, holding the position.
		SharedPreferences watchlist = context.getSharedPreferences(context.getPackageName() + ".WatchList", Context.MODE_PRIVATE);
		ItemDescriptor list = new ItemDescriptor(null);
		for (String episodeId : watchlist.getAll().keySet()) {
			// Skips the position keys so that only episode JSON strings are parsed; a missing
			// position defaults to 0.
			if (episodeId.contains("-time")) {
				continue;
			}
			ItemDescriptor episode = new Episode(null);
			String episodeValue = watchlist.getString(episodeId, null);
			JSONObject json = new JSONObject(episodeValue);
			episode.fromJSON(json);
			((Episode)(episode)).setSavedTime(watchlist.getInt(episodeId + "-time", 0));
			list.addChild(episode);
		}		
		return list;
	}

	/**
	 * This method saves the episode details and time in the WatchList (stored as a pair: episodeId+timeIndex)
	 */
	public void saveInWatchList(Context context, String episodedetails, long episodeId, int savedTime) {
		SharedPreferences watchlist = context.getSharedPreferences(context.getPackageName() + ".WatchList", Context.MODE_PRIVATE);
		// For example, episode 42 saved at 130 writes key 42 with the details and key 42-time with
		// 130, overwriting any earlier save of that episode.
		watchlist.edit().putString(Long.toString(episodeId), episodedetails).putInt(Long.toString(episodeId) + "-time", savedTime).apply();						
	}

	/**
	 * This method deletes an episode from the WatchList 
	 */
	public void deleteFromWatchList(Context context, long episodeId) {
		SharedPreferences watchlist = context.getSharedPreferences(context.getPackageName() + ".WatchList", Context.MODE_PRIVATE);
		// Removes both keys written by saveInWatchList.
		watchlist.edit().remove(Long.toString(episodeId)).remove(Long.toString(episodeId) + "-time").apply();						
	}

}
