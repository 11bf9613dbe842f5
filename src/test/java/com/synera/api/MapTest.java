/*
 * Drives Map's public calls on a map opened through MapHarness: location, zoom limits, lines and
 * pins found by tag, cache clearing and rotation flags. It also sends taps at a line. Line
 * listeners count callbacks in fields of the test instance. Their boolean answer decides whether
 * the Recorder installed as map listener also hears the touch. The cache test counts tile requests
 * at StandInServer, using settle to wait until requests stop.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synera.api.type.MapLocation;
import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Map API as callers use it, and lines reached by gestures.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * JUnit makes a new instance for each test, so these counters start at zero in every test.
	 */
	private int lineClicks, lineLongClicks, lineDoubleClicks;

	/**
	 * Every callback returns the same answer. As the test below shows, true keeps the touch from
	 * the map listener and false lets it through.
	 */
	private ILineListener lineListener(final boolean answer) {
		return new ILineListener() {
			@Override
			public boolean onLineClick(Line bestChoosedLine, Line[] otherLine) {
				lineClicks++;
				return answer;
			}

			@Override
			public boolean onLineLongClick(Line bestChoosedLine, Line[] otherLine) {
				lineLongClicks++;
				return answer;
			}

			@Override
			public boolean onLineDoubleClick(Line bestChoosedLine, Line[] otherLine) {
				lineDoubleClicks++;
				return answer;
			}
		};
	}

	@Test
	public void lineTouchesReachItsListener() {
		MapHarness h = MapHarness.open();
		MapHarness.Recorder recorder = new MapHarness.Recorder();
		h.map.setListener(recorder);
		MapLocation centre = h.map.getLocation();
		// The line starts at the map centre, so a tap at the screen centre lands on it.
		Line line = new Line(new MapLocation[] { centre, new MapLocation(centre.lon + 5, centre.lat + 5) });
		line.setListener(lineListener(true));
		h.map.addLine(line);
		h.drawFrames(3);

		h.tap(h.centerX(), h.centerY());
		assertEquals(1, lineClicks);
		assertEquals(0, recorder.clicks.size());
		h.longPress(h.centerX(), h.centerY());
		assertEquals(1, lineLongClicks);
		assertEquals(0, recorder.longClicks.size());
		int zoom = h.map.getZoom();
		h.doubleTap(h.centerX(), h.centerY());
		assertEquals(1, lineDoubleClicks);
		// A double tap on the line goes to the line, and the map does not zoom.
		assertEquals(zoom, h.map.getZoom());
		// the first tap of a double tap is a tap too
		assertEquals(2, lineClicks);

		// With a false answer the line still counts the tap, and the map listener also gets a
		// click.
		line.setListener(lineListener(false));
		h.tap(h.centerX(), h.centerY());
		assertEquals(3, lineClicks);
		assertEquals(1, recorder.clicks.size());

		// Once lines are hidden, taps skip the line and go only to the map listener.
		h.map.setLineVisibility(false);
		h.tap(h.centerX(), h.centerY());
		assertEquals(3, lineClicks);
		assertEquals(2, recorder.clicks.size());
	}

	@Test
	public void locationAndZoomBounds() {
		final MapHarness h = MapHarness.open();
		final MapLocation target = new MapLocation(98.98, 18.79);
		h.map.setLocation(target);
		assertTrue(MapHarness.distance(h.map.getLocation(), target) < 1e-4);
		final MapLocation smooth = new MapLocation(100.2, 7.9);
		// An animated setLocation returns a positive value, and the location is then reached frame
		// by frame.
		assertTrue(h.map.setLocation(smooth, true) > 0);
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return MapHarness.distance(h.map.getLocation(), smooth) < 1e-4;
			}
		}));

		int zoom = h.map.getZoom();
		// Levels outside MIN..MAX are refused, and the zoom is left unchanged.
		assertFalse(h.map.setZoom(Map.MAX_ZOOM_LEVEL + 1));
		assertFalse(h.map.setZoom(Map.MIN_ZOOM_LEVEL - 1));
		assertEquals(zoom, h.map.getZoom());

		// A max above MAX_ZOOM_LEVEL is clamped to it. A max of 4 below the current level pulls
		// the zoom down to 4, and zoomIn is then refused.
		assertEquals(Map.MAX_ZOOM_LEVEL, h.map.setMaxZoom(25));
		assertEquals(zoom, h.map.getZoom());
		assertEquals(4, h.map.setMaxZoom(4));
		assertEquals(4, h.map.getZoom());
		assertFalse(h.map.zoomIn());
		// A min below MIN_ZOOM_LEVEL is clamped. A min of 3 allows exactly one zoomOut from 4 to
		// 3.
		assertEquals(Map.MIN_ZOOM_LEVEL, h.map.setMinZoomIn(-3));
		assertEquals(3, h.map.setMinZoomIn(3));
		assertEquals(4, h.map.getZoom());
		assertTrue(h.map.zoomOut());
		assertFalse(h.map.zoomOut());
		assertEquals(3, h.map.getZoom());
		h.map.setMaxZoom(Map.MAX_ZOOM_LEVEL);
		// A min of 8 above the current level 3 pushes the zoom up to 8.
		assertEquals(8, h.map.setMinZoomIn(8));
		assertEquals(8, h.map.getZoom());
	}

	@Test
	public void linesAndPinsByTag() {
		MapHarness h = MapHarness.open();
		Line road = new Line(new MapLocation[] { new MapLocation(100, 13), new MapLocation(101, 14) });
		road.setTag("road-1");
		Line rail = new Line(new MapLocation[] { new MapLocation(100, 14), new MapLocation(101, 13) });
		rail.setTag("rail-1");
		h.map.addLine(road);
		h.map.addLine(rail);
		Pin pin = new Pin(new MapLocation(100.5, 13.5), "http://api.map.example/map/images/icons_big/temple.png");
		pin.setTag("road-sign");
		h.map.pushPin(pin);
		// Tags are matched as a regular expression against the whole tag. "road-.*" matches road-1
		// and the pin's road-sign, while plain "road" matches neither.
		assertArrayEquals(new Line[] { road }, h.map.getLinesByTag("road-.*"));
		assertArrayEquals(new Pin[] { pin }, h.map.getPinByTag("road-.*"));
		assertEquals(0, h.map.getLinesByTag("road").length);

		// Removal reports true only for a line that is still on the map.
		assertTrue(h.map.removeLine(road));
		assertFalse(h.map.removeLine(road));
		assertArrayEquals(new Line[] { rail }, h.map.getAllLines());
		h.map.clearLine();
		assertEquals(0, h.map.getAllLines().length);
	}

	@Test
	public void clearMapCacheReloadsTexturesOfItsMode() {
		// Opened with external storage reported removed.
		final MapHarness h = MapHarness.open(false);
		h.map.setBase(new SyneraLayer(h.activity, "gray", 10, 1, 20));
		h.map.addLayer(new SyneraLayer(h.activity, "gistda_flood_2013", 0, 1, 20));
		// all counts tile requests for both the base layer and the added layer together.
		final int all = settle(h);
		assertTrue(all > 0);

		// only the target's textures are reloaded, or those of both layers
		short[] modes = { Map.CLEAR_TEXTURE_MODE_ONLY_TARGET, Map.CLEAR_TEXTURE_MODE_ALL, Map.CLEAR_TILE_MODE_ALL };
		// all / 2 assumes the two layers ask for equally many tiles. If all is 40, ONLY_TARGET
		// expects 20 and both ALL modes expect 40.
		int[] expected = { all / 2, all, all };
		for (int i = 0; i < modes.length; i++) {
			// The request count is reset before each clear, so settle measures only the reload.
			StandInServer.reset();
			h.map.clearMapCache(modes[i], "gistda_flood_2013");
			assertEquals(expected[i], settle(h));
		}
	}

	/**
	 * Draws until no more tiles are asked for; answers how many were.
	 */
	private static int settle(MapHarness h) {
		// Starting at −1 forces at least one batch of 20 frames. The loop stops when a whole batch
		// adds no requests, and the result counts from the last reset.
		int last = -1;
		while (last != StandInServer.getTileRequests()) {
			last = StandInServer.getTileRequests();
			h.drawFrames(20);
		}
		return last;
	}

	@Test
	public void rotationSettingsExcludeEachOther() {
		MapHarness h = MapHarness.open();
		// The two rotation modes exclude each other, and the last setter called wins.
		h.map.setCanRotate(true);
		h.map.setCanRotateCamera(true);
		assertTrue(h.map.isCanRotateCamera());
		assertFalse(h.map.isCanRotate());
		h.map.setCanRotate(true);
		assertTrue(h.map.isCanRotate());
		assertFalse(h.map.isCanRotateCamera());
	}
}
