/*
 * Show node, typed ITEM_TYPE_SHOW, that adds category and image IDs, timestamps, site metadata and
 * flags to the base fields, plus two optional nested ImageDescriptor objects. fromJSON reads every
 * key leniently: missing values become 0, empty strings or false, and missing image objects leave
 * their fields null. toJSON writes the same keys back and leaves out any image object that is
 * null. Favourite status is not kept on the object; it is read and written through the API
 * singleton, keyed by getID().
 */
package com.sydatro.mtvlib.datamodel;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Show extends ItemDescriptor {

	/*
	 * Show's attributes
	 */
	private long mCategoryID;
	private long mHeaderImageID;
	private long mMainImageID;
	private long mThumbnailImageID;
	private long mPublishTimestamp;
	private long mModificationTimestamp;

	private String mUrlKey;
	private String mAirTimeStatement;
	private String mRating;
	private String mExternalSite;
	private String mFacebookID;
	private String mKeywords;
	private String mSEODescription;
	private boolean mTopShow;
	private boolean mIsSubmenu;
	private boolean mNoMobile;

    private ImageDescriptor mThumbnailImage;
    private ImageDescriptor mHeaderImage;

    private boolean mFavourite;

	public Show(ItemDescriptor parent) {
		super(parent);
		setItemType(ItemType.ITEM_TYPE_SHOW);
	}

	@Override
	public void fromJSON(JSONObject j) throws JSONException {
		// super.fromJSON reads id, title and description; all the keys below are optional.
		super.fromJSON(j);

		mCategoryID = j.optLong("categoryId");
		mHeaderImageID = j.optLong("headerImageId");
		mMainImageID = j.optLong("mainImageId");
		mThumbnailImageID = j.optLong("thumbnailImageId");
		mPublishTimestamp = j.optLong("publishTimestamp");
		mModificationTimestamp = j.optLong("modificationTimestamp");
		mUrlKey = j.optString("urlKey");
		mAirTimeStatement = j.optString("airTimeStatement");
		mRating = j.optString("rating");
		mExternalSite = j.optString("externalSite");
		mFacebookID = j.optString("facebookId");
		mKeywords = j.optString("keywords");
		mSEODescription = j.optString("seoDescription");
		mTopShow = j.optBoolean("topShow");
		mIsSubmenu = j.optBoolean("isSubmenu");
		mNoMobile = j.optBoolean("noMobile");

        // optJSONObject returns null when the key is absent or is not an object, so the image
        // field then stays null.
        JSONObject thumb = j.optJSONObject("thumbnailImage");
        if (thumb != null) {
            mThumbnailImage = new ImageDescriptor();
            mThumbnailImage.fromJSON(thumb);
        }

        JSONObject header = j.optJSONObject("headerImage");
        if (header != null) {
            mHeaderImage = new ImageDescriptor();
            mHeaderImage.fromJSON(header);
        }
	}

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject j = super.toJSON();

        j.put("categoryId", mCategoryID);
        j.put("headerImageId", mHeaderImageID);
        j.put("mainImageId", mMainImageID);
        j.put("thumbnailImageId", mThumbnailImageID);
        j.put("publishTimestamp", mPublishTimestamp);
        j.put("modificationTimestamp", mModificationTimestamp);
        j.put("urlKey", mUrlKey);
        j.put("airTimeStatement", mAirTimeStatement);
        j.put("rating", mRating);
        j.put("externalSite", mExternalSite);
        j.put("facebookId", mFacebookID);
        j.put("keywords", mKeywords);
        j.put("seoDescription", mSEODescription);
        j.put("topShow", mTopShow);
        j.put("isSubmenu", mIsSubmenu);
        j.put("noMobile", mNoMobile);

        // Null images are left out rather than written, so a missing thumbnail is still missing
        // after a round trip.
        if (mThumbnailImage != null) {
            j.put("thumbnailImage", mThumbnailImage.toJSON());
        }

        if (mHeaderImage != null) {
            j.put("headerImage", mHeaderImage.toJSON());
        }

        return j;
    }

	/*
	 * Getters & setters
	 */
	public long getCategoryID() {
		return mCategoryID;
	}

	public long getHeaderImageID() {
		return mHeaderImageID;
	}

	public long getMainImageID() {
		return mMainImageID;
	}

	public long getThumbnailImageID() {
		return mThumbnailImageID;
	}

	public long getPublishTimestamp() {
		return mPublishTimestamp;
	}

	public long getModificationTimestamp() {
		return mModificationTimestamp;
	}

	public String getUrlKey() {
		return mUrlKey;
	}

	public String getAirTimeStatement() {
		return mAirTimeStatement;
	}

	public String getRating() {
		return mRating;
	}

	public String getExternalSite() {
		return mExternalSite;
	}

	public String getFacebookID() {
		return mFacebookID;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public String getSEODescription() {
		return mSEODescription;
	}

	public boolean isTopShow() {
		return mTopShow;
	}

	public boolean isSubmenu() {
		return mIsSubmenu;
	}

	public boolean isMobileEnabled() {
		// Inverts noMobile, which defaults to false, so a show counts as mobile-enabled unless the
		// flag is set.
		return !mNoMobile;
	}

    public ImageDescriptor getThumbnailImage() {
        return mThumbnailImage;
    }

    public ImageDescriptor getHeaderImage() {
        return mHeaderImage;
    }

    /**
     * Asks the API singleton on every call. Any of the three checked exceptions is printed and
     * reported as false, so false can also mean that the lookup failed.
     */
    public boolean isFavourite(Context context) {
        try {
            return API.getInstance().isShowFavourite(context, getID());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes through the API. Failures are printed and otherwise ignored, so the caller cannot
     * tell whether the change took effect.
     */
    public void setFavourite(Context context, final boolean value) {

        try {
            API.getInstance().setShowFavourite(context, getID(), value);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
