/*
 * Parses the app menu document into shared feed settings, an advertisement list and an ordered
 * list of menu items. fromJSON fills everything in one pass; callers then read feeds, ads or
 * items, and Item.getType maps each item's raw type string to an enum value. Calling fromJSON
 * again appends to the existing lists instead of replacing them.
 */
package com.sydatro.mtvlib.datamodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMenu {
	public enum AppMenuItemType { MENU_INVALID, MENU_HOME, MENU_VIDEO_LIST, MENU_VIDEO_MOST_VIEWED, MENU_VIDEO_CATEGORY, 
			MENU_MY_MTV, MENU_EPG, MENU_LIVE, MENU_WEBVIEW, MENU_APPLINK, MENU_BESTOF};
	
	/**
	 * Non-static inner class with no setters; the enclosing fromJSON writes its fields directly.
	 */
	public class Item {
		private String mTitle;
		private String mIconOff;
		private String mIconOn;
		private String mType;
		private String mFeed;
		private String mAndroidPackage;
				
		public String getTitle() {
			return mTitle;
		}
		public String getIconOff() {
			return mIconOff;
		}
		public String getIconOn() {
			return mIconOn;
		}
		
		public String getFeed() {
			return mFeed;
		}
		public String getAndroidPackage() {
			return mAndroidPackage;
		}
		
		/**
		 * Maps the stored type string to its enum by exact, case-sensitive match. Null, empty and
		 * unknown strings all give MENU_INVALID; for example, EPG is invalid while epg gives
		 * MENU_EPG.
		 */
		public AppMenuItemType getType() {
			if (mType==null || mType.equals("")) {
				return AppMenuItemType.MENU_INVALID;
			}
			
			switch (mType) {
				case "home": return AppMenuItemType.MENU_HOME;	
				case "videolisthome": return AppMenuItemType.MENU_VIDEO_LIST;
				case "videomostviewed": return AppMenuItemType.MENU_VIDEO_MOST_VIEWED;
				case "videocategory": return AppMenuItemType.MENU_VIDEO_CATEGORY;
				case "mymtv": return AppMenuItemType.MENU_MY_MTV;
				case "epg": return AppMenuItemType.MENU_EPG;
				case "live": return AppMenuItemType.MENU_LIVE;
				case "web": return AppMenuItemType.MENU_WEBVIEW;
				case "link": return AppMenuItemType.MENU_APPLINK;
				case "bestof": return AppMenuItemType.MENU_BESTOF;
				default:
					//Unimplemented types
					return AppMenuItemType.MENU_INVALID;
			}
		}
		
		
	}
	
	/**
	 * Kept in feed order; API.getEPG scans it for the epg entry.
	 */
	private ArrayList<Item> mItems = new ArrayList<Item>();	
	private String mHipshopUrl;
	private String mFeedRecent;
	private String mFeedShows;
	
	private ArrayList<Adv> mAdvs;
	
	public AppMenu() {
		mAdvs = new ArrayList<Adv>();
	}
		
	/**
	 * maindata, with feedrecent and feedshows, and items are required, so a missing one throws
	 * JSONException. hipshopurl, advs and every item field are optional and default to empty
	 * strings.
	 */
	public void fromJSON(JSONObject appMenu) throws JSONException {
		JSONObject mainData = appMenu.getJSONObject("maindata");
		mFeedRecent = mainData.getString("feedrecent");
		mFeedShows = mainData.getString("feedshows");
		mHipshopUrl = mainData.optString("hipshopurl");
		
		JSONArray ads = appMenu.optJSONArray("advs");
		if (ads != null) {
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				Adv adv = new Adv();
				adv.fromJSON(ad);
				mAdvs.add(adv);
			}
		}	
		
		
		JSONArray menuItems = appMenu.getJSONArray("items");
		for (int i = 0; i < menuItems.length(); i++) {
			JSONObject jsonItem = menuItems.getJSONObject(i);
			
			Item theItem = new Item();
			theItem.mTitle = jsonItem.optString("title");
			theItem.mIconOff = jsonItem.optString("icon_off");
			theItem.mIconOn = jsonItem.optString("icon_on");
			theItem.mType = jsonItem.optString("type");
			theItem.mFeed = jsonItem.optString("feed");			
			theItem.mAndroidPackage = jsonItem.optString("androidpackage");
			mItems.add(theItem);
		}	
	}

	public String getHipshopUrl() {
		return mHipshopUrl;
	}
	
	/**
	 * Returns the first ad whose position matches exactly, or null when none does.
	 */
	public Adv getAdv(String position) {
		for (Adv adv : mAdvs) {
			if (adv.getPosition().equals(position)) {
				return adv;
			}
		}
		return null;
	}
	
	public ArrayList<Adv> getAdvs() {
		return mAdvs;
	}

	public String getFeedRecent() {
		return mFeedRecent;
	}

	public String getFeedShows() {
		return mFeedShows;
	}

	public ArrayList<Item> getItems() {
		return mItems;
	}
}
