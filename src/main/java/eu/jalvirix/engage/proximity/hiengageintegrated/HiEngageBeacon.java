/*
 * Extends an iBeacon with readings smoothed over its last NUMBER sightings. Each updateData call
 * shifts the new RSSI, proximity and accuracy into fixed-size histories, newest first. It then
 * recomputes the RSSI and accuracy averages and the most frequent proximity. isNearer and
 * compareTo use these values to order beacons nearer first, and isValid checks that enough data
 * exists. checkAntiSpoofing tests the minor value against four ascending thresholds in a static
 * list that all instances share.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.annotation.TargetApi;

import com.radiusnetworks.ibeacon.IBeacon;

import java.util.ArrayList;

@TargetApi(18)
public class HiEngageBeacon extends IBeacon implements
		Comparable<HiEngageBeacon> {
	private static final double MAX_RAP = 0.3;
	private final int NUMBER = ConstantsDecoder.BT_MOVING_MEAN_ELEMENT; // number
																		// of
																		// elements
																		// on
																		// which
																		// are
																		// calculated
																		// the
																		// moving
																		// mean
	private final int LAST_SEEN_VALUE = ConstantsDecoder.LAST_SEEN_VALUE;
	/**
	 * The arrays start zeroed; a zero entry counts as an empty slot and is left out of the
	 * averages.
	 */
	private int[] rssi_values = new int[NUMBER];
	private double[] accuracy_values = new double[NUMBER];
	private double accuracy_average = -1;
	/**
	 * -200 is the value when no RSSI is stored, as -1 is for accuracy.
	 */
	private int rssi_average = -200;
	private int last_seen = NUMBER;
	private int[] proximity_values = new int[NUMBER];
	private int proximity_max = 1000;
	private int total;
	public double value;

	/**
	 * Static, so every instance shares it; each initAntiSpoofing call clears it and refills the
	 * same four values.
	 */
	private static final ArrayList<Integer> antiSpoofingMap = new ArrayList<Integer>();
	private static final Integer LEVEL1=16000;
	private static final Integer LEVEL2=32000;
	private static final Integer LEVEL3=48000;
	private static final Integer LEVEL4=62000;
	public HiEngageBeacon() {
		super();
		this.initAntiSpoofing();
	}

	/**
	 * These two constructors do not fill the shared threshold list; it holds values only once some
	 * instance has been built through one of the other two.
	 */
	public HiEngageBeacon(String proximityUuid, int major, int minor) {
		super(proximityUuid, major, minor);
	}

	public HiEngageBeacon(IBeacon otherIBeacon) {
		super(otherIBeacon);
		battLevel = otherIBeacon.getBattLevel();
		this.initAntiSpoofing();
		// Seeds the average from the copied reading so the beacon has an RSSI before its first
		// updateData.
		rssi_average = otherIBeacon.getRssi();
	}

	public HiEngageBeacon(String proximityUuid, int major, int minor,
			int txPower, int rssi) {
		super(proximityUuid, major, minor, txPower, rssi);
	}
	private void initAntiSpoofing(){
		this.antiSpoofingMap.clear();
		this.antiSpoofingMap.add(LEVEL1);
		this.antiSpoofingMap.add(LEVEL2);
		this.antiSpoofingMap.add(LEVEL3);
		this.antiSpoofingMap.add(LEVEL4);
		
	}
	public boolean equals(Object that) {
		if (!(that instanceof IBeacon)) {
			return false;
		}
		IBeacon thatIBeacon = (IBeacon) that;
		return (thatIBeacon.getMajor() == this.getMajor())
				&& (thatIBeacon.getMinor() == this.getMinor())
				&& (thatIBeacon.getProximityUuid().equals(this
						.getProximityUuid()));
	}

	public void updateData(IBeacon b) {
		// rssi is set first because getAccuracy, called below, reads it when no running average
		// exists.
		rssi = b.getRssi();
		updateRSSIHistory(b.getRssi());
		updateProximityHistory(b.getProximity());
		updateAccuracyHistory(this.getAccuracy());
		if (last_seen < LAST_SEEN_VALUE)
			last_seen++;
	}

	private void updateRSSIHistory(int rssi) {
		int i;
		for (i = NUMBER - 1; i > 0; i--) {
			rssi_values[i] = rssi_values[i - 1];
		}
		rssi_values[0] = rssi;
		// average
		rssi_average = 0;
		int total = 0;
		for (i = 0; i < NUMBER; i++) {
			if (rssi_values[i] != 0) {
				rssi_average += rssi_values[i];
				total++;
			}
		}
		// Zeros are skipped and integer division truncates: {-61, -70, 0} sums to -131 over 2
		// readings, giving -65.
		if (rssi_average != 0) {
			rssi_average /= total;
		} else
			rssi_average = -200;
	}

	private void updateAccuracyHistory(double accuracy) {
		int i;
		for (i = NUMBER - 1; i > 0; i--) {
			accuracy_values[i] = accuracy_values[i - 1];
		}
		accuracy_values[0] = accuracy;
		// average
		accuracy_average = 0;
		total = 0;
		for (i = 0; i < NUMBER; i++) {
			if (accuracy_values[i] != 0) {
				accuracy_average += accuracy_values[i];
				total++;
			}
		}
		if (accuracy_average != 0) {
			accuracy_average /= total;
		} else
			accuracy_average = -1;
	}

	private void updateProximityHistory() {
		if (accuracy_average < 0) {
			proximity_max = PROXIMITY_UNKNOWN;
		} else if (accuracy_average < 0.5) {
			proximity_max = PROXIMITY_IMMEDIATE;
		} else if (accuracy_average <= 4.0) {
			proximity_max = PROXIMITY_NEAR;
		} else {
			proximity_max = PROXIMITY_FAR;
		}

	}

	private void updateProximityHistory(int pproximity) {
		int i;
		for (i = NUMBER - 1; i > 0; i--) {
			proximity_values[i] = proximity_values[i - 1];
		}
		proximity_values[0] = pproximity;
		// Ends as the most frequent value; only a strictly larger count replaces it, so ties go to
		// the lower value, and unfilled zero slots count as 0. Every value must lie in 0 to 3, the
		// index range of repeat. For {2, 2, 1, 0, 0} the counts are 2, 1, 2, 0, so 0 wins.
		proximity_max = 3;
		int repeat[] = new int[4];
		for (i = 0; i < NUMBER; i++) {
			repeat[proximity_values[i]]++;
		}
		int max = 0;
		for (i = 0; i < 4; i++) {
			if (repeat[i] > max) {
				max = repeat[i];
				proximity_max = i;
			}
		}
	}

	public int getRssi_average() {
		return rssi_average;
	}

	public int getLast_seen() {
		return last_seen;
	}

	public void updateLastSeen() {
		last_seen--;
	}

	public int getProximity_max() {
		return proximity_max;
	}

	public double getAccuracy_average() {
		return accuracy_average;
	}

	/**
	 * Lower proximity wins; on equal proximity the smaller accuracy average wins unless it is -1.
	 * A beacon whose proximity is 0 is never nearer.
	 */
	public boolean isNearer(HiEngageBeacon otherBeacon) {
		boolean isNearer = false;
		if (this.getProximity_max() < otherBeacon.getProximity_max()
				&& this.getProximity_max() != 0)
			isNearer = true;
		if (this.getProximity_max() == otherBeacon.getProximity_max()
				&& this.getProximity_max() != 0)
			if (this.getAccuracy_average() < otherBeacon.getAccuracy_average()
					&& this.getAccuracy_average() != -1)
				isNearer = true;
		return isNearer;
	}

	public boolean isEqual(HiEngageBeacon otherBeacon) {
		boolean returnV = false;
		if (this.getProximity_max() == otherBeacon.getProximity_max()
				&& this.getAccuracy_average() == otherBeacon
						.getAccuracy_average())
			returnV = true;
		return returnV;
	}

	private int getProximtyCount() {
		int repeat[] = new int[4];
		for (int i = 0; i < NUMBER; i++) {
			repeat[proximity_values[i]]++;
		}
		return repeat[proximity_max];
	}

	@Override
	public double getAccuracy() {
		// Recomputed on each call from txPower and the running RSSI average when present, else the
		// raw rssi.
		accuracy = calculateAccuracy(txPower,
				runningAverageRssi != null ? runningAverageRssi : rssi);
		return accuracy;
	}

	@Override
	public int getProximity() {
		proximity = calculateProximity(this.getAccuracy());
		return proximity;
	}

	@Override
	public int compareTo(HiEngageBeacon otherBeacon) {
		// Returns -1 when this beacon is nearer, 1 when the other is, and 0 otherwise, whether or
		// not isEqual holds.
		int i = 0;
		if (this.isNearer(otherBeacon))
			i = -1;
		else if (otherBeacon.isNearer(this)) {
			i = 1;
		} else if (otherBeacon.isEqual(this)) {
			i = 0;

		}
		return i;

	}

	/**
	 * True when the most frequent proximity is not 0 and some accuracy reading is stored.
	 */
	public boolean isValid() {
		if (this.getProximity_max() != 0 && this.getAccuracy_average() != -1)
			return true;
		else
			return false;
	}
		
	/**
	 * The thresholds ascend, so this is true when sizeList is at least one more than the index of
	 * the lowest threshold above the minor, or at least 5 for a minor of 62000 or more. For minor
	 * 40000, index 2 (48000) applies: sizeList 3 gives true, sizeList 2 gives false.
	 */
	public boolean checkAntiSpoofing(int sizeList) {
		int i;
		for(i=0;i<this.antiSpoofingMap.size();i++){
			if((this.getMinor()<this.antiSpoofingMap.get(i)) && sizeList>=(i+1))
					return true;
			
		}
		if((this.getMinor()>=this.antiSpoofingMap.get(this.antiSpoofingMap.size()-1) )&& sizeList>=(this.antiSpoofingMap.size()+1))
			return true;
		return false;
	}

}
