/*
 * Serializable record for one video, outside the ItemDescriptor tree, that maps to and from a JSON
 * object with the same key names in both directions.
 */
package com.sydatro.mtvlib.datamodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDescriptor implements Serializable {
	private long mID;
	private long mEpisodeID;
	private long mModificationTimestamp;
	private String mUrlKey;
	private String mTitle;
	private String mDescription;
	private String mKeywords;
	private String mUmaString;

	/*
	 * Loads data from the JSON
	 */
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// id, episodeId and umaId are required, and getLong or getString throws JSONException when
		// one is missing. Fields assigned before the failing key keep their new values. The other
		// keys fall back to 0 or an empty string.
		mID = jsonObject.getLong("id");
		mEpisodeID = jsonObject.getLong("episodeId");
		mModificationTimestamp = jsonObject.optLong("modificationTimestamp");
		mUrlKey = jsonObject.optString("urlKey");
		mTitle = jsonObject.optString("title");
		mDescription = jsonObject.optString("description");
		mKeywords = jsonObject.optString("keywords");
		mUmaString = jsonObject.getString("umaId");
	}

	/*
	 * Writes data to a JSON object
	 */
	public JSONObject toJSON() throws JSONException {
		// Writes every field under the key it was read from, so toJSON output can be passed back
		// to fromJSON.
		JSONObject j = new JSONObject();

		j.put("id", mID);
		j.put("episodeId", mEpisodeID);
		j.put("modificationTimestamp", mModificationTimestamp);
		j.put("urlKey", mUrlKey);
		j.put("title", mTitle);
		j.put("description", mDescription);
		j.put("keywords", mKeywords);
		j.put("umaId", mUmaString);

		return j;
	}

	/*
	 * Getters & Setters
	 */
	public long getID() {
		return mID;
	}

	/**
	 * Setters assign directly with no checks.
	 */
	public void setID(long mID) {
		this.mID = mID;
	}

	public long getEpisodeID() {
		return mEpisodeID;
	}

	public void setEpisodeID(long mEpisodeID) {
		this.mEpisodeID = mEpisodeID;
	}

	public long getModificationTimestamp() {
		return mModificationTimestamp;
	}

	public void setModificationTimestamp(long mModificationTimestamp) {
		this.mModificationTimestamp = mModificationTimestamp;
	}

	public String getUrlKey() {
		return mUrlKey;
	}

	public void setUrlKey(String mUrlKey) {
		this.mUrlKey = mUrlKey;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void setKeywords(String mKeywords) {
		this.mKeywords = mKeywords;
	}

	public String getUmaString() {
		return mUmaString;
	}

	public void setUmaString(String mUmaId) {
		this.mUmaString = mUmaId;
	}

}
