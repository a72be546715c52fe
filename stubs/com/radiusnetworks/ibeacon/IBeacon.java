/*
 * Stand-in for the iBeacon library's IBeacon (not served by any registry): one beacon as a scan
 * reports it (uuid, major, minor, tx power, rssi), with its distance estimate and proximity
 * class. Equal when uuid, major and minor are equal.
 */
package com.radiusnetworks.ibeacon;

public class IBeacon {
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	protected String proximityUuid;
	protected int major;
	protected int minor;
	protected Integer proximity;
	protected Double accuracy;
	protected int rssi;
	protected int txPower;
	protected Double runningAverageRssi = null;
	protected int battLevel;

	protected IBeacon() {
	}

	protected IBeacon(String proximityUuid, int major, int minor) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this(proximityUuid, major, minor);
		this.txPower = txPower;
		this.rssi = rssi;
	}

	protected IBeacon(IBeacon otherIBeacon) {
		this(otherIBeacon.proximityUuid, otherIBeacon.major, otherIBeacon.minor, otherIBeacon.txPower, otherIBeacon.rssi);
		this.runningAverageRssi = otherIBeacon.runningAverageRssi;
		this.battLevel = otherIBeacon.battLevel;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	public int getBattLevel() {
		return battLevel;
	}

	/** Distance in metres estimated from tx power (the rssi at 1 m) and the rssi. */
	public double getAccuracy() {
		if (accuracy == null)
			accuracy = calculateAccuracy(txPower, runningAverageRssi != null ? runningAverageRssi : rssi);
		return accuracy;
	}

	public int getProximity() {
		if (proximity == null)
			proximity = calculateProximity(getAccuracy());
		return proximity;
	}

	/** -1 when there is no reading (rssi 0); otherwise a power curve of rssi / txPower. */
	protected static double calculateAccuracy(int txPower, double rssi) {
		if (rssi == 0)
			return -1.0;
		double ratio = rssi / txPower;
		if (ratio < 1.0)
			return Math.pow(ratio, 10);
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	protected static int calculateProximity(double accuracy) {
		if (accuracy < 0)
			return PROXIMITY_UNKNOWN;
		if (accuracy < 0.5)
			return PROXIMITY_IMMEDIATE;
		if (accuracy <= 4.0)
			return PROXIMITY_NEAR;
		return PROXIMITY_FAR;
	}

	@Override
	public boolean equals(Object that) {
		if (!(that instanceof IBeacon))
			return false;
		IBeacon other = (IBeacon) that;
		return other.major == major && other.minor == minor
				&& (proximityUuid == null ? other.proximityUuid == null : proximityUuid.equals(other.proximityUuid));
	}

	@Override
	public int hashCode() {
		return major * 31 + minor;
	}
}
