/*
 * Stand-in for the FreeWheel ad SDK's IAdContext (not served by any registry): one ad request,
 * its settings and its event listeners.
 */
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

public interface IAdContext {
	IConstants getConstants();

	void setProfile(String profile, String globalProfile, String playerProfile, String siteSectionProfile);

	void setSiteSection(String customId, int random, int networkId, String idType, int fallbackId);

	void setVideoAsset(String customId, double duration, String location, String autoPlayType, int random,
			int networkId, String idType, int fallbackId, String durationType);

	void addTemporalSlot(String customId, String adUnit, double timePosition, String slotProfile,
			int cuePointSequence, double maxDuration, String acceptPrimaryContentType, String acceptContentType,
			double minDuration);

	void setActivity(Activity activity);

	void registerVideoDisplayBase(FrameLayout frameLayout);

	void addEventListener(String eventType, IEventListener listener);

	void submitRequest(double timeoutSeconds);

	List<ISlot> getSlotsByTimePositionClass(String timePositionClass);

	ISlot getSlotByCustomId(String customId);

	void setVideoState(String videoState);
}
