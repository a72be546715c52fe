/*
 * Node of type ITEM_TYPE_ONFIRE whose fromJSON reads four string keys and does not call the base
 * version, so the inherited ID, title and description stay unset. Its String mID is separate from
 * the inherited long ID.
 */
package com.sydatro.mtvlib.datamodel;

import org.json.JSONObject;

public class OnFireShow extends ItemDescriptor {
	
	/*
	 * Attributes
	 */
	private String mID; 
	private String mImage;
	private String mHashTag;
	private String mCounter;

	public OnFireShow(ItemDescriptor parent) {

		super(parent);
		setItemType(ItemType.ITEM_TYPE_ONFIRE);
	}

	@Override
	public void fromJSON(JSONObject j) {
		mID = j.optString("id");
		mImage = j.optString("image");
		mHashTag = j.optString("hashtag");
		mCounter = j.optString("counter");
	}
	
	/*
	 * Getters
	 */
	public String getId() {
		return mID;
	}
	
	public String getImage() {
		return mImage;
	}
	
	public String getHashTag() {
		return mHashTag;
	}	
	
	public String getCounter() {
		return mCounter;
	}
}
