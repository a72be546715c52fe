/*
 * Models a category that reads its timestamps, URL key and weight from JSON. It turns its optional
 * "shows" array into Show children, keeping only shows whose isMobileEnabled() returns true.
 */
package com.sydatro.mtvlib.datamodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends ItemDescriptor {
    private long mModificationTimestamp;
    private long mPublishTimestamp;
    private String mUrlKey;
    private long mWeight;

    public Category(ItemDescriptor parent) {
        super(parent);
        this.setItemType(ItemType.ITEM_TYPE_CATEGORY);
    }

    @Override
    public void fromJSON(final JSONObject j) throws JSONException {
        super.fromJSON(j);

        // The numeric fields use optLong and default to 0 when missing.
        this.mPublishTimestamp = j.optLong("publishTimestamp");
        this.mModificationTimestamp = j.optLong("modificationTimestamp");
        this.mUrlKey = j.optString("urlKey");
        this.mWeight = j.optLong("weight");

        final JSONArray shows = j.optJSONArray("shows");
        // Children are reset before parsing, so re-reading JSON replaces the shows instead of
        // adding to them. A category without "shows" ends with no children.
        this.setChildren(new ArrayList<ItemDescriptor>());
        if (shows != null) {
            for (int i = 0; i < shows.length(); i++) {
                final JSONObject currentJson = shows.getJSONObject(i);
                // Each show is fully parsed with this category as its parent before the filter
                // decides whether to keep it.
                final Show currentElement = new Show(this);
                currentElement.fromJSON(currentJson);
                if (currentElement.isMobileEnabled()) {
                    this.addChild(currentElement);
                }
            }
        }
    }

    public long getPublishTimestamp() {
        return this.mPublishTimestamp;
    }

    public long getModificationTimestamp() {
        return this.mModificationTimestamp;
    }

    public String getUrlKey() {
        return this.mUrlKey;
    }

    public long getWeight() {
        return this.mWeight;
    }
}
