/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (not served by any registry): an ad request
 * with nothing set on it.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
	private PublisherAdRequest() {
	}

	public static class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
