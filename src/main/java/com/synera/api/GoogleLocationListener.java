/*
 * Bridges Google Play services fused location to a MapLocationManager in one of two modes, chosen
 * before the client connects. In mode 0 it reads the last known location once on connection,
 * forwards it only if it beats the kept fix, forwards null when none exists, and disconnects. In
 * mode 1 it subscribes for updates with the stored request and forwards every update unfiltered.
 * The client and request must be set before connecting, since onConnected uses both.
 */
package com.synera.api;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.synera.api.logging.LDLog;

public class GoogleLocationListener implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private MapLocationManager mlm;
	private GoogleApiClient locationClient;
	private LocationRequest locationRequest;
	// mode => 0:only get last location 1:request location update
	private short mode = 0;
	private Location currentLocation;

	public GoogleLocationListener(MapLocationManager mlm) {
		this.mlm = mlm;
	}

	public void setLocationClient(GoogleApiClient locationClient) {
		this.locationClient = locationClient;
	}

	public void setLocationRequest(LocationRequest locationRequest) {
		this.locationRequest = locationRequest;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Connection failed");
	}

	@Override
	public void onConnected(Bundle data) {
		if (mode == 0) {
			// get last location
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
			if (lastLocation != null) {
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(),
						"Google play location! " + lastLocation.getLatitude() + ","
								+ lastLocation.getLongitude() + "," + lastLocation.getAccuracy());
				if (MapLocationManager.isBetterLocation(lastLocation, currentLocation)) {
					currentLocation = lastLocation;
					mlm.onGetNewLocation(lastLocation);
				}
			} else {
				LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Google play location not available.");
				mlm.onGetNewLocation(null);
			}
			// Disconnecting right after the single read ends one-shot mode; update mode keeps the
			// connection open.
			locationClient.disconnect();
		} else if (mode == 1) {
			// request location update
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
					locationRequest, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Google play update location.");
		mlm.onGetNewLocation(location);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Suspended");
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public void reset() {
		// Clears the kept fix so the next last-location read is compared against null.
		currentLocation = null;
	}
}
