/*
 * Stand-in for the iBeacon library's RangeNotifier (not served by any registry): given the
 * beacons of each ranged region on every scan that IBeaconManager.reportScan delivers.
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
