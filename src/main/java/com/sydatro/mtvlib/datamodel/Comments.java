/*
 * Turns a JSON array of comment objects into Entry children. Each element supplies the text, and
 * its optional "user" object supplies the author name and thumbnail.
 */
package com.sydatro.mtvlib.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends ItemDescriptor {
    /**
     * Comment entry
     */
    public class Entry extends Comments {
        private static final long serialVersionUID = 3186231166636084805L;
        public String mAuthorName;
        public String mContent;
        public String mThumbnail;

        /**
         * Entry extends Comments, so this runs the Comments constructor and also sets the comment
         * item type.
         */
        public Entry(final ItemDescriptor parent) {
            super(parent);
        }
    }

    private static final long serialVersionUID = 1096311967164546226L;

    public Comments(final ItemDescriptor parent) {
        super(parent);
        this.setItemType(ItemType.ITEM_TYPE_COMMENT);
    }

    public void fromJSONArray(final JSONArray j) throws JSONException {
        // A null array leaves the existing children untouched.
        if (j == null) {
            return;
        }

        // Entries are appended to the existing children, so calling this twice keeps both sets.
        for (int i = 0; i < j.length(); i++) {
            final JSONObject current = j.getJSONObject(i);

            final Entry e = new Entry(this);
            e.mContent = current.optString("text");

            // Without a "user" object, the author name and thumbnail stay null while the text is
            // still set.
            JSONObject author = current.optJSONObject("user");
            if (author != null) {
                e.mAuthorName = author.optString("screen_name");
                e.mThumbnail = author.optString("profile_image_url");
            }

            this.addChild(e);
        }
    }

}
