package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Asks Android for location updates on the best enabled provider, so that its last known location
 * stays fresh, and reports that location.
 */
public class HiEngageLocationManager {

	private static LocationManager locationManager;
	private static String provider;
	/**
	 * The updates only refresh Android's last known location, which getLocationString reads.
	 */
	private static LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Updates come at most once a minute or every 100 metres, on the main looper, so any thread
	 * may call this. Without an enabled provider nothing is requested.
	 */
	public static void startLocationUpdate(Context appContext) {
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 60000, 100, listener, Looper.getMainLooper());
	}

	public static void stopLocationUpdate() {
		if (locationManager != null)
			locationManager.removeUpdates(listener);
	}

	/**
	 * Returns "latitude,longitude" of the last known location, or "" when there is none.
	 */
	public static String getLocationString() {
		if (locationManager == null || provider == null)
			return "";
		Location location = locationManager.getLastKnownLocation(provider);
		if (location == null)
			return "";
		return location.getLatitude() + "," + location.getLongitude();
	}
}
