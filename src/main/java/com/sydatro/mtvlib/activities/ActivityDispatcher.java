/*
 * Static navigation helpers: each method builds an Intent for one screen, adds its extras and
 * starts it from the calling activity. goTo maps a menu item type to one of these helpers and
 * passes feed on as a URL, a package name or a feed extra. Most targets are started with
 * FLAG_ACTIVITY_NEW_TASK. goToHome and goToShows skip the launch when the caller already shows the
 * requested screen.
 */
package com.sydatro.mtvlib.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sydatro.mtvlib.datamodel.AppMenu;
import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.simpleplayer.SocialPlayerActivity;

public class ActivityDispatcher {

	/**
	 * @param caller
	 * @param itemType
	 * @param pageTitle
	 * @param feed
	 *            Used by Web View Activity as url and by App Link as package name
	 */
	public static void goTo(Activity caller, AppMenu.AppMenuItemType itemType, String pageTitle, String feed) {

		// Item types not listed fall to default and do nothing; only the live, web view, app link
		// and best-of cases use the feed argument.
		switch (itemType) {
		case MENU_HOME:
			goToHome(caller);
			break;
		case MENU_VIDEO_LIST:
			goToShows(caller, "alphabetical");
			break;
		case MENU_VIDEO_MOST_VIEWED:
			goToMostViewedEpisodes(caller);
			break;
		case MENU_VIDEO_CATEGORY:
			goToShows(caller, "category");
			break;
		case MENU_MY_MTV:
			goToMyMTV(caller);
			break;
		case MENU_EPG:
			goToEPG(caller);
			break;
		case MENU_LIVE:
			goToLiveStreaming(caller, feed);			
			break;
		case MENU_WEBVIEW:
			goToWebView(caller, pageTitle, feed);
			break;
		case MENU_APPLINK:
			ActivityDispatcher.goToAppLink(caller, feed);
			break;
		case MENU_BESTOF:
			goToBestOf(caller, feed);
			break;
		default:
			break;
		}
	}
	
	public static void goToBestOf(Activity caller, String feed) {
		Intent i = new Intent(caller, BestOfActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("feed", feed);
		caller.startActivity(i);
	}
	
	/**
	 * Launches the installed app's launch activity. If getLaunchIntentForPackage returns null, or
	 * the start throws ActivityNotFoundException, found stays false and the store details page for
	 * that package id opens instead.
	 */
	public static void goToAppLink(Activity caller, String packageName) {
		PackageManager packageManager = caller.getPackageManager();
		boolean found = false;
		try {
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				caller.startActivity(intent);
				found = true;
			}
		} catch (ActivityNotFoundException ex) {}
		
		// Fall back to the Play Store page of the app
		if (!found) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			caller.startActivity(i);
		}
	}

	public static void goToHome(Activity caller) {

		// Nothing happens when the caller is already MainActivity; otherwise CLEAR_TOP removes any
		// activities above an existing MainActivity in its task.
		if (!(caller instanceof MainActivity)) {
			Intent i = new Intent(caller, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			caller.startActivity(i);
		}

	}

	public static void goToShows(Activity caller, String mode) {
		String currentMode = null;

		// Returns early when the caller is a ShowsActivity opened with the same mode, e.g.
		// alphabetical to alphabetical, so the list is not reopened; a different mode starts a new
		// ShowsActivity.
		if (caller instanceof ShowsActivity) {
			currentMode = caller.getIntent().getStringExtra("mode");
			if(currentMode.equals(mode)) {
				return;				
			}
		} 
			
		Intent i = new Intent(caller, ShowsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("mode", mode);
		caller.startActivity(i);
	}

	public static void goToWebView(Activity caller, String pageTitle, String pageUri) {
		Intent i = new Intent(caller, WebViewActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("pageTitle", pageTitle);
		i.putExtra("pageUri", pageUri);
		caller.startActivity(i);
	}

	/**
	 * Passes the whole Show as one extra, which compiles only because Show is Serializable or
	 * Parcelable.
	 */
	public static void goToEpisodes(Activity caller, Show show) {
		Intent i = new Intent(caller, EpisodesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("show", show);

		caller.startActivity(i);
	}

	/**
	 * Sends the id and header URL as separate extras instead of a Show object.
	 */
	public static void goToEpisodes(Activity caller, String showId, String showTitle, String headerUrl) {
		Intent i = new Intent(caller, EpisodesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("showId", showId);
		i.putExtra("headerUrl", headerUrl);

		caller.startActivity(i);
	}

	public static void goToEpisodesByUrlkey(Activity caller, String urlKey) {
		Intent i = new Intent(caller, EpisodesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("urlKey", urlKey);

		caller.startActivity(i);
	}

	public static void goToMostViewedEpisodes(Activity caller) {
		Intent i = new Intent(caller, MostViewedEpisodesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		caller.startActivity(i);
	}
	
	public static void goToEPG(Activity caller) {
		Intent i = new Intent(caller, EPGActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		caller.startActivity(i);
	}
	
	public static void goToMyMTV(Activity caller) {
		Intent i = new Intent(caller, MyMTVActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		caller.startActivity(i);
	}
	
	/**
	 * Unlike the other targets, this launch sets no task flag; the feed becomes the videoUrl extra
	 * and the title is fixed to MTV.
	 */
	public static void goToLiveStreaming(Activity caller, String feed) {

		Intent i = new Intent(caller, SocialPlayerActivity.class);
		i.putExtra("videoUrl", feed);
		i.putExtra("title", "MTV");
		caller.startActivity(i);
	}
	
		
}
