/*
 * Represents one programme-guide entry read from JSON. It has yes/no flags for live and on-demand,
 * and a timestamp it formats as either a clock time or a day label. The two formatters are static:
 * each is created on first use and then shared by every entry.
 */
package com.sydatro.mtvlib.datamodel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EPGEntry extends ItemDescriptor {
    /**
     * Created by the first getLiveTime call and reused afterwards; mLiveDayFormat works the same
     * way for getLiveDay.
     */
    private static SimpleDateFormat mLiveTimeFormat = null;
    private static SimpleDateFormat mLiveDayFormat = null;

    private String mOnDemand;
    private String mLive;
    private String mLink;
    private String mGuid;
    private String mHashtag;
    private String mEnclosure;
    private String mImage;
    private long mTimestamp;
    private String mUrlKey;
    private String mSerieId;
    private String mPubDate;

    public EPGEntry(final ItemDescriptor parent) {
        super(parent);
    }

    @Override
    public void fromJSON(final JSONObject j) throws JSONException {
        super.fromJSON(j);

        // Every key is optional, so strings default to an empty string and the timestamp to 0.
        this.mOnDemand = j.optString("ondemand");
        this.mLive = j.optString("live");
        this.mLink = j.optString("link");
        this.mGuid = j.optString("guid");
        this.mHashtag = j.optString("hashtag");
        this.mEnclosure = j.optString("enclosure");
        this.mImage = j.optString("image");
        this.mTimestamp = j.optLong("timestamp");
        this.mUrlKey = j.optString("urlKey");
        this.mSerieId = j.optString("serieId");
        this.mPubDate = j.optString("pubDate");

    }

    public String getOnDemand() {
        return this.mOnDemand;
    }

    public boolean isOnDemand() {
        // Compares the whole value without regard to case: "Yes" or "YES" give true, while "y" or
        // an empty string give false. The null check covers an entry whose fromJSON never ran.
        return (this.mOnDemand != null) && this.mOnDemand.toLowerCase().equals("yes");
    }

    public String getLive() {
        return this.mLive;
    }

    public boolean isLive() {
        return (this.mLive != null) && this.mLive.toLowerCase().equals("yes");
    }

    public String getLink() {
        return this.mLink;
    }

    public String getGuid() {
        return this.mGuid;
    }

    public String getHashtag() {
        return this.mHashtag;
    }

    public String getEnclosure() {
        return this.mEnclosure;
    }

    public String getImage() {
        return this.mImage;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public String getUrlKey() {
        return this.mUrlKey;
    }

    public String getSerieId() {
        return this.mSerieId;
    }

    public String getPubDate() {
        return this.mPubDate;
    }

    public String getLiveTime() {
        // The formatter uses the default locale and time zone, so the same timestamp can print
        // differently on different devices.
        if (EPGEntry.mLiveTimeFormat == null) {
            EPGEntry.mLiveTimeFormat = new SimpleDateFormat("HH:mm");
        }
        // Date takes milliseconds since the epoch, so mTimestamp is read as milliseconds here.
        final Date date = new Date(this.mTimestamp);
        return EPGEntry.mLiveTimeFormat.format(date);
    }

    public String getLiveDay() {
        if (EPGEntry.mLiveDayFormat == null) {
            // The pattern gives a short weekday name, a two-digit day and a short month name in
            // the default locale.
            EPGEntry.mLiveDayFormat = new SimpleDateFormat("E dd MMM");
        }

        final Date date = new Date(this.mTimestamp);
        return EPGEntry.mLiveDayFormat.format(date);
    }

}
