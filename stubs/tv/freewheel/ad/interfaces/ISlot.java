/*
 * Stand-in for the FreeWheel ad SDK's ISlot (not served by any registry): an ad break. Requests
 * here return no ads, so a slot holds none: playing it ends it at once.
 */
package tv.freewheel.ad.interfaces;

public interface ISlot {
	String getCustomId();

	String getTimePositionClass();

	double getTimePosition();

	void play();

	double getPlayheadTime();

	double getTotalDuration();
}
