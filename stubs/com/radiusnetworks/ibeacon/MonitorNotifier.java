/*
 * Stand-in for the iBeacon library's MonitorNotifier (not served by any registry): told of
 * region entry and exit as the radio reports them through IBeaconManager.reportScan.
 */
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
	int INSIDE = 1;
	int OUTSIDE = 0;

	void didEnterRegion(Region region);

	void didExitRegion(Region region);

	void didDetermineStateForRegion(int state, Region region);
}
