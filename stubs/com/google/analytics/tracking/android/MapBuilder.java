/*
 * Stand-in for Google Analytics v3's MapBuilder (not served by any registry): builds a hit's
 * fields under the Measurement Protocol keys (&t hit type, &ec/&ea/&el/&ev event, &sn/&sa/&st
 * social).
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action).set("&st", target);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(map);
	}
}
