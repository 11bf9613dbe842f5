package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.synera.api.type.MapLocation;
import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tags: the tag service's places of a tag shown as pins with popups.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
	private MapHarness h;

	/**
	 * Draws frames until exactly count pins have a tag matching tagRegex, and answers false if
	 * drawUntil gives up first.
	 */
	private boolean pinsShown(final String tagRegex, final int count) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return h.map.getPinByTag(tagRegex).length == count;
			}
		});
	}

	@Test
	public void addTagShowsPlacesAsPinsThatRecentreOnTap() {
		h = MapHarness.open();
		h.map.setLocation(new MapLocation(100.490, 13.747));
		h.map.setZoom(12);
		assertTrue(h.map.addTag("temple"));
		// Adding a tag that is already on answers false.
		assertFalse(h.map.addTag("temple"));
		// a zoom while the tags download (no answer handed on yet): they are asked for again
		int asked = StandInServer.getTagRequests();
		while (StandInServer.getTagRequests() == asked) {
			h.view.renderer.onDrawFrame(null);
		}
		h.map.setZoom(13);
		h.map.setZoom(12);
		// The regex covers bkk-001 and bkk-002.
		assertTrue(pinsShown("bkk-00[12]", 2));
		// only the temples: no park, no temple outside the tiles shown
		assertEquals(2, h.map.getAllPin().length);
		Pin palace = h.map.getPinByTag("bkk-001")[0];
		assertNotNull(palace.getPopup());
		assertNotNull(palace.getPinBitmap());
		h.drawFrames(10);

		PointF at = Map.mapLocationToTranslate(palace.getLocation());
		// Map translate to view pixels about the view centre. The pan difference is negated for x
		// but not for y.
		float x = h.centerX() + (h.map.getPanX() - at.x) * h.map.getScale();
		float y = h.centerY() + (at.y - h.map.getPanY()) * h.map.getScale();
		h.tap(x, y);
		final MapLocation target = palace.getLocation();
		// The tap must recentre the map on the pin to within 1e-4 degrees.
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return MapHarness.distance(h.map.getLocation(), target) < 1e-4;
			}
		}));

		// a second tag: its places in the shown area join the first's
		assertTrue(h.map.addTag("park"));
		assertTrue(pinsShown("bkk-003", 1));
		assertEquals(2, h.map.getPinByTag("bkk-00[12]").length);

		// removing the first tag removes its pins and keeps the second's
		assertTrue(h.map.removeTag("temple"));
		assertFalse(h.map.removeTag("temple"));
		assertTrue(pinsShown("bkk-003", 1));
		assertEquals(0, h.map.getPinByTag("bkk-00[12]").length);

		// removing the last tag leaves no tag pin, and nothing more is asked for
		assertTrue(h.map.removeTag("park"));
		// a request already under way may still arrive
		h.drawFrames(10);
		// After the settle frames, the request count must stay put across ten more frames.
		int requests = StandInServer.getTagRequests();
		h.drawFrames(10);
		assertEquals(0, h.map.getAllPin().length);
		assertEquals(requests, StandInServer.getTagRequests());
	}
}
