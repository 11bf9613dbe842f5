/*
 * Checks that gestures sent through the view's onTouchEvent drag, fling, zoom and turn the map
 * that the view's renderer built, and that taps reach the map listener. Before each test, setUp
 * opens a fresh MapHarness, installs a Recorder as the map listener and draws two frames. Checks
 * that wait on animation poll with drawUntil. Checks after instant gestures read the map as soon
 * as the gesture helper returns. The last two tests build views in code to cover pausing before
 * the surface exists and restoring saved pins.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.longdomapsdksample.R;
import com.synera.api.type.MapLocation;
import com.synera.stubs.GLThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Gestures through MapGLSurfaceView.onTouchEvent, with the map the renderer made.
 */
@RunWith(RobolectricTestRunner.class)
public class MapGLSurfaceViewTest {
	private MapHarness h;
	private MapHarness.Recorder recorder;

	@Before
	public void setUp() {
		h = MapHarness.open();
		recorder = new MapHarness.Recorder();
		h.map.setListener(recorder);
		h.drawFrames(2);
	}

	/**
	 * Draws frames until the map's zoom equals the given level, and returns false if
	 * GLThread.drawUntil gives up at the 10000 limit the harness passes.
	 */
	private boolean zoomBecomes(final int zoom) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return h.map.getZoom() == zoom;
			}
		});
	}

	@Test
	public void dragMovesTheMapWithTheFinger() {
		MapLocation before = h.map.getLocation();
		// Drags 120 right and 80 down from the centre. The harness ends the drag still, so any
		// change comes from the drag itself and not from a fling.
		h.drag(h.centerX(), h.centerY(), 120, 80);
		MapLocation after = h.map.getLocation();
		// the content follows the finger: the centre goes west and north
		assertTrue(after.lon < before.lon - 1);
		assertTrue(after.lat > before.lat + 0.5);
	}

	@Test
	public void flingKeepsPanningAfterTheFingerLifts() {
		MapLocation before = h.map.getLocation();
		// The fling is built by hand, unlike drag: down at (100, 400), then three moves 40 apart
		// with only 10 ms of looper time between them. The finger is still moving fast when it
		// lifts at x 220, which is 100 + 40 × 3.
		long down = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 400, 0);
		h.view.onTouchEvent(e);
		for (int i = 1; i <= 3; i++) {
			MapHarness.later(10);
			e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100 + 40 * i, 400, 0);
			h.view.onTouchEvent(e);
		}
		// Pan is sampled before the finger lifts, so only motion added after ACTION_UP can satisfy
		// the condition below.
		final float lifted = h.map.getPanX();
		e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 220, 400, 0);
		h.view.onTouchEvent(e);
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				// The threshold is 100 divided by the map's current scale, so it follows the zoom
				// level rather than being a fixed pan amount.
				return h.map.getPanX() > lifted + 100 / h.map.getScale();
			}
		}));
		// Every event kept y at 400, so the fling must leave latitude where it was.
		assertEquals(before.lat, h.map.getLocation().lat, 1e-6);
	}

	@Test
	public void doubleTapZoomsInOneLevel() {
		int start = h.map.getZoom();
		h.doubleTap(h.centerX(), h.centerY());
		// Polls because the level change is animated and not applied at once.
		assertTrue(zoomBecomes(start + 1));
		assertEquals(1, recorder.doubleClicks.size());
	}

	@Test
	public void zoomAnimationCutShortLeavesLaterZoomsFree() {
		// Returns true when the animated zoom is accepted.
		assertTrue(h.view.zoomInWithAnimation(null));
		h.drawFrames(3);
		// Setting the location mid-animation, three frames in, is the interruption the test name
		// refers to.
		h.map.setLocation(h.map.getLocation());
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				// The condition itself asks for a new animated zoom-out on every frame until one
				// call is accepted.
				return h.view.zoomOutWithAnimation(null);
			}
		}));
	}

	@Test
	public void pinchCrossesALevelBothWays() {
		int start = h.map.getZoom();
		// Spacings widen 100 → 170 → 240 with no turn and a 150 ms hold. The zoom is read straight
		// away, so the level change must happen during the gesture. The reverse pinch must then
		// return to the starting level.
		h.twoFingers(h.centerX(), h.centerY(), new float[] { 100, 170, 240 }, 0, 150);
		assertEquals(start + 1, h.map.getZoom());
		h.twoFingers(h.centerX(), h.centerY(), new float[] { 240, 150, 100 }, 0, 150);
		assertEquals(start, h.map.getZoom());
	}

	@Test
	public void quickTwoFingerTapZoomsOut() {
		int start = h.map.getZoom();
		// A single spacing means no move events: both fingers go down and up at once with no hold.
		h.twoFingers(h.centerX(), h.centerY(), new float[] { 100 }, 0, 0);
		assertTrue(zoomBecomes(start - 1));
	}

	@Test
	public void tapAndLongPressReachTheMapListener() {
		MapLocation centre = h.map.getLocation();
		h.tap(h.centerX(), h.centerY());
		assertEquals(1, recorder.clicks.size());
		// The click must be reported at the map centre, to within 0.01 in combined lon/lat
		// degrees.
		assertTrue(MapHarness.distance(recorder.clicks.get(0), centre) < 1e-2);

		h.longPress(h.centerX(), h.centerY());
		assertEquals(1, recorder.longClicks.size());
		Bundle data = recorder.longClicks.get(0);
		assertEquals(centre.lon, data.getDouble(Map.LONGCLICK_BUNDLE_LON), 1e-2);
		assertEquals(centre.lat, data.getDouble(Map.LONGCLICK_BUNDLE_LAT), 1e-2);
		assertEquals(h.map.getZoom(), data.getInt(Map.LONGCLICK_BUNDLE_ZOOMLEVEL));
		// The bundle's tile number must match Map.locationToTileNumber for the centre at the
		// current zoom.
		assertEquals(Map.locationToTileNumber(centre, h.map.getZoom()), data.getLong(Map.LONGCLICK_BUNDLE_TILENUMBER));
	}

	@Test
	public void twoFingerTurnRotatesCameraOnlyWhenEnabled() {
		// Spacing stays at 200 while the pair turns 30 degrees per move, two moves, 60 degrees in
		// all. With camera rotation off, the camera stays at 90.
		h.twoFingers(h.centerX(), h.centerY(), new float[] { 200, 200, 200 }, 30, 150);
		assertEquals(90, h.view.renderer.getCameraRotate(), 0.01);

		h.map.setCanRotateCamera(true);
		h.twoFingers(h.centerX(), h.centerY(), new float[] { 200, 200, 200 }, 30, 150);
		// With camera rotation on, the same turn moves the camera from 90 to 150, which is 90 +
		// 60.
		assertEquals(150, h.view.renderer.getCameraRotate(), 0.5);
		assertFalse(h.map.isDrawCrossSign());
		h.drawFrames(2);
	}

	@Test
	public void viewPausedBeforeItsMapIsMade() {
		// The view is paused and resumed before any surface exists. The map must still be made
		// once createSurface runs.
		MapGLSurfaceView view = new MapGLSurfaceView(h.activity);
		view.onPause();
		view.onResume();
		GLThread.createSurface(view);
		assertNotNull(view.renderer.map);
	}

	@Test
	public void viewMadeInCodeRestoresItsPinWithItsImage() {
		MapGLSurfaceView first = new MapGLSurfaceView(h.activity);
		GLThread.createSurface(first);
		// The pin uses a drawable resource, so restoring it must rebuild its bitmap from that
		// resource.
		first.renderer.map.pushPin(new Pin(h.map.getLocation(), h.activity, R.drawable.pin_mark));
		Parcelable state = first.onSaveInstanceState();

		MapGLSurfaceView second = new MapGLSurfaceView(h.activity);
		// State is restored before the second view has a surface or a map. Only after
		// createSurface and three frames must the pin be present with its image.
		second.onRestoreInstanceState(state);
		GLThread.createSurface(second);
		GLThread.drawFrames(second, 3);
		Pin[] pins = second.renderer.map.getAllPin();
		assertEquals(1, pins.length);
		assertNotNull(pins[0].getPinBitmap());
	}
}
