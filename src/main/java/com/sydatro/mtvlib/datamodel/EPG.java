package com.sydatro.mtvlib.datamodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV guide: one Day child per element of the feed's "days" array, in feed order.
 */
public class EPG extends ItemDescriptor {

	/**
	 * One day of the guide. "date" is the day's label as the feed gives it, and each element of
	 * "items" becomes an EPGEntry child, in feed order. The daily feed is a single Day.
	 */
	public static class Day extends ItemDescriptor {
		private String mDate;

		public Day(ItemDescriptor parent) {
			super(parent);
		}

		@Override
		public void fromJSON(JSONObject j) throws JSONException {
			super.fromJSON(j);
			mDate = j.optString("date");

			// A missing or empty "items" array leaves the day with no children list.
			JSONArray items = j.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					EPGEntry entry = new EPGEntry(this);
					entry.fromJSON(items.getJSONObject(i));
					addChild(entry);
				}
			}
		}

		public String getDate() {
			return mDate;
		}
	}

	public EPG(ItemDescriptor parent) {
		super(parent);
	}

	@Override
	public void fromJSON(JSONObject j) throws JSONException {
		super.fromJSON(j);

		// A missing or empty "days" array leaves the guide with an empty children list.
		JSONArray days = j.optJSONArray("days");
		setChildren(new ArrayList<ItemDescriptor>());
		if (days != null) {
			for (int i = 0; i < days.length(); i++) {
				Day day = new Day(this);
				day.fromJSON(days.getJSONObject(i));
				addChild(day);
			}
		}
	}
}
