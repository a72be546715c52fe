/*
 * Stand-in for the iBeacon library's BleNotAvailableException (not served by any registry):
 * thrown by IBeaconManager.checkAvailability when the device has no Bluetooth LE.
 */
package com.radiusnetworks.ibeacon;

public class BleNotAvailableException extends RuntimeException {
	public BleNotAvailableException(String message) {
		super(message);
	}
}
