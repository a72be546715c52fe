/*
 * Season node, typed ITEM_TYPE_SEASON, that adds a show link, a number, timestamps and web
 * metadata to the base id, title and description. fromJSON and toJSON use the same key names, so
 * JSON written by toJSON can be read back by fromJSON.
 */
package com.sydatro.mtvlib.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class Season extends ItemDescriptor {

    /*
     * Season's attributes
     */
    long mShowID;
    long mNumber;
    long mPublishTimestamp;
    long mModificationTimestamp;
    long mPremiereTimestamp;
    String mUrlKey;
    String mPlayerType;
    String mKeywords;
    String mSEODescription;
    boolean mNoMobile;

    public Season(ItemDescriptor parent) {
        super(parent);
        setItemType(ItemType.ITEM_TYPE_SEASON);
    }

    @Override
    public String toString() {
        // Display label, e.g. number 3 gives "Stagione 3".
        return "Stagione " + mNumber;
    }

    @Override
    public void fromJSON(JSONObject j) throws JSONException {
        super.fromJSON(j);

        // showId and number are required: getLong throws JSONException when either is missing. The
        // remaining keys fall back to 0, an empty string or false.
        mShowID = j.getLong("showId");
        mNumber = j.getLong("number");
        mPublishTimestamp = j.optLong("publishTimestamp");
        mModificationTimestamp = j.optLong("modificationTimestamp");
        mPremiereTimestamp = j.optLong("premiereTimestamp");
        mUrlKey = j.optString("urlKey");
        mPlayerType = j.optString("playerType");
        mKeywords = j.optString("keywords");
        mSEODescription = j.optString("seoDescription");
        mNoMobile = j.optBoolean("noMobile");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject j = super.toJSON();

        // Keys match those read in fromJSON, after the base id, title and description.
        j.put("showId", mShowID);
        j.put("number", mNumber);
        j.put("publishTimestamp", mPublishTimestamp);
        j.put("modificationTimestamp", mModificationTimestamp);
        j.put("premiereTimestamp", mPremiereTimestamp);
        j.put("urlKey", mUrlKey);
        j.put("playerType", mPlayerType);
        j.put("keywords", mKeywords);
        j.put("seoDescription", mSEODescription);
        j.put("noMobile", mNoMobile);

        return j;
    }

	/*
     * Getters
	 */

    public long getShowID() {
        return mShowID;
    }

    public long getNumber() {
        return mNumber;
    }

    public long getPublishTimestamp() {
        return mPublishTimestamp;
    }

    public long getModificationTimestamp() {
        return mModificationTimestamp;
    }

    public long getPremiereTimestamp() {
        return mPremiereTimestamp;
    }

    public String getUrlKey() {
        return mUrlKey;
    }

    public String getPlayerType() {
        return mPlayerType;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public String getSEODescription() {
        return mSEODescription;
    }

    public boolean isMobileEnabled() {
        // Inverts noMobile. The flag reads as false when the key is absent, so a season counts as
        // mobile-enabled unless the flag is set.
        return mNoMobile ? false : true;
    }
}
