/*
 * Drives MainActivity through MapHarness: each test opens a fresh harness, then uses menu items,
 * buttons, touches and simulated location fixes. It steps GL frames until a condition holds and
 * checks the map's state, toasts, the tile cache on disk and the tile request count of
 * StandInServer. Each helper wraps drawUntil around one condition and returns its result for the
 * test to assert. The cached helper also stores the info file it found in cachedInfo, for the test
 * that reads it next.
 */
package com.example.longdomapsdksample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.synera.api.Layer;
import com.synera.api.Line;
import com.synera.api.MapHarness;
import com.synera.api.Pin;
import com.synera.api.type.MapLocation;
import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The sample app's jobs, through MainActivity as Android starts it (Robolectric) and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MapHarness h;
	private File cachedInfo;

	@Before
	public void setUp() {
		h = MapHarness.open();
	}

	/**
	 * Matches by prefix because some toasts end in a changing value, such as "clear cache 3 sec".
	 */
	private boolean toastShown(final String prefix) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				String text = ShadowToast.getTextOfLatestToast();
				return text != null && text.startsWith(prefix);
			}
		});
	}

	/**
	 * Needs an exact zoom level, so one extra step past the target still fails the wait.
	 */
	private boolean zoomBecomes(final int zoom) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return h.map.getZoom() == zoom;
			}
		});
	}

	/**
	 * Compares with a tolerance of 1e-3 in longitude and latitude units, because an animated pan
	 * may stop just short of the target.
	 */
	private boolean centreReaches(final MapLocation target) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return MapHarness.distance(h.map.getLocation(), target) < 1e-3;
			}
		});
	}

	/**
	 * The same cache path LayerTest reads for the map's tiles.
	 */
	private File cacheDir() {
		return new File(h.activity.getExternalFilesDir("map_cache"), "longdomap_cache");
	}

	/**
	 * The zoom is read again on each check. The first info file under zoom/layerName counts only
	 * once it has all three lines, so a file still being written is not taken.
	 */
	private boolean cached(final String layerName) {
		return h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				File info = firstFile(new File(cacheDir(), h.map.getZoom() + "/" + layerName), ".png.txt");
				try {
					// the info file is complete: last-modified, expires, age
					if (info != null && Files.readAllLines(info.toPath()).size() == 3) {
						cachedInfo = info;
						return true;
					}
					return false;
				} catch (IOException e) {
					return false;
				}
			}
		});
	}

	/**
	 * A missing directory (listFiles gives null) counts as empty.
	 */
	private static void listFiles(File dir, List<File> into) {
		File[] children = dir.listFiles();
		for (File f : children == null ? new File[0] : children) {
			if (f.isDirectory()) {
				listFiles(f, into);
			} else {
				into.add(f);
			}
		}
	}

	/**
	 * The default base key is refused before any tile is fetched, so the server sees 0 requests.
	 */
	@Test
	public void openingCreatesTheMapAndRefusesTheDefaultBaseKey() {
		assertNotNull(h.map);
		// onMapCreated reached MainActivity, which set the background
		assertNotNull(h.map.getMapBackground());
		assertTrue(toastShown("API key is invalid"));
		assertEquals(0, StandInServer.getTileRequests());
	}

	/**
	 * A second toast shows that the recreated activity ran the key check again. Ten more frames
	 * confirm that still no tile is requested.
	 */
	@Test
	public void recreationKeepsTheDefaultBaseKeyCheck() {
		assertTrue(toastShown("API key is invalid"));
		h.attach(h.controller.recreate());
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return ShadowToast.shownToastCount() == 2;
			}
		}));
		h.drawFrames(10);
		assertEquals(0, StandInServer.getTileRequests());
	}

	@Test
	public void aboutShowsToast() {
		shadowOf(h.activity).clickMenuItem(R.id.about);
		assertEquals("Synera Map SDK Sample App", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * At MAX_ZOOM_LEVEL, a zoom-in click leaves the zoom unchanged after 20 frames.
	 */
	@Test
	public void zoomButtonsChangeOneLevelWithinBounds() {
		int start = h.map.getZoom();
		h.activity.findViewById(R.id.btZoomIn).performClick();
		assertTrue(zoomBecomes(start + 1));
		h.activity.findViewById(R.id.btZoomOut).performClick();
		assertTrue(zoomBecomes(start));

		h.map.setZoom(com.synera.api.Map.MAX_ZOOM_LEVEL);
		h.activity.findViewById(R.id.btZoomIn).performClick();
		h.drawFrames(20);
		assertEquals(com.synera.api.Map.MAX_ZOOM_LEVEL, h.map.getZoom());
	}

	/**
	 * The pin is added at the map centre. Dragging by (100, 60) moves it to centre + (100, 60),
	 * and a tap there pans the map back so the pin is centred. The long press then hits the pin at
	 * the centre and removes it.
	 */
	@Test
	public void addPinThenTapPansToItAndLongPressRemovesIt() {
		final MapLocation pinLocation = h.map.getLocation();
		shadowOf(h.activity).clickMenuItem(R.id.addPin);
		assertEquals(1, h.map.getAllPin().length);
		h.drawFrames(20);

		// the map is dragged away: the pin follows the finger
		h.drag(h.centerX(), h.centerY(), 100, 60);
		assertTrue(MapHarness.distance(h.map.getLocation(), pinLocation) > 1e-2);
		h.tap(h.centerX() + 100, h.centerY() + 60);
		assertTrue(centreReaches(pinLocation));

		h.longPress(h.centerX(), h.centerY());
		assertEquals(0, h.map.getAllPin().length);
	}

	@Test
	public void addLineAddsTwoPointLine() {
		shadowOf(h.activity).clickMenuItem(R.id.addLine);
		h.drawFrames(3);
		Line[] lines = h.map.getAllLines();
		assertEquals(1, lines.length);
		assertEquals(2, lines[0].getLocations().length);
		assertEquals(10, lines[0].getWidth());
	}

	/**
	 * The tile path ends in the 15-digit tile number split into five groups of three digits, as
	 * LayerTest.info builds it; the info file is that path plus ".txt".
	 */
	@Test
	public void changeBaseFetchesAndCachesGrayTiles() throws Exception {
		shadowOf(h.activity).clickMenuItem(R.id.changeBase);
		assertEquals("gray", h.map.getBase().layerName);
		assertTrue(cached("gray"));
		assertTrue(StandInServer.getTileRequests() > 0);
		File info = cachedInfo;
		String tile = info.getPath().replaceFirst("\\.txt$", "");
		assertTrue(tile, tile.matches(".*/gray(/\\d{3}){5}\\.png"));
		assertTrue(new File(tile).isFile());
		List<String> lines = Files.readAllLines(info.toPath());
		assertTrue(lines.get(0).startsWith("Last-Modified:"));
		assertTrue(lines.get(1).startsWith("Expires:"));
		assertTrue(lines.get(2).startsWith("Age:"));
	}

	/**
	 * Depth first: returns the first match in listing order, or null for a missing directory.
	 */
	private static File firstFile(File dir, String suffix) {
		File[] children = dir.listFiles();
		if (children == null) {
			return null;
		}
		for (File f : children) {
			File found = f.isDirectory() ? firstFile(f, suffix) : (f.getName().endsWith(suffix) ? f : null);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The second addLayer adds nothing, so the list holds the base and one overlay.
	 */
	@Test
	public void addLayerAddsFloodOverlayOnceAndFetchesIt() {
		shadowOf(h.activity).clickMenuItem(R.id.changeBase);
		shadowOf(h.activity).clickMenuItem(R.id.addLayer);
		shadowOf(h.activity).clickMenuItem(R.id.addLayer);
		Layer[] layers = h.map.getAllLayer();
		assertEquals(2, layers.length);
		assertEquals("gistda_flood_2013", layers[1].layerName);
		assertTrue(layers[1].isTransparent());
		assertTrue(cached("gistda_flood_2013"));
	}

	/**
	 * The file list is taken once the gray tiles are cached. After clearing, every one of those
	 * files must be gone.
	 */
	@Test
	public void clearCacheEmptiesCacheAndTellsTime() {
		shadowOf(h.activity).clickMenuItem(R.id.changeBase);
		assertTrue(cached("gray"));
		List<File> before = new ArrayList<File>();
		listFiles(cacheDir(), before);
		shadowOf(h.activity).clickMenuItem(R.id.clearCache);
		assertTrue(toastShown("clear cache "));
		assertTrue(ShadowToast.getTextOfLatestToast().matches("clear cache \\d+ sec"));
		for (File f : before) {
			assertFalse(f.getPath(), f.exists());
		}
	}

	/**
	 * The fix is given as lon 98.98, lat 18.79. The second fix must not move the map, since the
	 * one-shot request ended with the first.
	 */
	@Test
	public void getUserLocationPansToOneFix() {
		LocationManager lm = getUserLocation();

		MapLocation fix = new MapLocation(98.98, 18.79);
		shadowOf(lm).simulateLocation(location(fix));
		assertTrue(centreReaches(fix));

		// the request ended with its first fix
		shadowOf(lm).simulateLocation(location(new MapLocation(100.0, 15.0)));
		h.drawFrames(20);
		assertTrue(MapHarness.distance(h.map.getLocation(), fix) < 1e-3);
	}

	/**
	 * The drag cancels the running request, so the later fix leaves the centre where the drag put
	 * it.
	 */
	@Test
	public void dragDuringLocationRequestCancelsIt() {
		LocationManager lm = getUserLocation();
		h.drag(h.centerX(), h.centerY(), 50, 0);
		MapLocation afterDrag = h.map.getLocation();
		shadowOf(lm).simulateLocation(location(new MapLocation(98.98, 18.79)));
		h.drawFrames(20);
		assertTrue(MapHarness.distance(h.map.getLocation(), afterDrag) < 1e-3);
	}

	/**
	 * The device plays a GPS with the permission granted; the menu asks for the user's location.
	 */
	private LocationManager getUserLocation() {
		// With the permission granted and GPS enabled, the GPS provider passes isProviderEnabled
		// when the request starts.
		shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) h.activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(h.activity).clickMenuItem(R.id.getUserLocation);
		return lm;
	}

	/**
	 * A GPS fix at the given point, stamped with the current time and an accuracy of 10.
	 */
	private static Location location(MapLocation at) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(at.lon);
		l.setLatitude(at.lat);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Location and zoom are set before addPin, so the pin lands at the new centre. After
	 * recreation, the centre, zoom, base, overlay, line and pin must all come back from the saved
	 * state.
	 */
	@Test
	public void recreationBringsStateBack() {
		shadowOf(h.activity).clickMenuItem(R.id.changeBase);
		shadowOf(h.activity).clickMenuItem(R.id.addLayer);
		shadowOf(h.activity).clickMenuItem(R.id.addLine);
		h.map.setLocation(new MapLocation(100.8, 14.2));
		h.map.setZoom(9);
		shadowOf(h.activity).clickMenuItem(R.id.addPin);
		h.drawFrames(5);
		MapLocation centre = h.map.getLocation();

		h.attach(h.controller.recreate());
		h.drawFrames(5);
		assertTrue(MapHarness.distance(h.map.getLocation(), centre) < 1e-4);
		assertEquals(9, h.map.getZoom());
		assertEquals("gray", h.map.getBase().layerName);
		Layer[] layers = h.map.getAllLayer();
		assertEquals(2, layers.length);
		assertEquals("gistda_flood_2013", layers[1].layerName);
		assertEquals(1, h.map.getAllLines().length);
		Pin[] pins = h.map.getAllPin();
		assertEquals(1, pins.length);
		assertTrue(MapHarness.distance(pins[0].getLocation(), centre) < 1e-4);
	}
}
