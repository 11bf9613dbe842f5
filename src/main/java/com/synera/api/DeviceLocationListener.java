package com.synera.api;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.synera.api.logging.LDLog;

/**
 * Takes fixes from the platform LocationManager and passes on only those that beat the last fix
 * passed on.
 */
public class DeviceLocationListener implements LocationListener {
	private MapLocationManager mlm;
	/**
	 * Location.getTime is in milliseconds, so this is 120000.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private Location currentLocation;

	public DeviceLocationListener(MapLocationManager mlm) {
		this.mlm = mlm;
	}

	/**
	 * After a reset, the next fix is always accepted.
	 */
	public void reset() {
		currentLocation = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		LDLog.log(
				Log.DEBUG,
				this.getClass().getSimpleName(),
				"Location manager! " + location.getProvider() + ":"
						+ location.getLatitude() + ","
						+ location.getLongitude() + ","
						+ location.getAccuracy());
		if (isBetterLocation(location, currentLocation)) {
			currentLocation = location;
			mlm.onGetNewLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean acceptNewLocation = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			acceptNewLocation = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// A fix exactly two minutes newer already counts as significantly newer (>=), but an
			// older fix must be strictly more than two minutes older.
			boolean isSignificantlyNewer = timeDelta >= TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				acceptNewLocation = true;
				// If the new location is more than two minutes older, it is
				// rejected
			} else if (isSignificantlyOlder) {
				acceptNewLocation = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Example: a new fix at 250 against an old one at 40 gives 210. It is rejected
				// unless it is at least two minutes newer.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					acceptNewLocation = true;
				} else if (isNewer && !isLessAccurate) {
					acceptNewLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					acceptNewLocation = true;
				}
			}
		}
		return acceptNewLocation;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
