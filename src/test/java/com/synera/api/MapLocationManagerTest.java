package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's location: updates through Map.setMode, and the better-location rule.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLocationManagerTest {
	/**
	 * A fixed time keeps the rule cases independent of the clock.
	 */
	private static final long NOW = 1700000000000L;
	private static final long TWO_MINUTES = 2 * 60 * 1000;

	private static Location fix(String provider, long time, float accuracy, double lat) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		l.setLatitude(lat);
		// Longitude is fixed, so latitude alone tells the fixes apart.
		l.setLongitude(100.5);
		return l;
	}

	@Test
	public void updatingModeHandsOnBetterFixesUntilNormalMode() {
		MapHarness h = MapHarness.open();
		MapHarness.Recorder recorder = new MapHarness.Recorder();
		h.map.setListener(recorder);
		// Permission and provider are set up before setMode, so updating can start.
		shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) h.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		h.map.setMode(Map.MODE_UPDATING_LOCATION);
		long now = System.currentTimeMillis();
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 20, 13.70));
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 1000, 10, 13.71));
		// older and less accurate: not better
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now - 10000, 500, 13.72));
		h.drawFrames(2);
		// Of the three fixes the third is not better, so two are handed on, and the second is the
		// later one.
		assertEquals(2, recorder.locations.size());
		assertEquals(13.71, recorder.locations.get(1).getLatitude(), 1e-9);

		h.map.setMode(Map.MODE_NORMAL);
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now + 2000, 5, 13.73));
		h.drawFrames(2);
		// Once back in normal mode, the new fix is not handed on.
		assertEquals(2, recorder.locations.size());
	}

	@Test
	public void betterLocationRule() {
		String gps = LocationManager.GPS_PROVIDER;
		String network = LocationManager.NETWORK_PROVIDER;
		// The fix every case below is judged against: GPS, accuracy 50, at NOW.
		Location current = fix(gps, NOW, 50, 13.7);
		// no current fix
		assertTrue(MapLocationManager.isBetterLocation(fix(gps, NOW, 5000, 13.7), null));
		// two minutes newer, however inaccurate
		assertTrue(MapLocationManager.isBetterLocation(fix(gps, NOW + TWO_MINUTES, 5000, 13.7), current));
		// more than two minutes older, however accurate; exactly two minutes older is judged on accuracy
		assertFalse(MapLocationManager.isBetterLocation(fix(gps, NOW - TWO_MINUTES - 1, 1, 13.7), current));
		assertTrue(MapLocationManager.isBetterLocation(fix(gps, NOW - TWO_MINUTES, 1, 13.7), current));
		// older but more accurate
		assertTrue(MapLocationManager.isBetterLocation(fix(gps, NOW - 1000, 49, 13.7), current));
		// newer and not less accurate
		assertTrue(MapLocationManager.isBetterLocation(fix(network, NOW + 1000, 50, 13.7), current));
		// older and not more accurate
		assertFalse(MapLocationManager.isBetterLocation(fix(gps, NOW - 1000, 50, 13.7), current));
		// newer, less accurate by at most 200, same provider
		assertTrue(MapLocationManager.isBetterLocation(fix(gps, NOW + 1000, 250, 13.7), current));
		// 250 - 50 = 200 is still accepted; 251 is one past the limit.
		assertFalse(MapLocationManager.isBetterLocation(fix(gps, NOW + 1000, 251, 13.7), current));
		// newer and less accurate from another provider
		assertFalse(MapLocationManager.isBetterLocation(fix(network, NOW + 1000, 60, 13.7), current));
	}
}
