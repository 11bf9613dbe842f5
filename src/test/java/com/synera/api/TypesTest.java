/*
 * Unit tests, run under Robolectric, for value types: MapLocation's range checks and equality,
 * Line's vertex buffer, bounds and JSON form, Projections equality, the curves of three
 * interpolators, and LDLog's level filtering. Each test builds its own objects. Only ldLogLevels
 * touches shared state: the static LDLog flag, which it restores in a finally, and ShadowLog's
 * captured entries, which it clears before each check.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorFling;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.CustomInterpolatorZoom;
import com.synera.api.type.MapLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The types the jobs rest on: MapLocation, Line, Projections, the interpolators and LDLog.
 */
@RunWith(RobolectricTestRunner.class)
public class TypesTest {
	@Test
	public void mapLocationKeepsLastValidValues() {
		MapLocation l = new MapLocation(100.5, 13.7);
		// The pair -179.9, 89.9 lies just inside both bounds, so it is accepted and becomes the
		// last valid pair.
		assertTrue(l.setLocation(-179.9, 89.9));
		// bounds are exclusive
		assertFalse(l.setLocation(-180, 10));
		// Only the latitude 90 is out of range here, yet the whole pair is refused: getLon below
		// still gives -179.9, not 10.
		assertFalse(l.setLocation(10, 90));
		// the raw fields keep the invalid value, the getters the last valid one
		assertEquals(90, l.lat, 0);
		assertEquals(10, l.lon, 0);
		assertEquals(89.9, l.getLat(), 0);
		assertEquals(-179.9, l.getLon(), 0);
		// setLon and setLat each check one coordinate on its own; -95 is below -90, so the
		// latitude stays at 89.9.
		assertTrue(l.setLon(20));
		assertFalse(l.setLat(-95));
		assertEquals(20, l.getLon(), 0);
		assertEquals(89.9, l.getLat(), 0);

		// Longitude 200 is beyond 180, so the constructor's pair is refused and both getters give
		// 0.
		MapLocation invalid = new MapLocation(200, 13.7);
		// a pair is taken whole or not at all
		assertEquals(0, invalid.getLon(), 0);
		assertEquals(0, invalid.getLat(), 0);
		// equals compares the raw fields
		assertEquals(new MapLocation(200, 13.7), invalid);
		// This differs from invalid only in the raw longitude, 100.5 against 200.
		assertNotEquals(new MapLocation(100.5, 13.7), invalid);
	}

	/**
	 * Reads vertextCount x, y, z triples from the line's buffer. The position is set to 0 before
	 * the bulk get and again after it, so the buffer is left rewound for any later read.
	 */
	private static float[] vertices(Line line) {
		float[] f = new float[line.vertextCount * 3];
		line.floatBuffer.position(0);
		line.floatBuffer.get(f);
		line.floatBuffer.position(0);
		return f;
	}

	/**
	 * The expected vertex for a location: the translation from mapLocationToTranslate with both
	 * axes negated and z fixed at 0.
	 */
	private static float[] vertex(MapLocation l) {
		PointF p = Map.mapLocationToTranslate(l);
		return new float[] { -p.x, -p.y, 0 };
	}

	/**
	 * Joins triples. Only the first three floats of each part are copied, so concat(vertex(a),
	 * vertex(b)) gives six floats.
	 */
	private static float[] concat(float[]... parts) {
		float[] all = new float[parts.length * 3];
		for (int i = 0; i < parts.length; i++) {
			System.arraycopy(parts[i], 0, all, i * 3, 3);
		}
		return all;
	}

	@Test
	public void lineGeometry() {
		MapLocation a = new MapLocation(100, 13), b = new MapLocation(101, 15), c = new MapLocation(99, 14);
		Line two = new Line(new MapLocation[] { a, b });
		assertEquals(2, two.vertextCount);
		assertArrayEquals(concat(vertex(a), vertex(b)), vertices(two), 0);

		Line three = new Line(new MapLocation[] { a, b, c });
		// each inner point ends one segment and starts the next
		assertEquals(4, three.vertextCount);
		// For a, b, c the buffer holds a, b, b, c. That is two segments, so four vertices for
		// three points, or 2 * (points - 1).
		assertArrayEquals(concat(vertex(a), vertex(b), vertex(b), vertex(c)), vertices(three), 0);
		// Corner 0 is the minimum (lon 99 from c, lat 13 from a) and corner 2 the maximum (lon 101
		// and lat 15, both from b), so each corner mixes coordinates from different points.
		MapLocation[] bound = three.getBound();
		assertEquals(99, bound[0].lon, 0);
		assertEquals(13, bound[0].lat, 0);
		assertEquals(101, bound[2].lon, 0);
		assertEquals(15, bound[2].lat, 0);
		for (MapLocation corner : bound) {
			assertNotNull(corner);
		}

		// the outline closes on its first corner: four segments
		Line outline = three.getLineBound();
		assertEquals(5, outline.getLocations().length);
		// Five locations give four segments of two vertices each, which makes 8.
		assertEquals(8, outline.vertextCount);
		assertEquals(outline.getLocations()[0], outline.getLocations()[4]);
	}

	@Test
	public void lineJsonAndColor() throws Exception {
		Line line = new Line(new MapLocation[] { new MapLocation(100, 13), new MapLocation(101, 15) });
		line.setWidth(4);
		line.setTag("road");
		// A colour of three components is refused. Four components, read as red, green, blue and
		// alpha by the JSON checks below, are accepted.
		assertFalse(line.setColor(new float[] { 1, 0, 0 }));
		assertTrue(line.setColor(new float[] { 1, 0, 0, 0.5f }));
		// toString and toJSONObject must give the same JSON once both pass through JSONObject.
		JSONObject json = new JSONObject(line.toString());
		assertEquals(json.toString(), line.toJSONObject().toString());
		JSONArray locations = json.getJSONArray("locations");
		assertEquals(2, locations.length());
		assertEquals(101, locations.getJSONObject(1).getDouble("lon"), 0);
		assertEquals(15, locations.getJSONObject(1).getDouble("lat"), 0);
		assertEquals(4, json.getInt("width"));
		assertEquals("road", json.getString("tag"));
		assertEquals(1, json.getDouble("red"), 0);
		assertEquals(0.5, json.getDouble("alpha"), 0);
	}

	@Test
	public void projectionsAreEqualBySrs() {
		Projections p = new Projections();
		p.srs = "EPSG:3857";
		p.maxZoom = 5;
		// A plain Projections whose srs matches equals an EPSG3857 instance. Comparing it with the
		// bare String of the same srs gives false.
		assertEquals(new Projections.EPSG3857(), p);
		assertNotEquals(new Projections.EPSG4326(), p);
		assertFalse(p.equals("EPSG:3857"));
	}

	@Test
	public void interpolatorCurves() {
		// Fling falls from 1 to 0 with 0.25 at the midpoint. Pan rises from 0 to 1 with 0.75 at
		// the midpoint, ahead of linear. Zoom rises from 0 to 1 with 0.25 at the midpoint, behind
		// linear. These three points fit (1-t)^2, 1-(1-t)^2 and t^2.
		assertEquals(1, new CustomInterpolatorFling().getInterpolation(0), 1e-6);
		assertEquals(0.25, new CustomInterpolatorFling().getInterpolation(0.5f), 1e-6);
		assertEquals(0, new CustomInterpolatorFling().getInterpolation(1), 1e-6);
		assertEquals(0, new CustomInterpolatorPan().getInterpolation(0), 1e-6);
		assertEquals(0.75, new CustomInterpolatorPan().getInterpolation(0.5f), 1e-6);
		assertEquals(1, new CustomInterpolatorPan().getInterpolation(1), 1e-6);
		assertEquals(0, new CustomInterpolatorZoom().getInterpolation(0), 1e-6);
		assertEquals(0.25, new CustomInterpolatorZoom().getInterpolation(0.5f), 1e-6);
		assertEquals(1, new CustomInterpolatorZoom().getInterpolation(1), 1e-6);
	}

	@Test
	public void ldLogLevels() {
		ShadowLog.clear();
		// The flag is static, so it is reset in the finally; otherwise later tests would run with
		// it on.
		LDLog.FORCE_DISABLE_UNDER_INFO_LOG = true;
		try {
			LDLog.log(LDLog.LEVEL_VERBOSE, "t", "v");
			LDLog.log(LDLog.LEVEL_DEBUG, "t", "d");
			LDLog.log(LDLog.LEVEL_INFO, "t", "i");
			LDLog.log(LDLog.LEVEL_WARN, "t", "w");
			LDLog.log(LDLog.LEVEL_ERROR, "t", "e");
			// A null message does not throw. Only two entries reach the log from this block, a
			// warn and then an error, so with the flag on verbose, debug and info are dropped and
			// just one of the two error calls is kept.
			LDLog.log(LDLog.LEVEL_ERROR, "t", null);
		} finally {
			LDLog.FORCE_DISABLE_UNDER_INFO_LOG = false;
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
		assertEquals(2, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("w", logs.get(0).msg);
		assertEquals(Log.ERROR, logs.get(1).type);

		ShadowLog.clear();
		// With the flag off, levels below info are written again, in call order.
		LDLog.log(LDLog.LEVEL_VERBOSE, "t", "v");
		LDLog.log(LDLog.LEVEL_DEBUG, "t", "d");
		LDLog.log(LDLog.LEVEL_INFO, "t", "i");
		logs = ShadowLog.getLogsForTag("t");
		assertEquals(3, logs.size());
		assertEquals(Log.VERBOSE, logs.get(0).type);
		assertEquals(Log.INFO, logs.get(2).type);
	}
}
