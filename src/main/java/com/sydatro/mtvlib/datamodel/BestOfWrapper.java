/*
 * Holds a summary entry that points to a best-of through its API address. fromJSON lets the base
 * class parse first, then reads the display fields leniently and api_url strictly.
 */
package com.sydatro.mtvlib.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class BestOfWrapper extends ItemDescriptor {
    private String mAirtimeStatement;
    private String mName;
    private String mApiUrl;
    private String mContentRating;
    /**
     * Boxed Boolean that stays null until fromJSON or setFeatured runs. fromJSON always stores a
     * value, and that value is false when "featured" is missing.
     */
    private Boolean mFeatured;
    private String mUrlShow;

    /**
     * This constructor passes no parent and sets no item type, unlike the one below.
     */
    public BestOfWrapper() {
    }

    public BestOfWrapper(ItemDescriptor parent) {
        super(parent);
        this.setItemType(ItemType.ITEM_TYPE_BESTOFWRAPPER);
    }

    @Override
    public void fromJSON(final JSONObject j) throws JSONException {
        super.fromJSON(j);

        // These keys are optional; optString gives an empty string for any that is absent.
        setName(j.optString("name"));
        setAirtimeStatement(j.optString("airtime_statement"));
        setUrlShow(j.optString("url_show"));
        setContentRating(j.optString("content_rating"));
        setFeatured(j.optBoolean("featured"));

        // The only required key here. getString throws JSONException when it is missing, after the
        // fields above have already been set.
        setApiUrl(j.getString("api_url"));
    }

    public void setName(String value) {
        mName = value;
    }

    public String getName() {
        return mName;
    }

    public void setAirtimeStatement(String value) {
        mAirtimeStatement = value;
    }

    public String getAirtimeStatement() {
        return mAirtimeStatement;
    }

    public void setUrlShow(String value) {
        mUrlShow = value;
    }

    public String getUrlShow() {
        return mUrlShow;
    }

    public void setContentRating(String value) {
        mContentRating = value;
    }

    public String getContentRating() {
        return mContentRating;
    }

    public void setFeatured(Boolean value) {
        mFeatured = value;
    }

    /**
     * May return null, and unboxing that into a boolean throws NullPointerException.
     */
    public Boolean isFeatured() {
        return mFeatured;
    }

    public void setApiUrl(String value) {
        mApiUrl = value;
    }

    public String getApiUrl() {
        return mApiUrl;
    }
}
