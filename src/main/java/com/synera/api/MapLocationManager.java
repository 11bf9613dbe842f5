/*
 * Starts location requests on Google Play services and on each enabled device provider (GPS, then
 * network), and stops them all together. request always cancels whatever runs first, sets the
 * status, then tries Play services and the device providers one after another, so a failure in one
 * source still lets the others start. The status drops back to idle when no source started. Both
 * listeners are handed this manager; onGetNewLocation takes each fix, passes it to
 * Map.setCurrentLocationValue and ends a one-shot request after its first non-null fix.
 */
package com.synera.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

/**
 * Asks the device's LocationManager and Play services for the user's location, once or
 * continuously, and hands each new fix to the map.
 */
public class MapLocationManager {
	private static final int STATUS_IDLE = 0;
	private static final int STATUS_SINGLE = 1;
	private static final int STATUS_UPDATING = 2;

	/**
	 * Milliseconds between fused updates, used only for continuous requests; the device providers
	 * are asked with 0 ms and 0 m, so they report as often as they can.
	 */
	private static final long UPDATE_INTERVAL = 5000;
	/**
	 * Each enabled provider in this list gets its own registration, so both GPS and network may
	 * report at once.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private Context context;
	private Map map;
	private int status = STATUS_IDLE;
	private LocationManager locationManager;
	private DeviceLocationListener deviceListener;
	private GoogleLocationListener googleListener;
	private GoogleApiClient googleClient;

	public MapLocationManager(Context context, Map map) {
		this.context = context;
		this.map = map;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.deviceListener = new DeviceLocationListener(this);
		this.googleListener = new GoogleLocationListener(this);
	}

	/**
	 * @return 0 idle, 1 while a one-shot request runs, 2 while updates run.
	 */
	public int getStatus() {
		return status;
	}

	public boolean getSingleCurrentLocation() {
		return request(STATUS_SINGLE);
	}

	public boolean getUpdateLocation() {
		return request(STATUS_UPDATING);
	}

	/**
	 * Cancelling first means a second call replaces the running request instead of stacking
	 * listeners. Returns true if at least one source was started. Example: Play services throws,
	 * GPS is disabled and network is enabled: only network registers, and the result is true with
	 * the new status kept.
	 */
	private boolean request(int newStatus) {
		cancelGetCurrentLocation();
		status = newStatus;
		boolean started = false;
		try {
			googleListener.setMode((short) (newStatus == STATUS_SINGLE ? 0 : 1));
			// Only an updating request gets a high-accuracy LocationRequest; a one-shot request
			// sets none here.
			if (newStatus == STATUS_UPDATING) {
				googleListener.setLocationRequest(LocationRequest.create()
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
						.setInterval(UPDATE_INTERVAL));
			}
			googleClient = new GoogleApiClient.Builder(context)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(googleListener)
					.addOnConnectionFailedListener(googleListener)
					.build();
			// The listener gets the client before connect(), because the connection callbacks that
			// follow run on that listener.
			googleListener.setLocationClient(googleClient);
			googleClient.connect();
			// Counts as started once connect() is called, not once it succeeds; a later connection
			// failure leaves the status as set.
			started = true;
		} catch (Exception e) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not use Google play location: " + e.getMessage());
		}
		if (locationManager != null) {
			for (String provider : PROVIDERS) {
				try {
					if (locationManager.isProviderEnabled(provider)) {
						// Updates are delivered on the main looper, so onGetNewLocation runs on
						// the main thread.
						locationManager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
						started = true;
					}
				} catch (Exception e) {
					LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not use " + provider + " location: " + e.getMessage());
				}
			}
		}
		// With no source running, no fix will come, so the status must not claim a request.
		if (!started) {
			status = STATUS_IDLE;
		}
		return started;
	}

	/**
	 * A null client is skipped. Fused updates are removed only while connected; the client is then
	 * disconnected and dropped, so the next request builds a new one.
	 */
	public void cancelGetCurrentLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(deviceListener);
		}
		if (googleClient != null) {
			try {
				if (googleClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, googleListener);
				}
				googleClient.disconnect();
			} catch (Exception e) {
				LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not stop Google play location: " + e.getMessage());
			}
			googleClient = null;
		}
		deviceListener.reset();
		googleListener.reset();
		status = STATUS_IDLE;
	}

	/**
	 * A fix from either listener; null (Play services has no last location) is ignored. A
	 * one-shot request ends with its first fix.
	 */
	public void onGetNewLocation(Location location) {
		if (location == null) {
			return;
		}
		// The request is stopped before the fix is forwarded, so a later fix from any source is
		// not passed on.
		if (status == STATUS_SINGLE) {
			cancelGetCurrentLocation();
		}
		// MapLocation takes longitude first, then latitude.
		map.setCurrentLocationValue(new MapLocation(location.getLongitude(), location.getLatitude()), location);
	}

	/**
	 * Builds a listener with no manager only to reuse its comparison of two fixes.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		return new DeviceLocationListener(null).isBetterLocation(location, currentBestLocation);
	}
}
