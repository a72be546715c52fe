/*
 * Stand-in for the FreeWheel ad SDK's AdManager (not served by any registry): no ad server is
 * reached, so every request completes, successfully, with no ad to play: the temporal slots that
 * the caller added come back empty, and playing one ends it at once. Listeners are called on the
 * main looper.
 */
package tv.freewheel.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * Answers ad requests with no ads, where the FreeWheel SDK asks its ad server: the server and
 * network settings are dropped, added temporal slots come back empty, and playing one posts its
 * slot-ended event at once instead of showing an ad.
 */
public class AdManager implements IAdManager {
	private static final IConstants CONSTANTS = new IConstants() {
	};

	public static IAdManager getInstance(Context context) {
		return new AdManager();
	}

	@Override
	public void setServer(String url) {
	}

	@Override
	public void setNetwork(int networkId) {
	}

	@Override
	public IAdContext newContext() {
		return new AdContext();
	}

	private static class AdContext implements IAdContext {
		private final HashMap<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
		private final List<ISlot> slots = new ArrayList<ISlot>();

		@Override
		public IConstants getConstants() {
			return CONSTANTS;
		}

		@Override
		public void setProfile(String profile, String globalProfile, String playerProfile, String siteSectionProfile) {
		}

		@Override
		public void setSiteSection(String customId, int random, int networkId, String idType, int fallbackId) {
		}

		@Override
		public void setVideoAsset(String customId, double duration, String location, String autoPlayType, int random,
				int networkId, String idType, int fallbackId, String durationType) {
		}

		@Override
		public void addTemporalSlot(String customId, String adUnit, double timePosition, String slotProfile,
				int cuePointSequence, double maxDuration, String acceptPrimaryContentType, String acceptContentType,
				double minDuration) {
			String timePositionClass = CONSTANTS.ADUNIT_MIDROLL().equals(adUnit) ? CONSTANTS.TIME_POSITION_CLASS_MIDROLL() : adUnit;
			slots.add(new Slot(customId, timePositionClass, timePosition));
		}

		@Override
		public void setActivity(Activity activity) {
		}

		@Override
		public void registerVideoDisplayBase(FrameLayout frameLayout) {
		}

		@Override
		public void addEventListener(String eventType, IEventListener listener) {
			if (!listeners.containsKey(eventType))
				listeners.put(eventType, new ArrayList<IEventListener>());
			listeners.get(eventType).add(listener);
		}

		/**
		 * The timeout is ignored; success is posted to the main looper rather than delivered
		 * inside this call, so a listener added right after submitRequest on the main thread still
		 * gets it.
		 */
		@Override
		public void submitRequest(double timeoutSeconds) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put(CONSTANTS.INFO_KEY_SUCCESS(), "true");
			dispatch(CONSTANTS.EVENT_REQUEST_COMPLETE(), data);
		}

		private void dispatch(final String type, final HashMap<String, Object> data) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					IEvent event = new IEvent() {
						@Override
						public String getType() {
							return type;
						}

						@Override
						public HashMap<String, Object> getData() {
							return data;
						}
					};
					List<IEventListener> registered = listeners.get(type);
					if (registered != null)
						for (IEventListener listener : new ArrayList<IEventListener>(registered))
							listener.run(event);
				}
			});
		}

		@Override
		public List<ISlot> getSlotsByTimePositionClass(String timePositionClass) {
			List<ISlot> found = new ArrayList<ISlot>();
			for (ISlot slot : slots)
				if (slot.getTimePositionClass().equals(timePositionClass))
					found.add(slot);
			return found;
		}

		@Override
		public ISlot getSlotByCustomId(String customId) {
			for (ISlot slot : slots)
				if (slot.getCustomId().equals(customId))
					return slot;
			return null;
		}

		@Override
		public void setVideoState(String videoState) {
		}

		private class Slot implements ISlot {
			private final String customId;
			private final String timePositionClass;
			private final double timePosition;

			Slot(String customId, String timePositionClass, double timePosition) {
				this.customId = customId;
				this.timePositionClass = timePositionClass;
				this.timePosition = timePosition;
			}

			@Override
			public String getCustomId() {
				return customId;
			}

			@Override
			public String getTimePositionClass() {
				return timePositionClass;
			}

			@Override
			public double getTimePosition() {
				return timePosition;
			}

			@Override
			public void play() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put(CONSTANTS.INFO_KEY_CUSTOM_ID(), customId);
				dispatch(CONSTANTS.EVENT_SLOT_ENDED(), data);
			}

			@Override
			public double getPlayheadTime() {
				return 0;
			}

			@Override
			public double getTotalDuration() {
				return 0;
			}
		}
	}
}
