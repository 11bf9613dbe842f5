/*
 * Builds the sample activity with Robolectric after starting StandInServer, then exposes its map
 * view and the map held by that view's renderer. It also supplies gesture helpers that feed
 * MotionEvents straight into onTouchEvent. Event times come from SystemClock.uptimeMillis, and
 * later() advances the main looper so that gesture timeouts fall due between events. twoFingers'
 * hold sleeps the real thread instead. Each public gesture ends by waiting past the double-tap
 * timeout, so the next gesture is not paired with it. Recorder keeps listener callbacks in public
 * fields for the tests to assert on.
 */
package com.synera.api;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.example.longdomapsdksample.MainActivity;
import com.example.longdomapsdksample.R;
import com.synera.api.type.MapLocation;
import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The sample app as the program joins it, for the tests: the stand-in servers, MainActivity, its
 * map view with the surface created by the GL thread stand-in, and touch gestures sent through
 * MapGLSurfaceView.onTouchEvent.
 */
public class MapHarness {
	/**
	 * These four are filled by attach. map is meaningful only after createSurface has run on view.
	 */
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public MapGLSurfaceView view;
	public Map map;

	/**
	 * Opens with external storage mounted.
	 */
	public static MapHarness open() {
		return open(true);
	}

	/**
	 * @param externalStorage whether the device's external storage, where the tile cache lives, is
	 *            mounted
	 */
	public static MapHarness open(boolean externalStorage) {
		// The server is started and the storage state is set before the activity is built, so both
		// are in place when it first runs.
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(externalStorage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		MapHarness h = new MapHarness();
		// setup() drives the activity through create, start and resume before the view is looked
		// up.
		h.attach(Robolectric.buildActivity(MainActivity.class).setup());
		return h;
	}

	/**
	 * Public so a test can attach another controller. The map is read only after createSurface,
	 * the point at which the tests expect renderer.map to be set.
	 */
	public void attach(ActivityController<MainActivity> newController) {
		controller = newController;
		activity = controller.get();
		view = (MapGLSurfaceView) activity.findViewById(R.id.mapview);
		GLThread.createSurface(view);
		map = view.renderer.map;
	}

	/**
	 * Returns false if the condition is not met within the 10000 limit passed to GLThread.
	 */
	public boolean drawUntil(GLThread.Condition condition) {
		return GLThread.drawUntil(view, condition, 10000);
	}

	public void drawFrames(int count) {
		GLThread.drawFrames(view, count);
	}

	/**
	 * Centres come from the map's own width and height.
	 */
	public float centerX() {
		return map.getMapWidth() / 2f;
	}

	public float centerY() {
		return map.getMapHeight() / 2f;
	}

	/**
	 * The wait past the double-tap timeout lets a lone tap resolve into a click before this
	 * returns.
	 */
	public void tap(float x, float y) {
		press(x, y);
		later(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	/**
	 * The second press starts 100 ms after the first one lifts, inside the double-tap timeout, so
	 * the two are paired.
	 */
	public void doubleTap(float x, float y) {
		press(x, y);
		later(100);
		tap(x, y);
	}

	/**
	 * Down and up 50 ms apart, well short of the long-press timeout. There is no trailing wait, so
	 * callers decide what follows.
	 */
	private void press(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		later(50);
		touch(down, MotionEvent.ACTION_UP, x, y);
	}

	public void longPress(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		// Holds 100 ms past the long-press timeout so the long press fires while the finger is
		// still down.
		later(ViewConfiguration.getLongPressTimeout() + 100);
		touch(down, MotionEvent.ACTION_UP, x, y);
		later(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	/**
	 * A slow drag, ending still, so that it is no fling.
	 */
	public void drag(float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		// Four moves 50 ms apart cover the offset in quarter steps. For dx 120, x rises by 30, 60,
		// 90 and 120.
		for (int i = 1; i <= 4; i++) {
			later(50);
			touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
		}
		// A 1000 ms pause, then a repeat of the final position, so the last movement has near-zero
		// speed when the finger lifts 20 ms later.
		later(1000);
		touch(down, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		later(20);
		touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
		later(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	/**
	 * Two fingers: down at the first spacing about the point, moved through the others, lifted.
	 * Each move also turns the pair by turnDegrees.
	 */
	public void twoFingers(float x, float y, float[] spacings, float turnDegrees, long holdMillis) {
		long down = SystemClock.uptimeMillis();
		// The first finger goes down alone with ACTION_DOWN. The second joins as
		// ACTION_POINTER_DOWN, with pointer index 1 shifted into the action and a count of 2.
		touch2(down, MotionEvent.ACTION_DOWN, 1, x, y, spacings[0], 0);
		touch2(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, spacings[0], 0);
		// Each later spacing gives one move, and the turn grows by turnDegrees each step. With
		// three spacings and 30 degrees, the moves are at 30 then 60.
		for (int i = 1; i < spacings.length; i++) {
			later(20);
			touch2(down, MotionEvent.ACTION_MOVE, 2, x, y, spacings[i], turnDegrees * i);
		}
		// The hold sleeps the real thread and does not advance the looper clock. A hold of 0 skips
		// it.
		if (holdMillis > 0) {
			try {
				Thread.sleep(holdMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		}
		// The lift reuses the last spacing and the total turn, so the fingers do not jump on the
		// way up.
		float last = spacings[spacings.length - 1];
		float turn = turnDegrees * (spacings.length - 1);
		// The second pointer lifts first. The last finger then sends ACTION_UP with a count of 1.
		touch2(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, last, turn);
		touch2(down, MotionEvent.ACTION_UP, 1, x, y, last, turn);
		later(ViewConfiguration.getDoubleTapTimeout() + 100);
	}

	private void touch(long downTime, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(e);
		// Each event is recycled once the view has handled it.
		e.recycle();
	}

	/**
	 * Places the pointers symmetrically about (x, y), half the spacing along the angle in each
	 * direction. y is subtracted because screen y grows downward, so positive degrees turn
	 * counter-clockwise on screen. With spacing 200 at 0 degrees, the pointers sit at (x−100, y)
	 * and (x+100, y). At 90 degrees, pointer 1 sits at (x, y−100).
	 */
	private void touch2(long downTime, int action, int count, float x, float y, float spacing, float degrees) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		double rad = Math.toRadians(degrees);
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			float sign = i == 0 ? -1 : 1;
			coords[i].x = x + sign * (float) (Math.cos(rad) * spacing / 2);
			coords[i].y = y - sign * (float) (Math.sin(rad) * spacing / 2);
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta state, buttons, device, edge flags, source and flags are all 0, with x and y
		// precision of 1.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	/**
	 * Lets the given time pass on the main looper's clock, running what falls due.
	 */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * A plain Euclidean distance in degrees, treating longitude and latitude alike. It is used
	 * only for closeness tolerances.
	 */
	public static double distance(MapLocation a, MapLocation b) {
		return Math.hypot(a.lon - b.lon, a.lat - b.lat);
	}

	/**
	 * An IMapListener that keeps what it is told.
	 */
	public static class Recorder implements IMapListener {
		public final List<MapLocation> clicks = new ArrayList<MapLocation>();
		public final List<MapLocation> doubleClicks = new ArrayList<MapLocation>();
		public final List<Bundle> longClicks = new ArrayList<Bundle>();
		public final List<Location> locations = new ArrayList<Location>();
		public volatile long cacheSize = -1;
		public volatile long clearTime = -1;

		@Override
		public void onMapCreated(Map map) {
		}

		@Override
		public void onDoubleClick(MapLocation location, int clickType) {
			doubleClicks.add(location);
		}

		@Override
		public void onClick(MapLocation location, int clickType) {
			clicks.add(location);
		}

		@Override
		public void onLongClick(Bundle data) {
			longClicks.add(data);
		}

		@Override
		public void onScale(float scale) {
		}

		@Override
		public void preZoom(int zoomLevel) {
		}

		@Override
		public void postZoom(int zoomLevel) {
		}

		@Override
		public void onMapStatusUpdated(MapLocation location, int currentZoom, float currentScale) {
		}

		@Override
		public void onRenderModeChanged(int renderMode) {
		}

		@Override
		public void onMessage(String code) {
		}

		@Override
		public void onFihishCheckCacheSize(long nByte) {
			cacheSize = nByte;
		}

		@Override
		public void onFinishClearCache(long executionTime) {
			clearTime = executionTime;
		}

		@Override
		public void onGetCurrentLocation(MapLocation currentLocation, Location location) {
			locations.add(location);
		}
	}
}
