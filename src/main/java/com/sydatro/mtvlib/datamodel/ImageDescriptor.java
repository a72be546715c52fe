/*
 * Holds an image's id, size, path and text fields and converts them to and from JSON under the
 * same seven keys, so a toJSON result can be read back by fromJSON.
 */
package com.sydatro.mtvlib.datamodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDescriptor implements Serializable {
    private String mAlt;
    private long mHeight;
    private long mID;
    private String mMine;
    private String mPath;
    private String mTitle;
    private long mWidth;

    public void fromJSON(final JSONObject j) throws JSONException {
        // id and path are required: getLong and getString throw JSONException when they are
        // missing. The other fields default to 0 or an empty string.
        this.mID = j.getLong("id");
        this.mWidth = j.optLong("width");
        this.mHeight = j.optLong("height");
        this.mMine = j.optString("mine");
        this.mPath = j.getString("path");
        this.mAlt = j.optString("alt");
        this.mTitle = j.optString("title");
    }

    /**
     * Builds a new object on each call. A field that is still null, as before any fromJSON, is
     * left out, because put removes keys with null values.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject j = new JSONObject();
        j.put("id", this.mID);
        j.put("width", this.mWidth);
        j.put("height", this.mHeight);
        j.put("mine", this.mMine);
        j.put("path", this.mPath);
        j.put("alt", this.mAlt);
        j.put("title", this.mTitle);

        return j;
    }

    public long getID() {
        return this.mID;
    }

    public long getWidth() {
        return this.mWidth;
    }

    public long getHeight() {
        return this.mHeight;
    }

    public String getMine() {
        return this.mMine;
    }

    public String getPath() {
        return this.mPath;
    }

    /**
     * The only setter in this class; toJSON writes the updated path.
     */
    public void setPath(final String value) {
        this.mPath = value;
    }

    public String getAlt() {
        return this.mAlt;
    }

    public String getTitle() {
        return this.mTitle;
    }
}
