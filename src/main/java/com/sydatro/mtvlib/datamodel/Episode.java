/*
 * Models a full episode read from JSON. It includes nested image descriptors, a Season and a Show
 * built from embedded objects, and a list of video descriptors. fromJSON keeps a reference to the
 * source object, and toJSON returns that same object whenever it exists. Only an episode that was
 * never parsed has its JSON rebuilt field by field. isExpired compares the stop timestamp with the
 * current time in seconds.
 */
package com.sydatro.mtvlib.datamodel;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Episode extends ItemDescriptor {
    private long mShowID;
    private long mSeasonNumber;
    private long mImageID;
    private long mBigImageID;
    private long mPublishTimestamp;
    private long mModificationTimestamp;
    private long mPremiereTimestamp;
    private long mPayingTimestamp;
    private long mStopTimestamp;
    private long mNumber;
    private long mViewCount;
    private String mUrlKey;
    private boolean mIsFullLength;
    private long mMinimumAge;
    private String mKeywords;
    private String mSEODescription;
    private String mTag;
    private String mVideoTag;
    private ImageDescriptor mImage;
    private ImageDescriptor mBigImage;
    private Season mParentSeason;
    private Show mParentShow;
    private ArrayList<VideoDescriptor> mVideos = new ArrayList<>();
    /**
     * Set by fromJSON and returned unchanged by toJSON. Later edits through setters such as
     * setBigImage therefore never reach the output, and changes to the returned object alter this
     * stored one.
     */
    private JSONObject mOriginalJSON;
    /**
     * Set only through setSavedTime; fromJSON and toJSON never read or write it.
     */
    private long mSavedTime;

    public Episode(final ItemDescriptor parent) {
        super(parent);
        this.setItemType(ItemType.ITEM_TYPE_EPISODE);
    }

    @Override
    public void fromJSON(final JSONObject j) throws JSONException {
        super.fromJSON(j);
        this.mOriginalJSON = j;

        // showId and seasonNumber are required: getLong throws JSONException if either is missing
        // or not numeric. The source reference is already stored by then.
        this.mShowID = j.getLong("showId");
        this.mSeasonNumber = j.getLong("seasonNumber");
        // The remaining scalar fields are optional and default to 0, false or an empty string.
        this.mImageID = j.optLong("imageId");
        this.mBigImageID = j.optLong("bigImageId");
        this.mPublishTimestamp = j.optLong("publishTimestamp");
        this.mModificationTimestamp = j.optLong("modificationTimestamp");
        this.mPremiereTimestamp = j.optLong("premiereTimestamp");
        this.mPayingTimestamp = j.optLong("payingTimestamp");
        this.mStopTimestamp = j.optLong("stopTimestamp");
        this.mNumber = j.optLong("number");
        this.mViewCount = j.optLong("viewCount");
        this.mUrlKey = j.optString("urlKey");
        this.mIsFullLength = j.optBoolean("isFullLength");
        this.mMinimumAge = j.optLong("minimumAge");
        this.mKeywords = j.optString("keywords");
        this.mSEODescription = j.optString("seoDescription");
        this.mTag = j.optString("tag");
        this.mVideoTag = j.optString("videoTag");

        // A nested object is parsed only when present. Otherwise the field keeps its earlier
        // value, which is null on a new episode.
        final JSONObject image = j.optJSONObject("image");
        if (image != null) {
            this.mImage = new ImageDescriptor();
            this.mImage.fromJSON(image);
        }

        final JSONObject bigImage = j.optJSONObject("bigImage");
        if (bigImage != null) {
            this.mBigImage = new ImageDescriptor();
            this.mBigImage.fromJSON(bigImage);
        }

        final JSONObject season = j.optJSONObject("season");
        if (season != null) {
            // The nested season and show are created with this episode as their parent.
            this.mParentSeason = new Season(this);
            this.mParentSeason.fromJSON(season);
        }

        final JSONObject show = j.optJSONObject("show");
        if (show != null) {
            this.mParentShow = new Show(this);
            this.mParentShow.fromJSON(show);
        }

        // The list is replaced only when "videos" exists. Without it the previous list stays, and
        // that list is empty for a new episode.
        final JSONArray videos = j.optJSONArray("videos");
        if (videos != null) {
            this.mVideos = new ArrayList<>();
            for (int i = 0; i < videos.length(); i++) {
                final JSONObject v = videos.getJSONObject(i);
                final VideoDescriptor vd = new VideoDescriptor();
                vd.fromJSON(v);

                this.mVideos.add(vd);
            }
        }
    }

    public long getShowID() {
        return this.mShowID;
    }

    public long getSeasonNumber() {
        return this.mSeasonNumber;
    }

    public long getImageID() {
        return this.mImageID;
    }

    public long getBigImageID() {
        return this.mBigImageID;
    }

    public long getPublishTimestamp() {
        return this.mPublishTimestamp;
    }

    public long getModificationTimestamp() {
        return this.mModificationTimestamp;
    }

    public long getPremiereTimestamp() {
        return this.mPremiereTimestamp;
    }

    public long getPayingTimestamp() {
        return this.mPayingTimestamp;
    }

    public long getStopTimestamp() {
        return this.mStopTimestamp;
    }

    public boolean isExpired() {
        // The current time is converted from milliseconds to seconds, so stopTimestamp is read as
        // seconds. For example, a stop of 1000 against a current time of 2000 gives true. A
        // missing stopTimestamp parses as 0 and therefore counts as expired.
        final long time = Calendar.getInstance().getTimeInMillis() / 1000;
        return this.getStopTimestamp() < time;
    }

    public long getNumber() {
        return this.mNumber;
    }

    public long getViewCount() {
        return this.mViewCount;
    }

    public String getUrlKey() {
        return this.mUrlKey;
    }

    public boolean isFullLength() {
        return this.mIsFullLength;
    }

    public long getMinimumAge() {
        return this.mMinimumAge;
    }

    public String getKeywords() {
        return this.mKeywords;
    }

    public String getSEODescription() {
        return this.mSEODescription;
    }

    public String getTag() {
        return this.mTag;
    }

    public String getVideoTag() {
        return this.mVideoTag;
    }

    public ImageDescriptor getImage() {
        return this.mImage;
    }

    public ImageDescriptor getBigImage() {
        return this.mBigImage;
    }

    public void setBigImage(ImageDescriptor value) {
        this.mBigImage = value;
    }

    public Show getParentShow() {
        return this.mParentShow;
    }

    public Season getParentSeason() {
        return this.mParentSeason;
    }

    public ArrayList<VideoDescriptor> getVideos() {
        return this.mVideos;
    }

    public void setSavedTime(long time) {
        this.mSavedTime = time;
    }

    public long getSavedTime() {
        return this.mSavedTime;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Runs only for an episode that fromJSON never filled.
        if (this.mOriginalJSON == null) {
            final JSONObject j = super.toJSON();
            j.put("showId", this.mShowID);
            j.put("seasonNumber", this.mSeasonNumber);
            j.put("imageId", this.mImageID);
            j.put("bigImageId", this.mBigImageID);
            j.put("publishTimestamp", this.mPublishTimestamp);
            j.put("modificationTimestamp", this.mModificationTimestamp);
            j.put("premiereTimestamp", this.mPremiereTimestamp);
            j.put("payingTimestamp", this.mPayingTimestamp);
            j.put("stopTimestamp", this.mStopTimestamp);
            j.put("number", this.mNumber);
            j.put("viewCount", this.mViewCount);
            // A string field that is still null makes put remove the key, so unset strings are
            // left out of the output.
            j.put("urlKey", this.mUrlKey);
            j.put("isFullLength", this.mIsFullLength);
            j.put("minimumAge", this.mMinimumAge);
            j.put("keywords", this.mKeywords);
            j.put("seoDescription", this.mSEODescription);
            j.put("tag", this.mTag);
            j.put("videoTag", this.mVideoTag);

            // Nested objects are written under the same keys fromJSON reads, so the result can be
            // parsed back.
            if (this.mImage != null) {
                final JSONObject image = this.mImage.toJSON();
                j.put("image", image);
            }
            if (this.mBigImage != null) {
                final JSONObject bigImage = this.mBigImage.toJSON();
                j.put("bigImage", bigImage);
            }
            if (this.mParentSeason != null) {
                final JSONObject parentSeason = this.mParentSeason.toJSON();
                j.put("season", parentSeason);
            }
            if (this.mParentShow != null) {
                final JSONObject show = this.mParentShow.toJSON();
                j.put("show", show);
            }
            // mVideos starts non-null, so "videos" is normally written, as an empty array when
            // there are no videos.
            if (this.mVideos != null) {
                final JSONArray videos = new JSONArray();
                for (final VideoDescriptor v : this.mVideos) {
                    videos.put(v.toJSON());
                }

                j.put("videos", videos);
            }
            return j;
        } else {
            return this.mOriginalJSON;
        }
    }
}
