/*
 * Stand-in for the FreeWheel ad SDK's IConstants (not served by any registry): the SDK's
 * constants, each a distinct string.
 */
package tv.freewheel.ad.interfaces;

public interface IConstants {
	default String EVENT_REQUEST_COMPLETE() {
		return "requestComplete";
	}

	default String EVENT_SLOT_ENDED() {
		return "slotEnded";
	}

	default String INFO_KEY_SUCCESS() {
		return "success";
	}

	default String INFO_KEY_CUSTOM_ID() {
		return "customId";
	}

	default String ID_TYPE_CUSTOM() {
		return "idTypeCustom";
	}

	default String ID_TYPE_FW() {
		return "idTypeFw";
	}

	default String VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED() {
		return "autoPlayAttended";
	}

	default String VIDEO_ASSET_DURATION_TYPE_EXACT() {
		return "durationExact";
	}

	default String ADUNIT_MIDROLL() {
		return "midroll";
	}

	default String TIME_POSITION_CLASS_PREROLL() {
		return "preroll";
	}

	default String TIME_POSITION_CLASS_MIDROLL() {
		return "midroll";
	}

	default String VIDEO_STATE_PLAYING() {
		return "playing";
	}

	default String VIDEO_STATE_PAUSED() {
		return "paused";
	}

	default String VIDEO_STATE_STOPPED() {
		return "stopped";
	}

	default String VIDEO_STATE_COMPLETED() {
		return "completed";
	}
}
