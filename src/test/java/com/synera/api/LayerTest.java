/*
 * Tests Layer's tile fetching and disk cache against StandInServer, using a temporary cache folder
 * and one tile (x 50, y 28, zoom 6). Each getTileAt result is an array whose element 0 is the
 * source (from server, from cache, or the predraw swap) and whose element 1 is the image. info()
 * rebuilds the path of the tile's metadata file, and infoLine reads one of its numbers:
 * last-modified, expiry and age window, in milliseconds. Further tests check the URL each layer
 * type builds, and Map's cache size and per-layer clearing through a listener.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Tiles and their disk cache (Layer.getTileAt against the tile server stand-in), tile URLs for
 * each layer type, and the cache calls of Map.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerTest {
	private static final int ZOOM = 6;
	private static final long X = 50, Y = 28;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private File cacheDir;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		context = RuntimeEnvironment.getApplication();
		cacheDir = folder.newFolder("cache");
	}

	/**
	 * Only forceUseCache varies. The last two arguments, no EachLayerOfTile and false, are what
	 * the predraw test replaces with a tile entry and true.
	 */
	private Object[] get(Layer layer, boolean forceUseCache) {
		return layer.getTileAt(X, Y, ZOOM, cacheDir, forceUseCache, Map.DEFAULT_API_KEY_CHECKER_URL, "", "", null, false);
	}

	private File info() {
		// Example: 2^6 * 28 + 50 = 1842, formatted as 000000000001842, so the file is
		// 6/gray/000/000/000/001/842.png.txt.
		long tileNumber = (1L << ZOOM) * Y + X;
		String path = String.format("%015d", tileNumber);
		return new File(cacheDir, ZOOM + "/gray/" + path.substring(0, 3) + "/" + path.substring(3, 6) + "/"
				+ path.substring(6, 9) + "/" + path.substring(9, 12) + "/" + path.substring(12, 15) + ".png.txt");
	}

	/**
	 * The greedy ".*:" strips everything up to the last colon, leaving the number. Index 0 is
	 * last-modified, 1 expiry, 2 the age window.
	 */
	private long infoLine(int index) throws Exception {
		List<String> lines = Files.readAllLines(info().toPath());
		return Long.parseLong(lines.get(index).replaceFirst(".*:", ""));
	}

	/**
	 * The first call downloads and writes the info file. The second is served from disk while
	 * still fresh, so the server counts one request.
	 */
	@Test
	public void freshCachedTileIsReadFromDiskWithNoRequest() {
		Layer layer = new SyneraLayer(context, "gray", 10, 1, 20);
		Object[] first = get(layer, false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, first[0]);
		assertNotNull(first[1]);
		assertTrue(info().isFile());
		Object[] second = get(layer, false);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, second[0]);
		assertNotNull(second[1]);
		assertEquals(1, StandInServer.getTileRequests());
	}

	/**
	 * max-age=0 makes the tile stale at once. A forced read still comes from disk with no request.
	 * An unforced read revalidates: the server answers 304, the source is reported as server, and
	 * the stored Last-Modified stays the same.
	 */
	@Test
	public void expiredTileIsRevalidatedAndKeptOn304ButForcedCacheIsNot() throws Exception {
		StandInServer.setTileCacheHeaders("max-age=0", null);
		Layer layer = new SyneraLayer(context, "gray", 10, 1, 20);
		get(layer, false);
		long lastModified = infoLine(0);

		Object[] forced = get(layer, true);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, forced[0]);
		assertEquals(1, StandInServer.getTileRequests());

		Object[] revalidated = get(layer, false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, revalidated[0]);
		assertNotNull(revalidated[1]);
		assertEquals(1, StandInServer.getNotModifiedAnswers());
		assertEquals(lastModified, infoLine(0));
	}

	/**
	 * The stale copy is returned at once from cache. The full download arrives while frames are
	 * drawn and flips the tile entry's sourceType to predraw.
	 */
	@Test
	public void preDrawReturnsStaleTileAndSwapsInTheNewOne() throws Exception {
		MapHarness h = MapHarness.open();
		StandInServer.setTileCacheHeaders("max-age=0", null);
		Layer layer = new SyneraLayer(context, "gray", 10, 1, 20);
		get(layer, false);
		// Moving Last-Modified a second ahead makes the server send a full answer (200) instead of
		// 304; hence 2 requests and 0 not-modified answers.
		StandInServer.setLastModified(System.currentTimeMillis() + 1000);
		final Map.Tile.EachLayerOfTile each = h.map.new Tile(ZOOM, (1L << ZOOM) * Y + X).new EachLayerOfTile(layer, 0);
		Object[] stale = layer.getTileAt(X, Y, ZOOM, cacheDir, false, Map.DEFAULT_API_KEY_CHECKER_URL, "", "", each, true);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, stale[0]);
		assertNotNull(stale[1]);
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return each.sourceType == Layer.CACHE_READ_FROM_SERVER_PREDRAW;
			}
		}));
		assertEquals(2, StandInServer.getTileRequests());
		assertEquals(0, StandInServer.getNotModifiedAnswers());
	}

	/**
	 * Each header gets a fresh layer. The tile is still returned, but no info file is written.
	 */
	@Test
	public void privateAndNoCacheAnswersAreShownButNotCached() {
		for (String cacheControl : new String[] { "private, max-age=600", "no-cache" }) {
			StandInServer.setTileCacheHeaders(cacheControl, null);
			Object[] tile = get(new SyneraLayer(context, "gray", 10, 1, 20), false);
			assertEquals(Layer.CACHE_READ_FROM_SERVER, tile[0]);
			assertNotNull(tile[1]);
			assertFalse(info().exists());
		}
	}

	/**
	 * must-revalidate stores an expiry no later than now and keeps max-age as a 600000 ms age
	 * window. A new layer's revalidation (304) keeps that window. A changed Last-Modified without
	 * must-revalidate stores -1 instead.
	 */
	@Test
	public void mustRevalidateCachesExpiringNowWithMaxAgeAsAgeWindow() throws Exception {
		StandInServer.setTileCacheHeaders("must-revalidate, max-age=600", null);
		Layer layer = new SyneraLayer(context, "gray", 10, 1, 20);
		get(layer, false);
		assertTrue(infoLine(1) <= System.currentTimeMillis());
		assertEquals(600000, infoLine(2));
		// the 304 keeps the tile's own age window, also on a layer that has seen none
		Object[] again = get(new SyneraLayer(context, "gray", 10, 1, 20), false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, again[0]);
		assertEquals(1, StandInServer.getNotModifiedAnswers());
		assertTrue(infoLine(1) <= System.currentTimeMillis());
		assertEquals(600000, infoLine(2));
		// a new answer without must-revalidate has no age window, also on the layer that saw one
		StandInServer.setTileCacheHeaders("max-age=600", null);
		StandInServer.setLastModified(System.currentTimeMillis());
		get(layer, false);
		assertEquals(-1, infoLine(2));
	}

	@Test
	public void expiresWithoutCacheControlSetsExpiry() throws Exception {
		// Rounded down to whole seconds because an HTTP date carries no milliseconds, so the
		// stored expiry can match exactly.
		long expires = (System.currentTimeMillis() + 3600000) / 1000 * 1000;
		StandInServer.setTileCacheHeaders(null, StandInServer.httpDate(expires));
		get(new SyneraLayer(context, "gray", 10, 1, 20), false);
		assertEquals(expires, infoLine(1));
	}

	/**
	 * With the key check on, both calls give null and the server sees no tile request; the second
	 * call shows the refusal holds.
	 */
	@Test
	public void refusedApiKeyGivesNoTile() {
		Layer layer = new SyneraLayer(context, "gray", 10, 1, 20);
		layer.doCheckApiKey = true;
		assertNull(get(layer, false));
		assertNull(get(layer, false));
		assertEquals(0, StandInServer.getTileRequests());
	}

	/**
	 * Takes key, value pairs in turn; an odd count throws on the last key.
	 */
	private static Hashtable<String, String> table(String... keyValues) {
		Hashtable<String, String> t = new Hashtable<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			t.put(keyValues[i], keyValues[i + 1]);
		}
		return t;
	}

	/**
	 * Every URL gets the extra parameter a=b and the key "KEY"; the layer is built with no
	 * context.
	 */
	private static String url(int type, String base, String name, Hashtable<String, String> options, long x, long y, int zoom) {
		Layer layer = new Layer(null, name, type, 0, base, 1, 20);
		layer.setOptions(options);
		layer.setGETExtraParams(table("a", "b"));
		return layer.url(base, x, y, zoom, layer.getGETExtraParams(), "KEY");
	}

	/**
	 * TMS example: zoom-offset 1 turns zoom 2 into 3, and row 0 is flipped to 2^2 - 1 - 0 = 3. WMS
	 * with x 1, y 0 at zoom 1 asks for the north-east quarter in EPSG:3857 and the eastern half in
	 * EPSG:4326.
	 */
	@Test
	public void urlForEachLayerType() {
		assertEquals("http://ms.synera.com/mmmap/img.php?res=2&imgid=2770370367&key=KEY&a=b",
				url(Layer.LAYER_TYPE_SYNERA, "http://ms.synera.com/mmmap/img.php", "gray", table(), 1, 1, 1));
		assertEquals("http://tms.example/EPSG3857/3/1/3.png?a=b",
				url(Layer.LAYER_TYPE_TMS, "http://tms.example/EPSG3857", "t", table("zoom-offset", "1"), 1, 0, 2));
		assertEquals("http://wmts.example/rest/flood/g/2/1/0.png?a=b",
				url(Layer.LAYER_TYPE_WMTS_REST, "http://wmts.example/rest/", "flood", table("srs", "g"), 1, 0, 2));
		assertEquals("http://wmts.example/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&WIDTH=256&HEIGHT=256&LAYER=flood"
				+ "&TILEMATRIXSET=g&STYLE=default&TILEMATRIX=2&TILEROW=0&TILECOL=1&FORMAT=image/png&a=b",
				url(Layer.LAYER_TYPE_WMTS, "http://wmts.example/wmts", "flood", table("srs", "g"), 1, 0, 2));
		String wms3857 = url(Layer.LAYER_TYPE_WMS, "http://wms.example/wms", "flood", table("srs", "EPSG:3857"), 1, 0, 1);
		assertTrue(wms3857, wms3857.contains("&SRS=EPSG:3857&STYLES=&BBOX=0.0,0.0,2.0037508342789E7,2.0037508342789E7&"));
		assertTrue(wms3857, wms3857.endsWith("&EXCEPTIONS=INIMAGE&a=b"));
		String wms4326 = url(Layer.LAYER_TYPE_WMS, "http://wms.example/wms", "flood", table("srs", "EPSG:4326"), 1, 0, 1);
		assertTrue(wms4326, wms4326.contains("&BBOX=0.0,-90.0,180.0,90.0&"));
		assertEquals("http://custom.example/tile.php?a=b",
				url(Layer.LAYER_TYPE_CUSTOM, "http://custom.example/tile.php", "c", table(), 1, 0, 2));
	}

	/**
	 * The map gets a gray base and a transparent flood overlay, and the test waits until both
	 * cache folders exist. getCacheSize and clearCache report through the listener, so their
	 * results are read from the recorder.
	 */
	@Test
	public void cacheSizeAndClearingOneLayer() {
		final MapHarness h = MapHarness.open();
		final MapHarness.Recorder recorder = new MapHarness.Recorder();
		h.map.setListener(recorder);
		h.map.setBase(new SyneraLayer(h.activity, "gray", 10, 1, 20));
		Layer flood = new SyneraLayer(h.activity, "gistda_flood_2013", 0, 1, 20);
		flood.setTransparent(true);
		h.map.addLayer(flood);
		final File cache = new File(h.activity.getExternalFilesDir("map_cache"), "longdomap_cache");
		final File gray = new File(cache, h.map.getZoom() + "/gray");
		final File floodDir = new File(cache, h.map.getZoom() + "/gistda_flood_2013");
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return gray.isDirectory() && floodDir.isDirectory();
			}
		}));
		// Extra frames let downloads still running finish, so the cache stops growing before its
		// size is compared.
		h.drawFrames(30);

		h.map.getCacheSize();
		assertTrue(h.drawUntil(new GLThread.Condition() {
			@Override
			public boolean met() {
				return recorder.cacheSize > 0;
			}
		}));
		assertEquals(size(cache), recorder.cacheSize);
		// with storage read only a map still reads the cache; with none it has no cache
		assertEquals(size(cache), cacheSizeOfNewMap(h, Environment.MEDIA_MOUNTED_READ_ONLY));
		assertEquals(0, cacheSizeOfNewMap(h, Environment.MEDIA_REMOVED));

		// Clearing only gray removes its folder at this zoom and leaves the flood folder in place.
		h.map.clearCache(false, "gray");
		assertFalse(gray.exists());
		assertTrue(floodDir.isDirectory());
		assertTrue(recorder.clearTime >= 0);
	}

	/**
	 * The storage state is set before the view and its map are made, and it stays set after this
	 * returns. Waits up to 10000 ms for the recorder's size to become non-negative.
	 */
	private static long cacheSizeOfNewMap(MapHarness h, String storageState) {
		ShadowEnvironment.setExternalStorageState(storageState);
		final MapGLSurfaceView view = new MapGLSurfaceView(h.activity);
		GLThread.createSurface(view);
		final MapHarness.Recorder recorder = new MapHarness.Recorder();
		view.renderer.map.setListener(recorder);
		view.renderer.map.getCacheSize();
		assertTrue(GLThread.drawUntil(view, new GLThread.Condition() {
			@Override
			public boolean met() {
				return recorder.cacheSize >= 0;
			}
		}, 10000));
		return recorder.cacheSize;
	}

	/**
	 * Adds only file lengths, recursing through folders, and gives 0 for a missing path.
	 */
	private static long size(File f) {
		long n = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		for (File c : children == null ? new File[0] : children) {
			n += size(c);
		}
		return n;
	}
}
