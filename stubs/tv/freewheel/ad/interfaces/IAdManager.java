/*
 * Stand-in for the FreeWheel ad SDK's IAdManager (not served by any registry): the ad server's
 * settings and the factory of ad contexts.
 */
package tv.freewheel.ad.interfaces;

public interface IAdManager {
	void setServer(String url);

	void setNetwork(int networkId);

	IAdContext newContext();
}
