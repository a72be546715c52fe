/*
 * Stand-in for the iBeacon library's IBeaconConsumer (not served by any registry): what binds
 * to IBeaconManager and is told when the connection is up.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
