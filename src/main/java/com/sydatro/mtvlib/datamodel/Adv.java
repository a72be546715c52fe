/*
 * Holds one advertisement's position, link and image; fromJSON uses optString, so missing keys
 * become empty strings rather than null.
 */
package com.sydatro.mtvlib.datamodel;

import org.json.JSONObject;

public class Adv  {
	private String mPosition;
	private String mLink;
	private String mImage;	
		
	public Adv() {
	}	
	
	public void fromJSON(JSONObject ad) {
		mPosition = ad.optString("position");
		mLink = ad.optString("link");
		mImage = ad.optString("image");		
	}
	
	public String getPosition() {
		return mPosition;
	}

	public String getLink() {
		return mLink;
	}

	public String getImage() {
		return mImage;
	}
}
