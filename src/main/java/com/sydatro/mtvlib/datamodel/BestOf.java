/*
 * Models a best-of collection read from JSON. fromJSON lets the base class parse the shared fields
 * first, then reads the collection's own fields. It builds one inner Episode for each element of
 * the required "episodes" array, and each Episode parses its own optional "tags" array into Tag
 * objects. Each parsed episode is kept in the episodes list and also registered as a child of this
 * object. Episode and Tag are inner classes, so every instance is bound to an enclosing BestOf.
 * Inside this file the name Episode means the inner class, not the package-level Episode.
 */
package com.sydatro.mtvlib.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BestOf extends ItemDescriptor {
    /**
     * Tag attached to an episode of this best of
     */
    public class Tag implements Serializable {
        /**
         * Read with optInt, so a tag without "episode_count" holds 0.
         */
        private int mEpisodeCount;
        private String mID;
        private String mName;

        public void setID(final String value) {
            this.mID = value;
        }

        public String getID() {
            return this.mID;
        }

        public void setName(final String value) {
            this.mName = value;
        }

        public String getName() {
            return this.mName;
        }

        public void setEpisodeCount(final int value) {
            this.mEpisodeCount = value;
        }

        public int getEpisodeCount() {
            return this.mEpisodeCount;
        }
    }

    /**
     * One episode of this best of
     */
    public class Episode extends ItemDescriptor {
        /**
         * fromJSON fills every string field below with optString, so a missing key gives an empty
         * string; before fromJSON runs they are null.
         */
        private String mBestOfUrl;
        private String mForeignId;
        private String mImageUrl;
        private String mShow;
        private String mShowAirtimeStatement;
        private String mShowContentRating;
        private String mShowUrl;
        /**
         * Starts empty. fromJSON appends to it, so parsing the same episode twice repeats its
         * tags. setTags replaces the list object itself.
         */
        private ArrayList<Tag> mTags = new ArrayList<>();

        /**
         * The parent goes to the base constructor, and the item type set here is the same one the
         * enclosing BestOf uses.
         */
        public Episode(final ItemDescriptor parent) {
            super(parent);
            this.setItemType(ItemType.ITEM_TYPE_BESTOF);
        }

        @Override
        public void fromJSON(final JSONObject j) throws JSONException {
            super.fromJSON(j);
            this.mImageUrl = j.optString("image_url");
            this.mShow = j.optString("show");
            this.mShowAirtimeStatement = j.optString("show_airtime_statement");
            this.mShowContentRating = j.optString("show_content_rating");
            this.mShowUrl = j.optString("show_url");
            this.mBestOfUrl = j.optString("best_of_url");
            this.mForeignId = j.optString("foreignID");

            // The tags array is optional. When it is present, each element must be a JSON object,
            // or getJSONObject throws JSONException and the tags read before it stay in the list.
            final JSONArray tags = j.optJSONArray("tags");
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    // new Tag() binds the tag to the same enclosing BestOf as this episode.
                    final Tag t = new Tag();
                    final JSONObject j2 = tags.getJSONObject(i);
                    t.setID(j2.optString("id"));
                    t.setName(j2.optString("name"));
                    t.setEpisodeCount(j2.optInt("episode_count"));
                    this.mTags.add(t);
                }
            }
        }

        public void setImageUrl(final String value) {
            this.mImageUrl = value;
        }

        public String getImageUrl() {
            return this.mImageUrl;
        }

        public void setShow(final String value) {
            this.mShow = value;
        }

        public String getShow() {
            return this.mShow;
        }

        public void setShowAirtimeStatement(final String value) {
            this.mShowAirtimeStatement = value;
        }

        public String getShowAirtimeStatement() {
            return this.mShowAirtimeStatement;
        }

        public void setShowContentRating(final String value) {
            this.mShowContentRating = value;
        }

        public String getShowContentRating() {
            return this.mShowContentRating;
        }

        public void setShowUrl(final String value) {
            this.mShowUrl = value;
        }

        public String getShowUrl() {
            return this.mShowUrl;
        }

        public void setBestOfUrl(final String value) {
            this.mBestOfUrl = value;
        }

        public void setTags(final ArrayList<Tag> value) {
            this.mTags = value;
        }

        /**
         * Returns the live list, so a caller that modifies it changes this episode's tags.
         */
        public ArrayList<Tag> getTags() {
            return this.mTags;
        }

        public String getBestOfUrl() {
            return this.mBestOfUrl;
        }

        public void setForeignId(final String value) {
            this.mForeignId = value;
        }

        public String getForeignId() {
            return this.mForeignId;
        }
    }

    private String mBestOfUrl;
    private boolean mEditorChoice;
    /**
     * Kept in step with the child list by fromJSON: every parsed episode is added both here and
     * through addChild, in array order.
     */
    private ArrayList<Episode> mEpisodes = new ArrayList<>();
    private String mExpireVotingDate;
    private String mFeedUrl;
    private String mImageUrl;
    private String mPublishedAt;
    private boolean mTopMenu;

    /**
     * Unlike the other constructor, no parent is handed to the base class.
     */
    public BestOf() {
        this.setItemType(ItemType.ITEM_TYPE_BESTOF);
    }

    public BestOf(final ItemDescriptor parent) {
        super(parent);
        this.setItemType(ItemType.ITEM_TYPE_BESTOF);
    }

    @Override
    public void fromJSON(final JSONObject j) throws JSONException {
        super.fromJSON(j);
        this.setFeedUrl(j.optString("feed_url"));
        this.setPublishedAt(j.optString("published_at"));
        this.setExpireVotingDate(j.optString("expire_voting_date"));
        // editor_choice and top_menu use getBoolean, so a missing or non-boolean value throws
        // JSONException after the string fields above are already set.
        this.setEditorChoice(j.getBoolean("editor_choice"));
        this.setTopMenu(j.getBoolean("top_menu"));
        this.setImageUrl(j.optString("image_url"));
        this.setBestOfUrl(j.optString("best_of_url"));

        // "episodes" is required, and getJSONArray throws when it is missing. An empty array
        // leaves the list unchanged. Episodes are appended, so a second call adds a second set.
        final JSONArray episodes = j.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            final JSONObject current = episodes.getJSONObject(i);
            // Each episode gets this BestOf as its parent and is fully parsed before it is stored.
            // An episode whose parse throws is never added, while the ones before it stay.
            final Episode e = new Episode(this);
            e.fromJSON(current);
            this.mEpisodes.add(e);
            this.addChild(e);
        }
    }

    public void setFeedUrl(final String value) {
        this.mFeedUrl = value;
    }

    public String getFeedUrl() {
        return this.mFeedUrl;
    }

    public void setPublishedAt(final String value) {
        this.mPublishedAt = value;
    }

    public String getPublishedAt() {
        return this.mPublishedAt;
    }

    public void setEditorChoice(final boolean value) {
        this.mEditorChoice = value;
    }

    public boolean isEditorChoice() {
        return this.mEditorChoice;
    }

    public void setExpireVotingDate(final String value) {
        this.mExpireVotingDate = value;
    }

    public String getExpireVotingDate() {
        return this.mExpireVotingDate;
    }

    public void setTopMenu(final boolean value) {
        this.mTopMenu = value;
    }

    public boolean isTopMenu() {
        return this.mTopMenu;
    }

    public void setImageUrl(final String value) {
        this.mImageUrl = value;
    }

    public String getImageUrl() {
        return this.mImageUrl;
    }

    public void setBestOfUrl(final String value) {
        this.mBestOfUrl = value;
    }

    public String getBestOfUrl() {
        return this.mBestOfUrl;
    }

    /**
     * Swaps only the list; children already registered through addChild are not touched.
     */
    public void setEpisodes(final ArrayList<Episode> value) {
        this.mEpisodes = value;
    }

    public ArrayList<Episode> getEpisodes() {
        return this.mEpisodes;
    }
}
