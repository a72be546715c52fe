/*
 * Stand-in for the iBeacon library's IBeaconManager (not served by any registry). The BLE radio
 * is the device: this keeps the bound consumers, the monitored and ranged regions and the
 * notifiers, and reportScan plays the radio's part, handing each scan's beacons to them.
 */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IBeaconManager {
	private static IBeaconManager client;

	private Context context;
	private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
	private final List<Region> monitoredRegions = new ArrayList<Region>();
	private final List<Region> insideRegions = new ArrayList<Region>();
	private final List<Region> rangedRegions = new ArrayList<Region>();
	private MonitorNotifier monitorNotifier;
	private RangeNotifier rangeNotifier;

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (client == null)
			client = new IBeaconManager();
		client.context = context;
		return client;
	}

	/**
	 * Throws when the device has no Bluetooth LE; otherwise tells whether Bluetooth is on.
	 */
	public boolean checkAvailability() throws BleNotAvailableException {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * The connection comes up on the main looper, as a service connection does.
	 */
	public synchronized void bind(final IBeaconConsumer consumer) {
		if (consumers.contains(consumer))
			return;
		consumers.add(consumer);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isBound(consumer))
					consumer.onIBeaconServiceConnect();
			}
		});
	}

	/**
	 * When the last consumer leaves, the scanning service stops and forgets its regions.
	 */
	public synchronized void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			monitoredRegions.clear();
			insideRegions.clear();
			rangedRegions.clear();
		}
	}

	public synchronized boolean isBound(IBeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	/** Scan timing belongs to the radio, played here by the caller of reportScan. */
	public void setBackgroundMode(IBeaconConsumer consumer, boolean backgroundMode) {
	}

	/** Scan timing belongs to the radio, played here by the caller of reportScan. */
	public void setBackgroundBetweenScanPeriod(long p) {
	}

	public synchronized void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public synchronized void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		if (!monitoredRegions.contains(region))
			monitoredRegions.add(region);
	}

	public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.remove(region);
		insideRegions.remove(region);
	}

	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (!rangedRegions.contains(region))
			rangedRegions.add(region);
	}

	public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.remove(region);
	}

	/**
	 * The radio's part: one scan saw these beacons. A monitored region that now has a matching
	 * beacon and had none is entered, one that had and now has none is exited; then every ranged
	 * region gets the beacons that match its uuid, major and minor (maybe none). Nothing is
	 * delivered while no consumer is bound.
	 */
	public synchronized void reportScan(Collection<IBeacon> iBeacons) {
		if (consumers.isEmpty())
			return;
		for (Region region : new ArrayList<Region>(monitoredRegions)) {
			boolean inside = !matching(region, iBeacons).isEmpty();
			if (!monitoredRegions.contains(region) || inside == insideRegions.contains(region))
				continue;
			if (inside)
				insideRegions.add(region);
			else
				insideRegions.remove(region);
			if (monitorNotifier != null) {
				if (inside)
					monitorNotifier.didEnterRegion(region);
				else
					monitorNotifier.didExitRegion(region);
				monitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
			}
		}
		for (Region region : new ArrayList<Region>(rangedRegions)) {
			if (rangeNotifier != null && rangedRegions.contains(region))
				rangeNotifier.didRangeBeaconsInRegion(matching(region, iBeacons), region);
		}
	}

	private static List<IBeacon> matching(Region region, Collection<IBeacon> iBeacons) {
		List<IBeacon> found = new ArrayList<IBeacon>();
		for (IBeacon iBeacon : iBeacons)
			if (region.matchesIBeacon(iBeacon))
				found.add(iBeacon);
		return found;
	}
}
