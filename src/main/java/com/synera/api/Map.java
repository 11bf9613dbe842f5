package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorPan;
import com.synera.api.type.MapLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IRequestRender: the map hands itself to lines and pins as their render callback, and
 * requestRender switches the view to continuous rendering.
 */
public class Map implements IRequestRender {

	/**
	 * Static, so the flag is shared by every Map instance. pushPin and removePin set it false, and
	 * on the next frame drawPin re-sorts pinDict by weight and sets it true again.
	 */
	protected static boolean VALID_PIN_WEIGHT_ORDER;
	/**
	 * Same contract as the pin flag, for lineDict: addLine and removeLine set it false, and
	 * drawLine re-sorts and sets it true.
	 */
	protected static boolean VALID_LINE_WEIGHT_ORDER;
	protected final static Semaphore semaphoreForNetwork = new Semaphore(3, true);
	protected final static Object forceSingleBackgroundThread = new Object();
	
	/**
	 * Type codes passed as the second argument of the listener's onClick and onDoubleClick;
	 * clickOnMap sends CLICK_ON_MAP and doubleClickMap sends DOUBLE_CLICK_ON_MAP.
	 */
	public final static short CLICK_ON_MAP = 0;
	public final static short CLICK_ON_PIN = 1;
	public final static short DOUBLE_CLICK_ON_MAP = 2;
	
	/**
	 * Keys of the Bundle that longClickOnMap hands to onLongClick when no pin or line takes the
	 * long click.
	 */
	public final static String LONGCLICK_BUNDLE_LON = "longclick_bundle_lon";
	public final static String LONGCLICK_BUNDLE_LAT = "longclick_bundle_lat";
	public final static String LONGCLICK_BUNDLE_TILENUMBER = "longclick_bundle_tilenumber";
	public final static String LONGCLICK_BUNDLE_ZOOMLEVEL = "longclick_bundle_level";

	/**
	 * setMode treats these as bit flags: any mode with the MODE_UPDATING_LOCATION bit (value 2)
	 * set starts location updates, and any other mode cancels them.
	 */
	public final static short MODE_NORMAL = 0;
	public final static short MODE_TRACK_USER = 1;
	public final static short MODE_UPDATING_LOCATION = 2;

	/**
	 * clearMapCache stores one of these requests and checkAndClearCache carries it out at the
	 * start of the next frame; CLEAR_TEXTURE_MODE_NONE means no request is pending.
	 */
	public final static short CLEAR_TEXTURE_MODE_ALL = 0;
	public final static short CLEAR_TEXTURE_MODE_ONLY_TARGET = 1;
	public final static short CLEAR_TILE_MODE_ALL = 2;
	public final static short CLEAR_TEXTURE_MODE_NONE = -1;
	
	/**
	 * The scale for a level is 1 / 2^(MAX_ZOOM_LEVEL - level), so zoom 20 draws at scale 1 and
	 * zoom 18 at 0.25.
	 */
	public final static int MAX_ZOOM_LEVEL = 20;
	public final static int MIN_ZOOM_LEVEL = 1;
	
	public final static String DEFAULT_TAG_SERVER = "http://clusterer.map.example/ClusterService/json/cluster/";
	public final static String DEFAULT_API_KEY_CHECKER_URL = "http://api.map.example/map/services/checkkey";
	public final static String DEFAULT_TAG_ICON = "http://api.map.example/map/images/icons_big/";
	
	/**
	 * Tile edge in pixels, set in init to 256 times the display density (512 on a density-2
	 * screen). It is static, so the last constructed Map sets it for all instances.
	 */
	private static int TILE_RESOLUTION;
	/**
	 * Set in init as the fixed centre constants times TILE_RESOLUTION. Translate coordinates are
	 * world pixels at zoom 20 shifted by these offsets, with x mirrored: tx = MAP_OFFSET_X -
	 * worldX and ty = worldY - MAP_OFFSET_Y.
	 */
	private static long MAP_OFFSET_X;
	private static long MAP_OFFSET_Y;
	private static int PADDING_AREA;
	/**
	 * Extra pixels of tolerance added on every side of a pin or line hit box; init sets it to 5
	 * times density.
	 */
	private static int TOUCHPADDING_AREA;
	/**
	 * init multiplies these by TILE_RESOLUTION to give MAP_OFFSET_X and MAP_OFFSET_Y.
	 */
	private static final long centerOfMapTranslateX = 817000;
	private static final long centerOfMapTranslateY = 483000;
	private static final String SDK_VERSION = "0.0.6";
	/**
	 * Core and maximum size of fixThreadPool, which runs both tile bitmap loads and tag downloads.
	 */
	private static final int THREADPOOL_NUMBER = 4;
	/**
	 * Opacity a tile layer snaps to once its fade-in has finished, or straight away when tile
	 * animation is off.
	 */
	private static final float FRONT_TILE_OPACITY = 1.0f;
	/**
	 * Bit positions in overlaysVisibility: bit 0 controls pins and bit 1 controls lines.
	 */
	private static final short VISIBILITY_PIN_FLAG = 0;
	private static final short VISIBILITY_LINE_FLAG = 1;
	// number of coordinates per vertex
	private static final int COORDS_PER_VERTEX = 3;
	// 4 bytes per coordinate
	private static final int vertexStride = COORDS_PER_VERTEX * 4;
	/**
	 * Each vertex takes a (u, v) pair from mCubeTextureCoordinates, read with a stride of 2 * 4
	 * bytes.
	 */
	private static final int mTextureCoordinateDataSize = 2;
	
	/**
	 * Degrees-to-radians factor used by longitudeLength.
	 */
	private final static double RAD = 0.017453292519943295;
	/**
	 * Pi, computed as 4 * atan(1).
	 */
	private final static double myPI = 4 * Math.atan( 1 ) ;
	private final static float zoomStepK = 0.52f;
	
	/**
	 * Flat-colour program used for lines, the cross sign and the scale bar; it is compiled into
	 * simpleMProgram.
	 */
	private final static String simpleVertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
					"attribute vec4 vPosition;" +
					"void main() {" +
					"  gl_Position = uMVPMatrix*vPosition;" +
					"}";
	private final static String simpleFragmentShaderCode =
			"precision mediump float;" +
					"uniform vec4 vColor;" +
					"void main() {" +
					"  gl_FragColor = vColor;" +
					"}";
	/**
	 * Textured program for tiles, pins, popups and the scale label. The fragment colour is the
	 * texture times vColor, so the alpha of vColor is what fades tiles in.
	 */
	private final static String tileVertexShaderCode =
					"uniform mat4 uMVPMatrix;" +
					"attribute vec4 vPosition;" +
					"attribute vec2 a_TexCoordinate;" + // per-vertex texture coordinate
					"varying vec2 v_TexCoordinate;" + // passed into the fragment shader
					"void main() {" +
					"\tgl_Position = uMVPMatrix * vPosition;" +
					"\tv_TexCoordinate = a_TexCoordinate;" +
					"}";
	private final static String tileFragmentShaderCode =
			"precision mediump float;" +
					"uniform vec4 vColor;" +
					"uniform sampler2D u_Texture;" +
					"varying vec2 v_TexCoordinate;" +
					"void main() {" + "  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));"
					+ "}";
	
	/**
	 * Index list 0,1,2,0,2,3 that splits every four-vertex quad into two triangles. Every quad
	 * draw in this class shares it, and like the attribute handles below it is static.
	 */
	private static ShortBuffer drawOrderListBuffer;
	/**
	 * Static, so a second Map instance's getHandler overwrites these handles for both instances.
	 */
	private static int mColorHandle;
	private static int mPositionHandle;

	/**
	 * 2^20 tiles per side at MAX_ZOOM_LEVEL. Multiplied by TILE_RESOLUTION it gives the world
	 * width in translate units, which getLocation and translateToCxy divide by to normalize
	 * translates to 0..1.
	 */
	private long maxTileResolution;
	/**
	 * World width in pixels at 256 pixels per tile, with no density factor; calculateDistanceRatio
	 * derives pixels per metre from it.
	 */
	private long tileMaxPixelLength;
	
	/**
	 * Scratch state of the spiral walk in drawTilesFromCenter.
	 */
	private int startX, startY;
	private short step;
	private short tmpStep;
	private short stepCount;
	private short count;
	private short type;
	/**
	 * Tile number currently being handled. drawBackground sets it just before calling
	 * drawBackgroundTilesInLineOrder, which reads it instead of taking a parameter, so the two
	 * must stay in step.
	 */
	private long tileNumber;

	/**
	 * Current screen pixels per translate unit. It equals the level scale after a zoom step, but
	 * scale() can set any value.
	 */
	private float scale;
	/**
	 * Half of the view size, -mapWidth / 2 and mapHeight / 2. setMapWidth and setMapHeight set
	 * these, and calculateOffset uses them as the unrotated extent.
	 */
	private float defaultMapMinX;
	private float defaultMapMinY;
	/**
	 * Rotation in degrees about the z axis, applied to the tile matrix with Matrix.rotateM.
	 */
	protected float rotate;
	/**
	 * Set in init from density: 266.24 * density when density is above 1, otherwise 133.12 *
	 * density. A density of 2 gives 532.48.
	 */
	protected float zoomStep;
	/**
	 * Tiles per side (2^level) at the level currently being processed. Several methods overwrite
	 * it, so it only holds for the method that set it last.
	 */
	private long squar;
	
	/**
	 * Visible window of the current level: left and top are its first column and row, and
	 * numWidthTile by numHeightTile is its size.
	 */
	private int numWidthTile;
	private int numHeightTile;
	private long left;
	private long top;
	/**
	 * Grid of tile numbers visible at the current zoom. drawCurrentZoom rebuilds it each frame,
	 * and so does drawBackground when a background is loaded. drawLine, drawTag, removeCoveredTile
	 * and MapPin.drawElement test membership against it.
	 */
	private long tileLocation[][];

	private long tileLeft, tileTop;
	
	/**
	 * Window widened by paddingArea tiles on each side; only setPadding uses it.
	 */
	private long paddingTop, paddingLeft;
	private int paddingHeightTile, paddingWidthTile;
	private int paddingArea = Map.PADDING_AREA;
	private int paddingWidthHeight = paddingArea * 2;
	
	/**
	 * Zoom level before the last zoom change; drawMap compares it with zoomLevel to tell whether
	 * the map zoomed in or out.
	 */
	private int previousZoomLevel;
	private int zoomLevel;
	
	/**
	 * Map centre in translate coordinates. pan keeps x between -lockX and MAP_OFFSET_X, and y
	 * between -MAP_OFFSET_Y and lockY.
	 */
	private float xTranslate;
	private float yTranslate;
	/**
	 * Centre as normalized 0..1 Mercator values, refreshed by getLocation and setLocation.
	 */
	private double cx;
	private double cy;
	private int mapWidth, mapHeight;
	private int mapBackgroundTextureName;
	private Bitmap mapBackground;
	
	/**
	 * Extra drawing margin beyond the screen, in pixels. calculateOffset sets them when camera
	 * rotation is on, and setScreenOffsetX/Y set them directly.
	 */
	private int screenOffsetX = 0;
	private int screenOffsetY = 0;
	
	/**
	 * Scratch matrices reused every frame; mTranslateMatrix ends up holding the matrix that
	 * glPreDrawTiles uploads for tiles.
	 */
	private final float[] mTranslateMatrix = new float[16];
	private final float[] pinMTranslateMatrix = new float[16];
	private final float[] mScaleMatrix = new float[16];
	private final float[] mRotateMatrix = new float[16];
	
	/**
	 * Drawing extent in pixels relative to the view centre, negative for x and positive for y: the
	 * default half size widened by any screen offset.
	 */
	private float mapMinX;
	private float mapMinY;

	private float[] borderColor = { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Tiles cached per zoom level, keyed by tile number. init creates an inner map for every level
	 * from 1 to 20, so tileDict.get(level) is non-null for valid levels.
	 */
	private HashMap<Integer, HashMap<Long, Tile>> tileDict;
	private HashMap<Integer, HashMap<Long, BackgroundTile>> backgroundDict;
	/**
	 * Layers drawn on every tile. Index 0 is the base layer, which setBase replaces and
	 * removeCoveredTile checks for opacity.
	 */
	private List<Layer> layerDict;
	private Layer defaultLayer;

	/**
	 * Every pin on the map, sorted by weight whenever VALID_PIN_WEIGHT_ORDER is false.
	 * toBeShowedPin, pinList and targetPins are per-call scratch lists, and tmpPinDict collects
	 * pins pushed while isFreezePin is set.
	 */
	private List<MapPin> pinDict;
	List<MapPin> toBeShowedPin;
	private List<MapPin> pinList;
	List<MapPin> targetPins;
	private List<MapPin> tmpPinDict = new ArrayList<MapPin>();
	/**
	 * All lines; access is guarded by synchronizing on the list itself.
	 */
	private List<Line> lineDict;
	
	/**
	 * While this is true, pushPin adds to tmpPinDict instead of pinDict, until unFreezePin merges
	 * the two.
	 */
	private boolean isFreezePin = false;
	private LineWeightSort lineWeightSort;
	private PinWeightSort pinWeightSort;

	private MapLocationManager mlm;
	private ISetRenderMode renderModeListener;
	private IZoomListener zoomListener;
	private IMapListener listener;
	private Context context;
	
	/**
	 * Four threads with a bounded queue of 200. When the queue is full, executeOnExecutor throws
	 * RejectedExecutionException; Tile.draw catches it and resets the layer to NOT_LOADED so a
	 * later frame retries.
	 */
	private ThreadPoolExecutor fixThreadPool;
	private BlockingQueue<Runnable> linkedBlockingDeque;
	
	/**
	 * Set by _zoomIn and _zoomOut. While it is true, drawMap paints cached tiles of other levels
	 * under the current one and drawTag does nothing; drawOtherZoom clears it once no such tile is
	 * left in view.
	 */
	private boolean isZooming;

	/**
	 * Tags requested from the tag server; tagsHash is the list hash for which tagsGETParams was
	 * last built.
	 */
	private List<String> tags;
	private int tagsHash;
	private String tagsGETParams = null;
	private List<TagLoader> tagLoadingQueue;
	/**
	 * Tag download state per zoom level and tile number.
	 */
	private HashMap<Integer, HashMap<Long, TileTag>> tileTagDict;
	public HashMap<String, Bitmap> iconCacheDict;
	
	/**
	 * Parallel buffers of (level, tile number) pairs collected before removal. They start at 100
	 * entries and removeInvisibleTile doubles them when full.
	 */
	private int tileDictToBeRemoveIndex;
	private int[] tileDictToBeRemoveZoomLevel;
	private long[] tileDictToBeRemoveTileNumber;
	/**
	 * GL texture names waiting for deletion. It is a copy-on-write list so MapPin code can add
	 * names while the GL thread iterates it and deletes them in checkAndClearCache.
	 */
	private List<Integer> textureToBeRemoved;
	
	/**
	 * isLoadMapBackground turns true once the background bitmap has become a texture; ignoreTouch
	 * is true while a FlingLocation animation runs.
	 */
	private boolean isLoadMapBackground, ignoreTouch;
	/**
	 * The label shown now and the one waiting to be drawn. newScaleLabel is set through pan and
	 * scale, and drawScale consumes it on the GL thread, where its texture can be created.
	 */
	private String currentScaleLabel, newScaleLabel;
	private FixObject crossSign;
	private FixObject scaleBar;
	private FixImageObject scaleLabel;
	private int scaleLabelTextureName;
	private int currentScaleBarWidth;
	
	/**
	 * Ratio between the current scale and the scale of the level being drawn; it is 1 when the map
	 * sits exactly on that level.
	 */
	private float additionalScale;
	/**
	 * Pan limits: x must stay above -lockX and y below lockY.
	 */
	private double lockX, lockY;
	/**
	 * Stays -1 until the rotation branch of calculateOffset sets it, and draw calls
	 * calculateOffset on every frame while it is -1.
	 */
	private int squarOffset = -1;
	
	private boolean drawCrossSign = true;
	private boolean isDrawScaleBar = false;
	private boolean doPreShowCache = true;
	private boolean doTileAnimation = true;
	private boolean isDrawerChild = false;
	private int userMinZoomLevel = MIN_ZOOM_LEVEL;
	private int userMaxZoomLevel = MAX_ZOOM_LEVEL;
	/**
	 * Bitmask of visible overlays, with all bits set at start; see VISIBILITY_PIN_FLAG and
	 * VISIBILITY_LINE_FLAG.
	 */
	private short overlaysVisibility = 0xFF;
	private String targetLayerIDToRemove;

	/**
	 * Running setLocation animation; it is interrupted when a new one starts.
	 */
	private FlingLocation animation;
	
	/**
	 * Pending cache clear request, one of the CLEAR_* constants.
	 */
	private short clearMapCache = -1;
	/**
	 * Count of pending tile loads, pin loads and popup builds. It starts at 1, and a timer in init
	 * removes that 1 after 500 ms.
	 */
	private int animationCount = 1;
	
	/**
	 * Root of the on-disk tile cache; it is null when no usable external directory was found.
	 */
	private File cacheDir;
	public boolean forceUseCache;
	
	/**
	 * At most one of the two is on: each setter turns the other off when enabling.
	 */
	private boolean canRotate;
	private boolean canRotateCamera;
	private short mode;
	private float density;
	
	/**
	 * Read from the application's manifest meta-data in init, then handed to layers and to the tag
	 * server.
	 */
	private String apiKey;
	private String apiReferer;
	private String apiKeyCheckerUrl;
	
	/**
	 * Program and handles of the textured program; the simple* fields hold the same for the
	 * flat-colour program.
	 */
	private int mProgram;
	private int mMVPMatrixHandle;
	private int mTextureCoordinateHandle;
	private FloatBuffer mCubeTextureCoordinates;
	private int simpleMProgram;
	private int simpleMVPMatrixHandle;
	private int simpleMPositionHandle;
	private int simpleMColorHandle;

	/**
	 * Convert a Mercator norm value (in degrees) to latitude
	 * 
	 * @param cY
	 *            Mercator norm value
	 * @return Latitude
	 */
	public static double mercNorm2Lat(double cY) {
		// Inverse of mercLat2Norm: lat = 360 / pi * (atan(exp(pi * y / 180)) - pi / 4). With y =
		// 0, atan(1) = pi / 4 and the result is latitude 0.
		double xx = Math.exp(myPI * cY / 180);
		xx = Math.atan(xx);
		xx -= myPI / 4;
		xx = 360 * xx / myPI;
		return xx;
	}

	/**
	 * Convert latitude to a Mercator norm value (in degrees)
	 * 
	 * @param norm
	 *            Latitude
	 * @return Mercator norm value
	 */
	public static double mercLat2Norm(double norm) {
		// Computes ln(tan(pi * (lat / 360 + 1 / 4))) and converts it from radians to degrees.
		// Latitude 0 gives ln(tan(pi / 4)) = 0, and the value grows without bound as latitude
		// nears 90.
		double xx = norm / 360;
		xx += 0.25;
		xx *= myPI;
		xx = Math.tan(xx);
		xx = Math.log(xx);
		xx = xx * 180 / myPI;
		return xx;
	}
	
	/**
	 * Maps a normalized y, 0 at the top and 1 at the bottom, to latitude. y = 0.5 gives norm 0 and
	 * latitude 0; y = 0 gives norm 180 and about 85.05 degrees.
	 */
	public static double locationYToLat(double locationY) {
		double norm = 180 - 360 * locationY;
		double lat = mercNorm2Lat(norm);
		return lat;
	}

	/**
	 * Inverse of locationYToLat: latitude 0 gives 0.5, and northern latitudes give values below
	 * 0.5.
	 */
	public static double latToLocationY(double lat) {
		double norm = mercLat2Norm(lat);
		double locationY = (-norm + 180) / 360;
		return locationY;
	}

	/**
	 * Normalized x 0..1 to longitude -180..180; 0.5 gives 0.
	 */
	public static double locationXToLon(double valX) {
		return valX * 360 - 180;
	}

	/**
	 * Longitude to normalized x; 90 gives 0.75.
	 */
	public static double lonToLocationX(double lon) {
		return (180 + lon) / 360;
	}
	
	/**
	 * Calculate longitude distance from latitude (m.)
	 * 
	 * @param lat
	 * @return
	 */
	public static double longitudeLength(double lat) {
		// Metres per degree of longitude at this latitude. At the equator it gives 111412.84 -
		// 93.5 = 111319.34, and it shrinks toward 0 at the poles.
		double rLat = lat * RAD;
		return 111412.84 * Math.cos(rLat) + -93.5 * Math.cos(3 * rLat);
	}
	
	/**
	 * The steps run in a fixed order: init sets TILE_RESOLUTION and the collections, initCacheFile
	 * picks the cache directory, and initGL issues GLES20 calls. Because of those GL calls, the
	 * constructor has to run on a thread with a current GL context.
	 */
	public Map(Context context, int defaultZommLevel,
			ISetRenderMode setRenderModeListener, IZoomListener zoomListener) {
		this.context = context;
		this.renderModeListener = setRenderModeListener;
		this.zoomListener = zoomListener;

		init(defaultZommLevel);
		initCacheFile();
		initLocation();
		initGL();
	}

	/**
	 * Builds the collections and the thread pool, derives density-based sizes, creates the default
	 * base layer, prepares the shared GL buffers and the cross sign, sets the starting scale and
	 * reads the API settings from the manifest.
	 */
	@SuppressLint("UseSparseArrays")
	private void init(int zommLevel) {
		tileDict = new HashMap<Integer, HashMap<Long, Tile>>();
		backgroundDict = new HashMap<Integer, HashMap<Long,BackgroundTile>>();
		layerDict = new ArrayList<Layer>();
		
		pinDict = new ArrayList<MapPin>();
		pinWeightSort = new PinWeightSort();
		lineWeightSort = new LineWeightSort();
		toBeShowedPin = new ArrayList<MapPin>();
		pinList = new ArrayList<MapPin>();
		targetPins = new ArrayList<MapPin>();
		
		tags = new ArrayList<String>();
		
		iconCacheDict = new HashMap<String, Bitmap>();
		tagLoadingQueue = new ArrayList<TagLoader>();
		
		tileTagDict = new HashMap<Integer, HashMap<Long, Map.TileTag>>();
		
		tileDictToBeRemoveZoomLevel = new int[100];
		tileDictToBeRemoveTileNumber = new long[100];
		
		lineDict = new ArrayList<Line>();

		textureToBeRemoved = new CopyOnWriteArrayList<Integer>();
		this.linkedBlockingDeque = new LinkedBlockingDeque<Runnable>(200);
		// Core and maximum sizes are equal and keep-alive is 0, so the pool stays at four threads
		// and extra work waits in linkedBlockingDeque, which _zoomIn and _zoomOut clear.
		fixThreadPool = new ThreadPoolExecutor(THREADPOOL_NUMBER, THREADPOOL_NUMBER, 0, TimeUnit.MILLISECONDS, linkedBlockingDeque);
		// Starts all four worker threads now instead of on the first submitted task.
		fixThreadPool.prestartAllCoreThreads();
		
		float realDensity = context.getResources().getDisplayMetrics().density;
		density = realDensity;
		// Tile edge scales with density: 256 pixels at density 1, 768 at density 3.
		TILE_RESOLUTION = (int) (256 * density);
		LDLog.log(Log.DEBUG, "", "tile's resolution=" + TILE_RESOLUTION);
		if (realDensity > 1) {
			zoomStep = 266.24f * realDensity;
		} else {
			zoomStep = 133.12f * realDensity;
		}
		// The offsets are in the same density-scaled pixels as the tiles.
		MAP_OFFSET_X = centerOfMapTranslateX * TILE_RESOLUTION;
		MAP_OFFSET_Y = centerOfMapTranslateY * TILE_RESOLUTION;
		maxTileResolution = 1048576;
		// 1048576 * 256 = 268435456 pixels across the world at zoom 20, before any density factor.
		tileMaxPixelLength = maxTileResolution * 256;
		// 5 pixels at density 1, 10 at density 2.
		TOUCHPADDING_AREA = (int) (5 * realDensity);
		
		// Default base layer with fixed GET parameters. HD is added when the layer's density is
		// above Layer.DENSITY_TO_USE_HD. doCheckApiKey is set on this layer, and addLayer turns it
		// off for every layer added later.
		defaultLayer = new Layer(context, "icons", Layer.LAYER_TYPE_SYNERA, 0,
				"http://ms2.map.example/mmmap/img.php", 1, 20);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("c", "1");
		params.put("proj", "epsg3857");
		params.put("mode", "icons");
		if (defaultLayer.density > Layer.DENSITY_TO_USE_HD) {
			params.put("HD", "1");
		}
		defaultLayer.setGETExtraParams(params);
		defaultLayer.setTransparent(false);
		defaultLayer.doCheckApiKey = true;
		setBase(defaultLayer);
		
		// Creates an empty per-level map for every level, so later code can call
		// tileDict.get(level) and backgroundDict.get(level) without null checks.
		for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
			tileDict.put(i, new HashMap<Long, Tile>());
			backgroundDict.put(i, new HashMap<Long, BackgroundTile>());
		}
		
		// two triangles forming a quad
		drawOrderListBuffer = ByteBuffer.allocateDirect(12)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		((Buffer) drawOrderListBuffer.put(new short[] { 0, 1, 2, 0, 2, 3 })).position(0);
		
		// Both start equal, so the first frames count as zooming in for drawOtherZoom.
		previousZoomLevel = zommLevel;
		this.zoomLevel = zommLevel;
		
		// Texture coordinates (0,0), (0,1), (1,1), (1,0) follow the vertex order top-left,
		// bottom-left, bottom-right, top-right that getTilePosition produces, so the bitmap's top
		// row lands on the quad's top edge.
		mCubeTextureCoordinates = ByteBuffer
				.allocateDirect(32)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) mCubeTextureCoordinates.put(new float[] { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f })).position(0);
		
		// Half thickness and half length of the cross arms in pixels, at least 0.5 and 3. Density
		// 2 gives round(1.5) = 2 and round(9) = 9.
		float x = (float) Math.max(Math.round(density * 1.5 / 2), 0.5);
		float y = (float) Math.max(Math.round(density * 9.0f / 2), 3);
		
		// Vertical arm; the next array swaps x and y to make the horizontal arm.
		final float crossSignVertext1[] = {-x, y, 0.0f,
								-x, -y, 0.0f,
								x, -y, 0.0f,
								x, y, 0.0f};
		
		final float crossSignVertext2[] = {-y, x, 0.0f,
								-y, -x, 0.0f,
								y, -x, 0.0f,
								y, x, 0.0f};

		// initialize vertex byte buffer for shape coordinates
		FloatBuffer[] crossVertexBuffer = new FloatBuffer[2];
		crossVertexBuffer[0] = ByteBuffer
				// (number of coordinate values * 4 bytes per float)
				.allocateDirect(crossSignVertext1.length * 4)
				// use the device hardware's native byte order
				.order(ByteOrder.nativeOrder())
				// create a floating point buffer from the ByteBuffer
				.asFloatBuffer()
				// add the coordinates to the FloatBuffer
				.put(crossSignVertext1);
		// set the buffer to read the first coordinate
		((Buffer) crossVertexBuffer[0]).position(0);

		crossVertexBuffer[1] = ByteBuffer
				// (number of coordinate values * 4 bytes per float)
				.allocateDirect(crossSignVertext2.length * 4)
				// use the device hardware's native byte order
				.order(ByteOrder.nativeOrder())
				// create a floating point buffer from the ByteBuffer
				.asFloatBuffer()
				// add the coordinates to the FloatBuffer
				.put(crossSignVertext2);
		// set the buffer to read the first coordinate
		((Buffer) crossVertexBuffer[1]).position(0);
		
		crossSign = new FixObject(crossVertexBuffer);
		crossSign.setColor(new float[] {1.0f, 0.0f, 0.0f, 1.0f});
		
		// Scale for the starting level, for example 1 / 2^5 = 0.03125 at zoom 15.
		scale = 1.0f / (1 << (MAX_ZOOM_LEVEL - this.zoomLevel));
		// Pan limits: the world width in translate units minus each map offset.
		lockX = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_X;
		lockY = maxTileResolution * TILE_RESOLUTION - MAP_OFFSET_Y;
		
		// Removes the initial count of 1 after 500 ms, so isNoAnimation cannot report true before
		// then.
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				animationCount--;
			}
		}, 500);
		
		// Missing meta-data gives a null bundle. Its NullPointerException is caught below and only
		// logged, which leaves the API fields null.
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			apiKey = bundle.getString("synera.map.key");
			if (apiKey == null) {
				LDLog.log(Log.INFO, "api key", "API key is empty");
				LDLog.log(
						Log.INFO,
						"api key",
						"API key is not set, make sure you have <meta-data android:name=\"synera.map.key\" android:value=\"REPLACE_WITH_YOUR_KEY\" /> in your manifest file.");
			}
			LDLog.log(Log.DEBUG, "api key", "API key loaded=" + (apiKey != null));
			apiReferer = bundle.getString("synera.map.referer");
			if (apiReferer == null) {
				// Without an explicit referer, the package name is used.
				apiReferer = context.getPackageName();
			}
			LDLog.log(Log.DEBUG, "api referer", "API referer=" + apiReferer);
			apiKeyCheckerUrl = bundle.getString("synera.map.apikeychecker");
			if(apiKeyCheckerUrl == null){
				apiKeyCheckerUrl = DEFAULT_API_KEY_CHECKER_URL;
			}
			LDLog.log(Log.DEBUG, "api checker", "API checker=" + apiKeyCheckerUrl);
		} catch (PackageManager.NameNotFoundException e) {
			LDLog.log(
					Log.WARN,
					"api key",
					"Failed to load meta-data for api key/referer/checker, NameNotFound: "
							+ e.getMessage());
		} catch (NullPointerException e) {
			LDLog.log(
					Log.WARN,
					"api key",
					"Failed to load meta-data meta-data for api key/referer/checker, NullPointer: "
							+ e.getMessage());
		}
	}

	/**
	 * Picks a cache directory under the app's external files directory when external storage is
	 * mounted read-write or read-only. Otherwise it returns and leaves cacheDir as it was, which
	 * is null on the first call.
	 */
	private void initCacheFile() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Can read and write to external storage.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"),
					"longdomap_cache");
		} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Can not write to external storage, but still able to read.");
			cacheDir = new File(context.getExternalFilesDir("map_cache"),
					"longdomap_cache");
		} else{
			LDLog.log(Log.INFO, this.getClass().getSimpleName(), "Can not read and write external storage. Use internal storage instead.");
			return;
		}
		if (cacheDir.exists()) {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), cacheDir.getAbsolutePath()+" is exist.");
		} else {
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), cacheDir.getAbsolutePath()+" is not exist");
			// A failed mkdirs is only logged; the isDirectory check below then clears cacheDir.
			if (cacheDir.mkdirs() == false) {
				LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Can not create cache directory.");
			}
		}
		// A path that still is not a directory (creation failed, or a file sits there) turns the
		// disk cache off by setting cacheDir to null.
		if (cacheDir.isDirectory() == false) {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(), cacheDir.getAbsolutePath()+" is not a directoty.");
			cacheDir = null;
		}
	}
	
	private void initLocation() {
		mlm = new MapLocationManager(context, this);
	}
	
	private void initGL() {
		compileAndLinkOpenGLProgram();
		getHandler();
		setOpenGLCharacteristic();
	}
	
	/**
	 * Uploads the bitmap from setMapBackground as a texture on the GL thread and recycles the
	 * bitmap. If the upload throws, the generated texture name is still stored.
	 */
	private void loadMapBackground() {
		int[] textureHandle = new int[1];
		GLES20.glGenTextures(1, textureHandle, 0);
		if (textureHandle[0] != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR);
			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mapBackground, 0);
				mapBackground.recycle();
				mapBackground = null;
			} catch (Exception e) {
				LDLog.log(Log.WARN, this.getClass().getSimpleName(),
						"Error while loading map's background texture into GL memory: "
								+ e.getMessage());
			}
			mapBackgroundTextureName = textureHandle[0];
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(),
					"Map's background texture name = " + mapBackgroundTextureName);
		} else {
			LDLog.log(Log.WARN, this.getClass().getSimpleName(),
					"Can not generate new texture for map's background.");
		}
	}
	
	/**
	 * Called on the GL thread once per frame. The passes run back to front, so later overlays
	 * paint over earlier ones.
	 */
	protected void draw(float mvpMatrix[]) {
		// setMapBackground can run on any thread, so the texture is created here, once.
		if (!isLoadMapBackground && mapBackground != null) {
			loadMapBackground();
			isLoadMapBackground = true;
		}

		// See squarOffset.
		if (squarOffset == -1) {
			calculateOffset(canRotateCamera);
		}
		
		// FlingLocation pans under the same lock, so the view cannot move halfway through a frame.
		synchronized (this) {
			// Pending cache clears and queued texture deletions run first, before any tile is
			// drawn.
			checkAndClearCache(zoomLevel);
			drawMapBackground(mvpMatrix);
			drawMap(mvpMatrix);
			drawLine(mvpMatrix);
			drawPin(mvpMatrix);
			drawScale(mvpMatrix);
			drawCrossSign(mvpMatrix);
			drawTag();
		}
	}
	
	/**
	 * Starts tag downloads for the visible tiles of the current zoom; it is skipped when no tags
	 * are set or while zooming. For tags ["a", "b"] the query becomes "?tag[0]=a&tag[1]=b", and it
	 * is rebuilt only when the list hash changes.
	 */
	@SuppressLint("UseSparseArrays")
	private void drawTag() {
		if (tags.size() != 0 && !isZooming) {
			if (tagsHash != tags.hashCode()) {
				for (int i = 0; i < tags.size(); i++) {
					if (i == 0) {
						tagsGETParams = "?tag[" + 0 + "]=" + tags.get(i);
					} else {
						tagsGETParams += "&tag[" + i + "]=" + tags.get(i);
					}
				}
				tagsHash = tags.hashCode();
				LDLog.log(Log.DEBUG, "tag",
						"Recalculate GET params for downloading tags");
			}
			synchronized (tileTagDict) {
				// The URL path carries the base layer's projection code (colons removed,
				// lower-cased), the zoom and the tile number.
				for (long h[] : tileLocation) {
					for (long v : h) {
						String url = DEFAULT_TAG_SERVER
								+ layerDict.get(0).getProjection().srs
										.replace(":", "").toLowerCase(Locale.ENGLISH)
								+ "/" + zoomLevel + "/" + v + "/"
								+ "th" + tagsGETParams + "&key="
								+ apiKey;
						// Creates missing TileTag entries. A tile whose entry is valid has a
						// download started or finished, so it is skipped.
						if (tileTagDict.get(zoomLevel) == null) {
							tileTagDict.put(zoomLevel,
									new HashMap<Long, Map.TileTag>());
						}
						if (tileTagDict.get(zoomLevel).get(v) == null) {
							tileTagDict.get(zoomLevel).put(v, new TileTag());
						}
						if (tileTagDict.get(zoomLevel).get(v).isValid) {
							continue;
						} else {
							try {
								TagLoader tagLoader = new TagLoader();
								tagLoader.tileTag = tileTagDict.get(zoomLevel).get(v);
								// The tile is marked valid right after submission, so later frames
								// do not start a second download. TagLoader resets the flag when
								// the download fails or is cancelled, so the tile is fetched
								// again.
								tagLoader.executeOnExecutor(fixThreadPool,
										url, String.valueOf(zoomLevel),
										String.valueOf(v));
								tagLoadingQueue.add(tagLoader);
								tileTagDict.get(zoomLevel).get(v).isValid = true;
							} catch (Exception e) {
								// A rejected or failing submission never reaches the isValid
								// assignment, so the next frame tries again.
								LDLog.log(Log.DEBUG, "download tag",
										"error downloading tags: "
												+ e.getMessage());
							}

						}
					}
				}
			}
		}
	}
	
	/**
	 * Lines use the scale and centre but no rotation. They are sorted by descending weight, so
	 * heavier lines draw first and lighter ones end up on top.
	 */
	private void drawLine(float mvpMatrix[]) {
		if ((overlaysVisibility & (1 << VISIBILITY_LINE_FLAG)) != 0) {
			Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0, scale, scale, 0.0f);
			Matrix.translateM(mTranslateMatrix, 0, mScaleMatrix, 0, xTranslate,
					yTranslate, 0.0f);
			synchronized (lineDict) {
				if (VALID_LINE_WEIGHT_ORDER == false) {
					LDLog.log(Log.VERBOSE, "draw line",
							"recalculate line order");
					Collections.sort(lineDict, lineWeightSort);
					VALID_LINE_WEIGHT_ORDER = true;
				}
				for (Line line : lineDict) {
					drawLine(line, mTranslateMatrix);
					// A line with a bound gets the bound outline drawn after it, 2 pixels wide in
					// borderColor.
					if (line.isDrawBound()) {
						Line border = line.getLineBound();
						border.setColor(borderColor);
						border.setWidth(2);
						drawLine(border, mTranslateMatrix);
					}
				}
			}
		}
	}
	
	/**
	 * When no bar exists yet, calculateDistanceRatio builds one. The label texture is rebuilt here
	 * because it needs the GL context that is current during draw.
	 */
	private void drawScale(float mvpMatrix[]) {
		if (isDrawScaleBar) {
			if (scaleBar != null) {
				scaleBar.drawElements(mvpMatrix);
				scaleLabel.drawElements(mvpMatrix);
				if (newScaleLabel != null) {
					changeScaleBarLabel(newScaleLabel);
					newScaleLabel = null;
				}
			} else if (scaleBar == null) {
				calculateDistanceRatio();
			}
		}
	}
	
	private void drawCrossSign(float mvpMatrix[]) {
		if (drawCrossSign) {
			crossSign.drawElements(mvpMatrix);
		}
	}
	
	/**
	 * Builds the tile matrix as scale, then rotate, then translate, and leaves it in
	 * mTranslateMatrix. drawMap only builds its own matrix when no background is loaded, so with a
	 * background the tiles reuse this one.
	 */
	private void drawMapBackground(float mvpMatrix[]) {
		if (isLoadMapBackground) {
			Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0, scale, scale, 0.f);
			Matrix.rotateM(mRotateMatrix, 0, mScaleMatrix, 0, rotate, 0.0f, 0, 1);
			Matrix.translateM(mTranslateMatrix, 0, mRotateMatrix, 0, xTranslate, yTranslate, 0.f);
			drawBackground(zoomLevel);
		}
	}

	private void drawBackground(int zoomLevel) {
		// additionalScale is 1 when scale equals this level's scale. If level 15 is shown at scale
		// 1/16, it is 1/16 * 2^5 = 2, and each tile covers twice its pixel size.
		additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));
		squar = 1 << zoomLevel;
		
		// Calculate left and top of tile' order that will be start loading tile
		left = (long) Math
				.max(0,
						(mapMinX - (xTranslate - (MAP_OFFSET_X - 50))
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		// left (above) and top are the centre's column and row at this level minus half the view
		// in tiles, clamped at 0. The centre's world position comes from the map offset minus the
		// translate, divided by one tile's zoom-20 size, 2^(20 - level) * TILE_RESOLUTION.
		top = (long) Math
				.max(0,
						-(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50))
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		// Calculate number of tile in width and height
		numWidthTile = (int) Math
				.min((long) Math.ceil((-mapMinX * 2)
								/ TILE_RESOLUTION / additionalScale) + 1, squar);
		// Columns and rows are ceil(view extent / on-screen tile size) + 1, capped at 2^level. A
		// 1080 pixel wide view with 512 pixel tiles at additionalScale 1 gives ceil(2.11) + 1 = 4
		// columns; at level 1 the cap of 2 wins.
		numHeightTile = (int) Math
				.min((long) Math.ceil((mapMinY * 2)
								/ TILE_RESOLUTION / additionalScale) + 1, squar);
		// Init tile's location array
		tileLocation = new long[numHeightTile][numWidthTile];
	
		for (int i = 0; i < numHeightTile; i++) {
			for (int j = 0; j < numWidthTile; j++) {
				// Tile numbers are row-major, row * 2^level + column. Numbers outside 0..2^level *
				// 2^level - 1 are skipped.
				tileNumber = (top + i) * squar + (left + j);
				if (tileNumber > squar * squar - 1 || tileNumber < 0) {
					continue;
				}
				// drawBackgroundTilesInLineOrder reads the tileNumber field set just above.
				drawBackgroundTilesInLineOrder(zoomLevel);
				tileLocation[i][j] = tileNumber;
			}
		}
	}
	
	/**
	 * Resets every tile's visible flag and lets each draw pass mark the tiles it uses. Afterwards
	 * it drops covered tiles and unmarked tiles of the current level, so those survive only if a
	 * pass touched them this frame.
	 */
	private void drawMap(float mvpMatrix[]) {
		// With a background loaded, drawMapBackground has already built the matrix.
		if (!isLoadMapBackground) {
			Matrix.scaleM(mScaleMatrix, 0, mvpMatrix, 0, scale, scale, 0.f);
			Matrix.translateM(mTranslateMatrix, 0, mScaleMatrix, 0, xTranslate,
					yTranslate, 0.f);
			Matrix.rotateM(mRotateMatrix, 0, mTranslateMatrix, 0, rotate, 0.0f,
					0, 1);
		}
		
		clearTileVisibleFlag();
		// previousZoomLevel <= zoomLevel means the last zoom step went in, or no step has happened
		// yet.
		drawOtherZoom(zoomLevel, previousZoomLevel <= zoomLevel);
		drawCurrentZoom(zoomLevel, layerDict);
		removeCoveredTile(zoomLevel);
		removeInvisibleTile(false);
	}

	/**
	 * Computes the visible window of the current level the same way as drawBackground. It then
	 * requests and draws the tiles from the centre outward and cancels the loads of tiles that no
	 * pass marked this frame.
	 */
	private void drawCurrentZoom(int zoomLevel, List<Layer> layerList) {
		glPreDrawTiles();
		
		additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));
		squar = 1 << zoomLevel;
		
		// Calculate left and top of tile' order that will be start loading tile
		left = (long) Math
				.max(0,
						(mapMinX - (xTranslate - (MAP_OFFSET_X - 50))
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		top = (long) Math
				.max(0,
						-(mapMinY - (yTranslate + (MAP_OFFSET_Y - 50))
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel)) * additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		// Calculate number of tile in width and height
		numWidthTile = (int) Math
				.min((long) Math.ceil((-mapMinX * 2)
								/ TILE_RESOLUTION / additionalScale) + 1, squar);
		numHeightTile = (int) Math
				.min((long) Math.ceil((mapMinY * 2)
								/ TILE_RESOLUTION / additionalScale) + 1, squar);
		// Init tile's location array
		tileLocation = new long[numHeightTile][numWidthTile];

		for (int i = 0; i < numHeightTile; i++) {
			for (int j = 0; j < numWidthTile; j++) {
				tileNumber = (top + i) * squar + (left + j);
				if (tileNumber > squar * squar - 1 || tileNumber < 0) {
					continue;
				}
				tileLocation[i][j] = tileNumber;
			}
		}
		
		drawTilesFromCenter(zoomLevel, layerList);
		if (PADDING_AREA > 0) {
			setPadding(zoomLevel);
		}
		// Cancels loads still waiting for tiles on any level that were not marked visible, so the
		// pool works on what is on screen.
		cancelLoadTextureInvisibleTile();

		glPostDrawTiles();
	}

	/**
	 * Widens the visible window by paddingArea tiles on each side. Tiles not already in
	 * tileLocation are created, marked visible so removeInvisibleTile keeps them, and drawn, which
	 * also starts their texture loads.
	 */
	private void setPadding(int zoomLevel) {
		paddingTop = top - paddingArea;
		paddingLeft = left - paddingArea;
		paddingHeightTile = numWidthTile + paddingWidthHeight;
		paddingWidthTile = numHeightTile + paddingWidthHeight;
		for (int i = 0; i < paddingHeightTile; i++) {
			for (int j = 0; j < paddingWidthTile; j++) {
				tileNumber = (paddingTop + i) * squar + (paddingLeft + j);
				if (tileNumber > squar * squar - 1 || tileNumber < 0) {
					continue;
				} else {
					if (isLongArray2contains(tileLocation, tileNumber)) {
						continue;
					} else {
						if (tileDict.get(zoomLevel).get(tileNumber) == null) {
							tileDict.get(zoomLevel).put(tileNumber,
									new Tile(zoomLevel, tileNumber));
						}
						if (tileDict.get(zoomLevel).get(tileNumber) != null) {
							tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
							tileDict.get(zoomLevel).get(tileNumber)
									.syncLayer(layerDict);
							tileDict.get(zoomLevel).get(tileNumber)
									.draw(context, false, false);
						}
					}
				}
			}
		}
	}
	
	private void drawTheWholeMap(List<Layer> layerList) {
		glPreDrawTiles();

		squar = 1 << zoomLevel;
		long tileNumber = 0;
		for (int i = 0; i < squar; i++) {
			for (int j = 0; j < squar; j++) {
				tileNumber = i * squar + j;
				if (tileDict.get(zoomLevel).get(tileNumber) == null) {
					tileDict.get(zoomLevel).put(tileNumber,
							new Tile(zoomLevel, tileNumber));
				}
				tileDict.get(zoomLevel).get(tileNumber)
						.syncLayer(layerList);
				tileDict.get(zoomLevel).get(tileNumber)
						.draw(context, false, false);
			}
		}
		glPostDrawTiles();
	}
	
	/**
	 * Culls pins outside the view and releases their textures. It then draws every remaining pin
	 * before any popup, so popups stay above all pins.
	 */
	private void drawPin(float mvpMatrix[]) {
		if ((overlaysVisibility & (1 << VISIBILITY_PIN_FLAG)) != 0) {
			toBeShowedPin.clear();
			preDrawPin();

			synchronized (pinDict) {
				if (VALID_PIN_WEIGHT_ORDER == false) {
					LDLog.log(Log.VERBOSE, "", "recalculate pin's order");
					Collections.sort(pinDict, pinWeightSort);
					VALID_PIN_WEIGHT_ORDER = true;
				}

				for (MapPin mp : pinDict) {
					// A pin is in view when its translate position lies within the view's half
					// extent plus the pin's full size, divided by scale, on both axes.
					if (xTranslate - (mapMinX - mp.halfWidth * 2) / scale > mp.tx
							&& xTranslate + (mapMinX - mp.halfWidth * 2)
									/ scale < mp.tx
							&& yTranslate - (mapMinY + mp.halfHeight * 2)
									/ scale < mp.ty
							&& yTranslate + (mapMinY + mp.halfHeight * 2)
									/ scale > mp.ty) {
						toBeShowedPin.add(mp);
					} else {
						// Out-of-view pins drop their texture and go back to NOT_LOADED, so they
						// reload when they come back into view.
						mp.clearPin(true);
					}
				}
			}
			for (MapPin toBeShowed : toBeShowedPin) {
				toBeShowed.drawElement(mvpMatrix);
			}
			for (MapPin toBeShowed : toBeShowedPin) {
				toBeShowed.drawElementPopup(mvpMatrix);
			}
			toBeShowedPin.clear();
			postDrawPin();
		}
	}

	private void postDrawPin() {
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

	/**
	 * Sets up the textured program for pins, popups and the scale label.
	 */
	private void preDrawPin() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false, 2 * 4, mCubeTextureCoordinates);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends colours that are already multiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Draws the visible tiles in a spiral starting from the center tile.
	 */
	private void drawTilesFromCenter(int zoomLevel, List<Layer> layerList) {
		startX = (numWidthTile - 1) / 2;
		startY = (numHeightTile - 1) / 2;
		stepCount = 0;
		count = 0;
		type = 1;
		tmpStep = 1;
		step = 1;
		long tmp = numWidthTile * numHeightTile;
		while (count < tmp) {
			if (startX >= 0 && startY >= 0 && startX < numWidthTile && startY < numHeightTile) {
				tileNumber = tileLocation[startY][startX];
				if (tileDict.get(zoomLevel).get(tileNumber) == null) {
					tileDict.get(zoomLevel).put(tileNumber,
							new Tile(zoomLevel, tileNumber));
				}
				tileDict.get(zoomLevel).get(tileNumber).syncLayer(layerList);
				tileDict.get(zoomLevel).get(tileNumber)
						.draw(context, false, false);
				// Marked visible after drawing so that drawMap's clean-up keeps the tile.
				tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
				count++;
			}
			if (type % 4 == 1) {
				startX++;
			} else if (type % 4 == 2) {
				startY++;
			} else if (type % 4 == 3) {
				startX--;
			} else if (type % 4 == 0) {
				startY--;
			}

			if (--tmpStep == 0) {
				stepCount++;
				if (stepCount == 2) {
					step++;
					stepCount = 0;
				}
				tmpStep = step;
				type++;
			}
		}
	}

	private void drawTilesInLineOrder(int zoomLevel, List<Layer> layerList) {
		if (tileDict.get(zoomLevel).get(tileNumber) == null) {
			tileDict.get(zoomLevel).put(tileNumber,
					new Tile(zoomLevel, tileNumber));
		}
		tileDict.get(zoomLevel).get(tileNumber)
				.syncLayer(layerList);
		tileDict.get(zoomLevel).get(tileNumber)
				.draw(context, false, false);
	}
	
	/**
	 * Draws one background quad for the tile in the tileNumber field, creating its BackgroundTile
	 * on first use. It enables and disables the attribute arrays around each tile.
	 */
	private void drawBackgroundTilesInLineOrder(int zoomLevel) {
		glPreDrawTiles();
		if (backgroundDict.get(zoomLevel).get(tileNumber) == null) {
			backgroundDict.get(zoomLevel).put(tileNumber, new BackgroundTile(zoomLevel, tileNumber));
		}
		backgroundDict.get(zoomLevel).get(tileNumber).draw(context, false, false);
		glPostDrawTiles();
	}

	/**
	 * Works only while zooming. On a zoom in, cached tiles of every lower level are painted from
	 * level 1 upward, so finer levels cover coarser ones; on a zoom out, levels 20 down to current
	 * + 1 are painted. isZooming keeps the result of the last level painted, the one next to the
	 * current level, so the fallback stops once that level has no cached tile in view.
	 */
	private void drawOtherZoom(int currentZoomLevel, boolean isZoomIn) {
		if (isZooming) {
			if (isZoomIn) {
				for (int i = MIN_ZOOM_LEVEL; i < currentZoomLevel; i++) {
					isZooming = drawOtherZoom(i, currentZoomLevel);
				}
			} else {
				for (int i = MAX_ZOOM_LEVEL; i > currentZoomLevel; i--) {
					isZooming = drawOtherZoom(i, currentZoomLevel);
				}
			}
		}
	}

	/**
	 * Paints the cached tiles of one level that fall inside the view. It marks them visible and
	 * passes ignoreUnload so no new loads start, and returns whether any tile was painted. Unlike
	 * drawCurrentZoom, the window has no extra column or row, and the bounds test is inclusive.
	 */
	private boolean drawOtherZoom(int zoomLevel, int currentZoomLevel) {
		boolean zooming = false;
		glPreDrawTiles();
		
		additionalScale = scale * (1 << (MAX_ZOOM_LEVEL - zoomLevel));
		squar = 1 << zoomLevel;
		
		// Calculate left and top of tile' order that will be start loading tile
		// Calculate number of tile in width and height
		left = (long) Math
				.max(0,
						(mapMinX - (xTranslate - MAP_OFFSET_X)
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel))
								* additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		top = (long) Math
				.max(0,
						-(mapMinY
								- (yTranslate + MAP_OFFSET_Y)
								/ (1 << (MAX_ZOOM_LEVEL - zoomLevel))
								* additionalScale)
								/ (TILE_RESOLUTION * additionalScale));
		numWidthTile = (int) Math
				.min(((long) Math.ceil(-mapMinX * 2 / TILE_RESOLUTION / additionalScale)), squar);
		numHeightTile = (int) Math
				.min(((long) (Math.ceil(mapMinY * 2 / TILE_RESOLUTION / additionalScale))), squar);
		
		// The loop changes tiles but not the map, so iterating the key set directly stays valid.
		for (long tileNumber : tileDict.get(zoomLevel).keySet()) {
			tileTop = (int) (tileNumber / squar);
			tileLeft = tileNumber % squar;
			if (tileNumber < 0
					|| tileNumber > (squar * squar - 1)
					|| tileTop < top
					|| tileTop > top + numHeightTile
					|| tileLeft < left
					|| tileLeft > left + numWidthTile) {
				continue;
			}
			tileDict.get(zoomLevel).get(tileNumber).tile_status = Tile.TILE_VISIBLE;
			tileDict.get(zoomLevel).get(tileNumber)
					.draw(context, true, false);
			zooming = true;
		}
		glPostDrawTiles();
		return zooming;
	}
	
	/**
	 * Uploads mTranslateMatrix, so drawMapBackground or drawMap must have set it earlier in the
	 * frame.
	 */
	private void glPreDrawTiles() {
		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false, 2 * 4, mCubeTextureCoordinates);
	
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTranslateMatrix,
				0);
		// Enable a handle to the triangle vertices
		GLES20.glEnableVertexAttribArray(mPositionHandle);
	
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	}

	private void glPostDrawTiles() {
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

	/**
	 * Draws a line only if it touches the visible tiles. It first checks whether any corner of the
	 * line's bound lies in a visible tile; failing that, whether any visible tile lies inside the
	 * tile range spanned by bound[0] and bound[2]. A long line with all corners off-screen still
	 * draws when a visible tile lies between them.
	 */
	private void drawLine(Line line, float mvpMatrix[]) {
		MapLocation[] bound = line.getBound();
		boolean draw = false;
		for(int i = 0; i < 4; i++) {
			long tileNumber = locationToTileNumber(bound[i], zoomLevel);
			if (isLongArray2contains(tileLocation, tileNumber)) {
				draw = true;
				break;
			}
		}
		if(!draw) {
			squar = 1 << zoomLevel;
			long left = locationToTileNumber(bound[0], zoomLevel) % squar;  // left top
			long top = locationToTileNumber(bound[0], zoomLevel) / squar;  // left top
			long right = locationToTileNumber(bound[2], zoomLevel) % squar;  // right bottom
			long bottom = locationToTileNumber(bound[2], zoomLevel) / squar;  // right bottom
			
			long tmp;
			// Swaps so that left <= right and top <= bottom, whatever order the corners come in.
			if (left > right) {
				tmp = left;
				left = right;
				right = tmp;
			}
			if (bottom < top) {
				tmp = bottom;
				bottom = top;
				top = tmp;
			}
			
			for(long[] i : tileLocation) {
				for(long j : i) {
					long tileLocationNumber = j;
					long bTop = tileLocationNumber / squar;
					long bLeft = tileLocationNumber % squar;
					
					if (bLeft > right || bLeft < left) {
						continue;
					} else if (bTop > bottom || bTop < top) {
						continue;
					} else {
						draw = true;
						break;
					}
				}
				if (draw) {
					break;
				}
			}
		}
		if (draw) {
			drawLine(line.floatBuffer, line.getWidth(), line.color, line.vertextCount, mvpMatrix);
		}
	}
	
	/**
	 * Draws the vertices as GL_LINES, so each consecutive pair forms one segment and vertextCount
	 * counts two vertices per segment.
	 */
	private void drawLine(FloatBuffer data, int width, float color[], int vertextCount, float mvpMatrix[]) {
		GLES20.glUseProgram(simpleMProgram);
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_SAMPLE_COVERAGE);
		
		GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false, mvpMatrix, 0);
	
		// Enable a handle to the triangle vertices
		GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
		
		GLES20.glLineWidth(width);
		
		GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
		
		// Prepare the line coordinate data
		GLES20.glVertexAttribPointer(simpleMPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false, vertexStride, data);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertextCount);
		
		GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
	}
	
	/**
	 * Removes tiles still flagged not visible: only on the current level, or on every level when
	 * forceRemove is set. Keys are collected first and removed afterwards, because removing from a
	 * HashMap while iterating its keySet throws ConcurrentModificationException.
	 */
	private void removeInvisibleTile(boolean forceRemove) {
		synchronized (tileDict) {
			tileDictToBeRemoveIndex = 0;
			for (int level : tileDict.keySet()) {
				if (level == zoomLevel || forceRemove) {
					try {
						for (long tileNumber : tileDict.get(level).keySet()) {
							if (tileDict.get(level).get(tileNumber).tile_status == Tile.TILE_NOT_VISIBLE) {
								if (tileDictToBeRemoveIndex == tileDictToBeRemoveZoomLevel.length) {
									// Grows both buffers together by doubling, from 100 to 200 and
									// so on.
									tileDictToBeRemoveZoomLevel = Arrays.copyOf(tileDictToBeRemoveZoomLevel, tileDictToBeRemoveIndex * 2);
									tileDictToBeRemoveTileNumber = Arrays.copyOf(tileDictToBeRemoveTileNumber, tileDictToBeRemoveIndex * 2);
								}
								tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = level;
								tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileNumber;
								tileDictToBeRemoveIndex++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < tileDictToBeRemoveIndex; i++) {
				// removeLayer("*") frees each layer's texture and bitmap before the tile leaves
				// the map.
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).get(tileDictToBeRemoveTileNumber[i])
						.removeLayer("*");
				tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);
			}
			tileDictToBeRemoveIndex = 0;
		}
	}
	
	/**
	 * For every tile flagged not visible, on all levels, cancels loads that have not started yet.
	 */
	private void cancelLoadTextureInvisibleTile() {
		synchronized (tileDict) {
			for (int key : tileDict.keySet()) {
				for (long subKey : tileDict.get(key).keySet()) {
					if (tileDict.get(key).get(subKey).tile_status == Tile.TILE_NOT_VISIBLE) {
						tileDict.get(key).get(subKey).cancelLoadBitmap("*");
					}
				}
			}
		}
	}
	
	private void clearTileVisibleFlag() {
		synchronized (tileDict) {
			for (int i : tileDict.keySet()) {
				for (long j : tileDict.get(i).keySet()) {
					tileDict.get(i).get(j).tile_status = Tile.TILE_NOT_VISIBLE;
				}
			}
		}
	}
	
	/**
	 * Applies the pending clearMapCache request on the GL thread, then resets it to none.
	 * CLEAR_TILE_MODE_ALL also removes all tiles and zeroes animationCount. Afterwards it deletes
	 * the texture names queued by pins, which has to happen on the GL thread.
	 */
	private void checkAndClearCache(int zoomLevel) {
		if (clearMapCache == CLEAR_TEXTURE_MODE_ALL || clearMapCache == CLEAR_TILE_MODE_ALL || clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
			synchronized (tileDict) {
				for (int i : tileDict.keySet()) {
					for (long j : tileDict.get(i).keySet()) {
						if (clearMapCache == CLEAR_TEXTURE_MODE_ALL) {
							tileDict.get(i).get(j).removeLayer("*");
						} else if (clearMapCache == CLEAR_TEXTURE_MODE_ONLY_TARGET) {
							tileDict.get(i).get(j).removeLayer(targetLayerIDToRemove);
						} else if (clearMapCache == CLEAR_TILE_MODE_ALL) {
							tileDict.get(i).get(j).tile_status = Tile.TILE_NOT_VISIBLE;
						}
					}
				}
			}
			if (clearMapCache == CLEAR_TILE_MODE_ALL) {
				removeInvisibleTile(true);
				animationCount = 0;
			}
			// Reset here so each request runs once.
			targetLayerIDToRemove = "";
			clearMapCache = CLEAR_TEXTURE_MODE_NONE;
		}
		for (int i : textureToBeRemoved) {
			GLES20.glDeleteTextures(1, new int[] { i }, 0);
		}
		textureToBeRemoved.clear();
	}

	/**
	 * Removes cached tiles of other levels. A coarser tile at level i goes when each of its four
	 * children at level i + 1 is either cached with an opaque base layer, or absent and not
	 * visible. A finer tile goes when some ancestor on a lower level is cached with an opaque base
	 * layer. At most one tile per level is removed per frame, so the buffers hold at most 19
	 * entries.
	 */
	private void removeCoveredTile(int zoomLevel) {
		tileDictToBeRemoveIndex = 0;
		for (int i : tileDict.keySet()) {
			if (tileDict.get(i).size() == 0 || i == zoomLevel) {
				continue;
			}
			if (i < zoomLevel) {
				long squar = 1 << i;

				for (long tileToBeRemovedNumber : tileDict.get(i).keySet()) {
					long tileTop = (int) (tileToBeRemovedNumber / squar);
					long tileLeft = tileToBeRemovedNumber % squar;
					boolean covered = true;
					long tmpTileNumber;
					for (long j = 0; j < 2; j++) {
						for (long k = 0; k < 2; k++) {
							// The children of (top, left) at level i sit in rows 2*top..2*top+1
							// and columns 2*left..2*left+1 of a 2^(i+1) wide grid. Level 1 tile 3
							// (row 1, column 1) has children 10, 11, 14 and 15 at level 2.
							tmpTileNumber = (2 * tileTop + j) * (1 << (i + 1))
									+ (2 * tileLeft + k);

							Tile tmpTile = tileDict.get(i + 1).get(tmpTileNumber);
							if (tmpTile != null) {
								if (tmpTile.layers.get(0).opacity < 1) {
									covered = false;
									break;
								}
							} else {
								// A missing child that is on screen would leave a hole, so the
								// parent stays.
								if (isLongArray2contains(tileLocation,
										tmpTileNumber)) {
									covered = false;
									break;
								}
							}
						}
						if (!covered) {
							break;
						}
					}

					if (covered) {
						tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = i;
						tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileToBeRemovedNumber;
						tileDictToBeRemoveIndex++;
						break;
					}
				}
			} else if (i > zoomLevel) {
				long squar = 1 << i;

				boolean removed = false;
				for (long tileToBeRemovedNumber : tileDict.get(i).keySet()) {
					for (int j = i - 1; j >= 1; j--) {
						long tileTop = (int) (tileToBeRemovedNumber / squar);
						long tileLeft = tileToBeRemovedNumber % squar;

						// The ancestor at level j divides row and column by 2^(i - j). Level 3
						// tile 27 (row 3, column 3 of 8) has level 2 ancestor 1 * 4 + 1 = 5.
						long tmpTileNumber = (tileTop / (1 << (i-j))) * (1 << j) + tileLeft / (1 << (i-j));

						Tile tmpTile = tileDict.get(j).get(tmpTileNumber);
						if (tmpTile != null) {
							if (tmpTile.layers.get(0).opacity >= 1) {
								tileDictToBeRemoveZoomLevel[tileDictToBeRemoveIndex] = i;
								tileDictToBeRemoveTileNumber[tileDictToBeRemoveIndex] = tileToBeRemovedNumber;
								tileDictToBeRemoveIndex++;
								removed = true;
								break;
							}
						}
					}
					if (removed) {
						break;
					}
				}
			}
		}

		for (int i = 0; i < tileDictToBeRemoveIndex; i++) {
			tileDict.get(tileDictToBeRemoveZoomLevel[i])
					.get(tileDictToBeRemoveTileNumber[i]).removeLayer("*");
			tileDict.get(tileDictToBeRemoveZoomLevel[i]).remove(tileDictToBeRemoveTileNumber[i]);

		}
		tileDictToBeRemoveIndex = 0;
	}

	public void clearMapCache(short mode) {
		clearMapCache(mode, null);
	}

	/**
	 * 
	 * @param mode
	 *            Clear mode:<br> <code>CLEAR_TEXTURE_MODE_ALL</code> Clear all of texture (default)<br> <code>CLEAR_TEXTURE_MODE_ONLY_TARGET</code> Only clear texture in layer.layerName = targetLayerToRemove<br> <code>CLEAR_TILE_MODE_ALL</code> Clear all of map's tile
	 * @param targetLayerToRemove
	 *            Target layer's name when use <code>CLEAR_TEXTURE_MODE_ONLY_TARGET</code>
	 */
	public void clearMapCache(short mode, String targetLayerToRemove) {
		// Only stores the request. checkAndClearCache carries it out at the start of the next
		// frame, and requestContinuously(true) makes sure that frame comes.
		this.targetLayerIDToRemove = targetLayerToRemove;
		clearMapCache = mode;
		requestContinuously(true);
	}
	
	public void clearCache(boolean executeInBackground) {
		clearCache(executeInBackground, null);
	}

	/**
	 * Clear map's data cache in external storage.
	 * 
	 * @param executeInBackground
	 *            <code>true</code> if you do not want this method to block your main thread.
	 * @param specificLayerName
	 *            <code>NULL</code> if you want to clear all layer's cache or put layer's name if you want to clear only that layer's cache.
	 */
	public void clearCache(boolean executeInBackground, final String specificLayerName) {
		// When executeInBackground is false, the deletion blocks the calling thread. Either way
		// the listener, if set, receives the elapsed milliseconds, and initCacheFile then
		// recreates the cache directory.
		if (executeInBackground == false) {
			Long start = System.currentTimeMillis();
			if (specificLayerName != null) {
				for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
					clearCacheForSpecificLayer(specificLayerName);
				}
			} else {
				deleteRecursive(cacheDir);
			}
			Long stop = System.currentTimeMillis();
			if(listener != null){
				listener.onFinishClearCache(stop - start);
			}
			initCacheFile();
		} else {
			// Runs on a new plain thread, and the listener is called from that thread.
			Thread clearCacheTask = new Thread() {
				@Override
				public void run() {
					Long start = System.currentTimeMillis();
					if (specificLayerName != null) {
						clearCacheForSpecificLayer(specificLayerName);
					} else {
						deleteRecursive(cacheDir);
					}
					Long stop = System.currentTimeMillis();
					if(listener != null){
						listener.onFinishClearCache(stop - start);	
					}
					initCacheFile();
				}
			};
			clearCacheTask.start();
		}
	}
	
	/**
	 * The cache is laid out as cacheDir/<zoom level>/<layer name>, so one layer is cleared by
	 * deleting that folder on each level 1..20.
	 */
	private void clearCacheForSpecificLayer(String specificLayerName) {
		File targetDir;
		for (int i = MIN_ZOOM_LEVEL; i <= MAX_ZOOM_LEVEL; i++) {
			targetDir = new File(cacheDir, i + "/" + specificLayerName);
			deleteRecursive(targetDir);
		}
	}
	
	/**
	 * Deletes children before the directory itself, since File.delete only removes empty
	 * directories; null is ignored.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		if (fileOrDirectory != null) {
			fileOrDirectory.delete();
		}
	}

	/**
	 * Sums the cache size on a new thread and reports it through the listener. The listener is
	 * called without a null check, so setListener must come first.
	 */
	public void getCacheSize() {
		Thread getCacheSizeTask = new Thread() {
			@Override
			public void run() {
				listener.onFihishCheckCacheSize(dirSize(cacheDir));
			}
		};
		getCacheSizeTask.start();
	}

	/**
	 * Recursive sum of file lengths in bytes; a null or missing directory counts as 0.
	 */
	private static long dirSize(File dir) {
		if (dir != null && dir.exists()) {
			long l = 0;
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					l += dirSize(fileList[i]);
				} else {
					l += fileList[i].length();
				}
			}
			return l;
		} else
			return 0;
	}
	
	public void setCrossSignColor(float[] color) {
		crossSign.setColor(color);
	}
	
	/**
	 * Rebuilds the scale bar geometry in screen pixels: a base line baseWidth long near the
	 * bottom-left corner and six ticks, tall at both ends and short between, spaced (baseWidth -
	 * barWidth) / 5 apart. It returns early while the view size is unknown or the width has not
	 * changed. With density 2 and baseWidth 200, the ticks are 4 pixels wide and 39.2 apart, so
	 * the last one ends exactly at 200.
	 */
	private void repaintScaleBar(int baseWidth, String scaleBarLabel) {
		if (mapMinX == 0 || mapMinY == 0 || currentScaleBarWidth == baseWidth) {
			return;
		}
		currentScaleBarWidth = baseWidth;
		
		// Bottom-left corner of the visible screen: the drawing extent minus the screen margins.
		final float baseOffsetX = mapMinX + screenOffsetX;
		final float baseOffsetY = -mapMinY + screenOffsetY;
		
		final float baseMarginLeft = 10;
		final float baseMarginRight = 10;
		
		float baseOriginX = baseOffsetX + baseMarginLeft;
		float baseOriginY = baseOffsetY + baseMarginRight;
		
		final float barWidth = 2 * density;
		final float barTallHeight = 12 * density;
		final float barShortHeight = 7 * density;
		
		final float barSpace = (baseWidth - barWidth) / 5;
		final float baseHeight = barWidth;
		
		final float scaleBarVertextBase[] = {
				baseOriginX, baseHeight + baseOriginY, 0.0f,
				baseOriginX,  0 + baseOriginY                       , 0.0f,
				baseWidth + baseOriginX,  0 + baseOriginY                       , 0.0f,
				baseWidth + baseOriginX, baseHeight + baseOriginY, 0.0f,
		};
		final float scaleBarVertextBar[][] = {
				{
					0 * barSpace + baseOriginX, baseHeight + barTallHeight + baseOriginY, 0.0f,
	            	0 * barSpace + baseOriginX, baseHeight + 0 + baseOriginY             , 0.0f,
	            	0 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	0 * barSpace + baseOriginX + barWidth, baseHeight + barTallHeight + baseOriginY, 0.0f,
				},
				{
					1 * barSpace + baseOriginX, baseHeight + barShortHeight + baseOriginY, 0.0f,
	            	1 * barSpace + baseOriginX, baseHeight + 0 + baseOriginY             , 0.0f,
	            	1 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	1 * barSpace + baseOriginX + barWidth, baseHeight + barShortHeight + baseOriginY, 0.0f,
				},
				{
					2 * barSpace + baseOriginX, baseHeight + barShortHeight + baseOriginY, 0.0f,
	            	2 * barSpace + baseOriginX, baseHeight + 0+baseOriginY             , 0.0f,
	            	2 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	2 * barSpace + baseOriginX + barWidth, baseHeight + barShortHeight + baseOriginY, 0.0f,
				},
				{
					3 * barSpace + baseOriginX, baseHeight + barShortHeight + baseOriginY, 0.0f,
	            	3 * barSpace + baseOriginX, baseHeight + 0 + baseOriginY             , 0.0f,
	            	3 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	3 * barSpace + baseOriginX + barWidth, baseHeight + barShortHeight + baseOriginY, 0.0f,
				},
				{
					4 * barSpace + baseOriginX, baseHeight + barShortHeight + baseOriginY, 0.0f,
	            	4 * barSpace + baseOriginX, baseHeight + 0 + baseOriginY             , 0.0f,
	            	4 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	4 * barSpace + baseOriginX + barWidth, baseHeight + barShortHeight + baseOriginY, 0.0f,
				},
				{
					5 * barSpace + baseOriginX, baseHeight + barTallHeight + baseOriginY, 0.0f,
	            	5 * barSpace + baseOriginX, baseHeight + 0 + baseOriginY             , 0.0f,
	            	5 * barSpace + baseOriginX + barWidth, baseHeight + 0 + baseOriginY             , 0.0f,
	            	5 * barSpace + baseOriginX + barWidth, baseHeight + barTallHeight + baseOriginY, 0.0f,
				},
		};
		
		FloatBuffer[] scaleBarVertexBuffer = new FloatBuffer[scaleBarVertextBar.length + 1];
		
		scaleBarVertexBuffer[0] = ByteBuffer
				// (number of coordinate values * 4 bytes per float)
				.allocateDirect(scaleBarVertextBase.length * 4)
				// use the device hardware's native byte order
				.order(ByteOrder.nativeOrder())
				// create a floating point buffer from the ByteBuffer
				.asFloatBuffer()
				// add the coordinates to the FloatBuffer
				.put(scaleBarVertextBase);
		// set the buffer to read the first coordinate
		((Buffer) scaleBarVertexBuffer[0]).position(0);

		for (int i = 0; i < scaleBarVertextBar.length; i++) {
			scaleBarVertexBuffer[i+1] = ByteBuffer
					// (number of coordinate values * 4 bytes per float)
					.allocateDirect(scaleBarVertextBar[i].length * 4)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer()
					// add the coordinates to the FloatBuffer
					.put(scaleBarVertextBar[i]);
			// set the buffer to read the first coordinate
			((Buffer) scaleBarVertexBuffer[i+1]).position(0);
		}

		if (scaleBar == null) {
			scaleBar = new FixObject(scaleBarVertexBuffer);
		} else {
			scaleBar.setElementList(scaleBarVertexBuffer);
		}
		scaleBar.setColor(new float[] {0.0f, 0.0f, 0.0f, 1.0f});
		
		// The label quad is 4 * 64 = 256 by 64 pixels, centred over the bar and sitting on top of
		// the tall ticks.
		final int scaleLabelHeight = 64;
		final float scaleLabelLocation[] = {
				baseOriginX + baseWidth / 2 - scaleLabelHeight * 2, baseOriginY + barTallHeight + scaleLabelHeight, 0.0f,
				baseOriginX + baseWidth / 2 - scaleLabelHeight * 2, baseOriginY + barTallHeight, 0.0f,
				baseOriginX +  baseWidth / 2 + scaleLabelHeight * 2, baseOriginY + barTallHeight, 0.0f,
				baseOriginX +  baseWidth / 2 + scaleLabelHeight * 2, baseOriginY + barTallHeight + scaleLabelHeight, 0.0f
		};
		
		// The label text itself is drawn later by changeScaleBarLabel on the GL thread.
		newScaleLabel = scaleBarLabel;
		if (scaleLabel == null) {
			scaleLabel = new FixImageObject(0, scaleLabelLocation);
		} else {
			scaleLabel.setLocation(scaleLabelLocation);
		}
	}
	
	/**
	 * Renders the text into a 256 by 64 bitmap and swaps it in as the label texture, deleting the
	 * previous one; nothing happens when the text is unchanged. The text is centred at x = 128,
	 * with its baseline at (int)(64 * 11 / 12.8) = 55.
	 */
	private void changeScaleBarLabel(String label) {
		if (currentScaleLabel == null || !currentScaleLabel.equals(label)) {
			currentScaleLabel = label;

			final int scaleLabelWidth = 256, scaleLabelHeight = 64;
			Bitmap bitmap = Bitmap.createBitmap(scaleLabelWidth, scaleLabelHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			bitmap.eraseColor(0x00000000);

			TextPaint textPaint = new TextPaint();
			textPaint.setARGB(255, 0, 0, 0);
			textPaint.setTextSize(15 * density);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setFakeBoldText(false);
			canvas.drawText(label, scaleLabelHeight * 2, (int) (scaleLabelHeight * (11 / 12.8)),
					textPaint);

			// Ask for an OpenGL ES texture name
			int[] textureHandle = new int[1];
			GLES20.glGenTextures(1, textureHandle, 0);

			// Was the texture created?
			if (textureHandle[0] == 0) {
				// Throws when GL cannot create a texture name.
				throw new RuntimeException("Error generating new texture.");
			}

			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR);
			try {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				bitmap.recycle();

				if (GLES20.glIsTexture(scaleLabelTextureName)) {
					GLES20.glDeleteTextures(1, new int[] { scaleLabelTextureName }, 0);
				}

				scaleLabelTextureName = textureHandle[0];

				if (scaleBar != null) {
					scaleLabel.setTextureName(scaleLabelTextureName);
				}

			} catch (Exception e) {
				LDLog.log(Log.INFO, this.getClass().getSimpleName(),
						"Error while loading new texture into GL memory: "
								+ e.getMessage());
			}
		}
	}
	
	/**
	 * Finds pixels per metre (pxm) at the centre latitude, picks a round distance m from the
	 * thresholds and asks repaintScaleBar for a bar pxm * m * density pixels wide. At zoom 20 on
	 * the equator, pxm is 268435456 / 360 / 111319.34, about 6.7, so m is 10 and the label reads
	 * "10 m". Above 100 the label becomes "unscale" and the bar is not rebuilt; below every
	 * threshold m stays 8000000, shown as "8000 km".
	 */
	private void calculateDistanceRatio() {
		double cy = ((double) yTranslate + MAP_OFFSET_Y)
				/ (maxTileResolution * TILE_RESOLUTION);

		double lat = locationYToLat(cy);

		// pixels per metre at the current scale
		double pxm = tileMaxPixelLength * scale / 360
				/ longitudeLength(lat);
		double m = 8000000;

		if(pxm > 100){
			newScaleLabel = "unscale";
		} else {
			if (pxm > 25) {
				m = 1;
			} else if (pxm > 5) {
				m = 10;
			} else if (pxm > 2.5) {
				m = 50;
			} else if (pxm > 0.5) {
				m = 100;
			} else if (pxm > 0.25) {
				m = 500;
			} else if (pxm > 0.05) {
				m = 1000;
			} else if (pxm > 0.025) {
				m = 5000;
			} else if (pxm > 0.005) {
				m = 10000;
			} else if (pxm > 0.0025) {
				m = 50000;
			} else if (pxm > 0.0005) {
				m = 100000;
			} else if (pxm > 0.00025) {
				m = 500000;
			} else if (pxm > 0.000125) {
				m = 1000000;
			} else if (pxm > 0.0000625) {
				m = 2000000;
			} else if (pxm > 0.00003125) {
				m = 4000000;
			}
			repaintScaleBar((int) (pxm * m * density),
					m < 1000 ? ((int) m + " m")
					: ((int) (m / 1000) + " km"));
		}
		
	}

	public void rotate(float f) {
		this.rotate = f;
	}
	
	/**
	 * Converts the touch to longitude and latitude, then offers it to pins, then to lines.
	 * CLICK_ON_MAP is reported only when neither handled it, and hidden overlays are skipped.
	 */
	protected void clickOnMap(MotionEvent e) {
		PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(
				e.getX(), e.getY())));
		double lat = Map.locationYToLat(touchCxy.y);
		double lon = Map.locationXToLon(touchCxy.x);
			
		if (!getPinVisibility() || !clickPin(lon, lat, e)) {
			if (!getLineVisibility() || !clickLine(lon, lat, e)) {
				if (listener != null) {
					listener.onClick(new MapLocation(lon, lat), Map.CLICK_ON_MAP);
				}
			}
		}
	}

	/**
	 * Collects pins whose screen box, padded by TOUCHPADDING_AREA, contains the touch, orders them
	 * by ascending weight and picks the first that has a listener or a popup. A pin's screen
	 * position is the view centre plus (xTranslate - tx) * scale. When the pin's click handler
	 * returns false, its popup is toggled and false is returned, so the map click is reported as
	 * well.
	 */
	private boolean clickPin(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			pinList.clear();
	
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2
							+ (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2
							+ (int) distanceInTranslateToPx(mp.ty, yTranslate);
	
					float minPinX = xPinPx - mp.halfWidth
							- mp.pin.offset.x;
					float maxPinx = minPinX + mp.halfWidth * 2;
					float minPinY = yPinPx - mp.halfHeight
							+ mp.pin.offset.y;
					float maxPinY = minPinY + mp.halfHeight * 2;
	
					if (e.getX() + TOUCHPADDING_AREA > minPinX
							&& e.getX() - TOUCHPADDING_AREA < maxPinx
							&& e.getY() + TOUCHPADDING_AREA > minPinY
							&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
						pinList.add(mp);
					}
				}
			}
		
			if (pinList.size() != 0) {
				for (int i = 0; i < pinList.size(); i++) {
					for (int j = i + 1; j < pinList.size(); j++) {
						// Each out-of-order pair is swapped in place (insert the other element,
						// remove the shifted one), leaving the list in ascending weight. drawPin
						// draws heavy pins first, so the lowest weight is the pin drawn on top.
						if (pinList.get(i).pin.getWeight() > pinList.get(j).pin
								.getWeight()) {
							MapPin tmpMp = pinList.get(i);
	
							pinList.add(i, pinList.get(j));
							pinList.remove(i + 1);
							pinList.add(j, tmpMp);
							pinList.remove(j + 1);
						}
					}
				}
	
				List<MapPin> targetPins = new ArrayList<MapPin>();
				for (MapPin mp : pinList) {
					if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
						targetPins.add(mp);
					}
				}
	
				if (targetPins.size() == 0) {
					return false;
				}
	
				MapPin bestPin = targetPins.get(0);
				targetPins.remove(bestPin);
	
				Pin[] otherPins = new Pin[targetPins.size()];
				for (int i = 0; i < otherPins.length; i++) {
					otherPins[i] = targetPins.get(i).pin;
				}
				
				if (!bestPin.pin.click(bestPin.pin, otherPins)) {
					if(bestPin.pin.getPopup() != null) {
						bestPin.togglePopup();
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Hit-tests lines by their vertices only: a line matches when the padded touch falls in the 50
	 * pixel box above and to the left of any vertex's screen position. The lightest matching line
	 * with a listener gets the click, and its result is returned.
	 */
	private boolean clickLine(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<Line> lineList = new ArrayList<Line>();
	
			synchronized (lineDict) {
				for(Line l : lineDict) {
					for(MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);
	
						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);

						float minPinX = xPinPx - 50;
						float maxPinx = minPinX + 50;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 50;
	
						if (e.getX() + TOUCHPADDING_AREA > minPinX
								&& e.getX() - TOUCHPADDING_AREA < maxPinx
								&& e.getY() + TOUCHPADDING_AREA > minPinY
								&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
							lineList.add(l);
							break;
						}
					}
				}
			}
			
			if (lineList.size() != 0) {
				for (int i = 0; i < lineList.size(); i++) {
					for (int j = i + 1; j < lineList.size(); j++) {
						if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
							Line tmpLine = lineList.get(i);
		
							lineList.add(i, lineList.get(j));
							lineList.remove(i + 1);
							lineList.add(j, tmpLine);
							lineList.remove(j + 1);
						}
					}
				}

				List<Line> targetLines = new ArrayList<Line>();
				for (Line l : lineList) {
					if (l.getListener() != null) {
						targetLines.add(l);
					}
				}
		
				if (targetLines.size() == 0) {
					return false;
				}
		
				Line bestLine = targetLines.get(0);
				targetLines.remove(bestLine);
		
				Line[] otherLines = new Line[targetLines.size()];
				for (int i = 0; i < otherLines.length; i++) {
					otherLines[i] = targetLines.get(i);
				}
				
				return bestLine.getListener().onLineClick(bestLine, otherLines);
			}
		}
		return false;
	}
	
	/**
	 * Uses the same priority as clickOnMap. When nothing takes the long click, the listener gets a
	 * Bundle with the location, the tile number at the current zoom and the zoom level.
	 */
	protected void longClickOnMap(MotionEvent e) {
		PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(
				e.getX(), e.getY())));
		double lat = Map.locationYToLat(touchCxy.y);
		double lon = Map.locationXToLon(touchCxy.x);

		if (!getPinVisibility() || !longClickPin(lon, lat, e)) {
			if (!getLineVisibility() || !longClickLine(lon, lat, e)) {
				long tileNumber = Map.locationToTileNumber(
						touchCxy.x, touchCxy.y, zoomLevel);

				if (listener != null) {
					Bundle data = new Bundle();
					data.putDouble(LONGCLICK_BUNDLE_LON, lon);
					data.putDouble(LONGCLICK_BUNDLE_LAT, lat);
					data.putLong(LONGCLICK_BUNDLE_TILENUMBER, tileNumber);
					data.putInt(LONGCLICK_BUNDLE_ZOOMLEVEL, zoomLevel);
					listener.onLongClick(data);
				}
			}
		}
	}
	
	/**
	 * Same hit test and ordering as clickPin, using a local list, but no popup is toggled: the
	 * best pin's long-click result is returned directly.
	 */
	private boolean longClickPin(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<MapPin> pinList = new ArrayList<MapPin>();
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2
							+ (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2
							+ (int) distanceInTranslateToPx(mp.ty, yTranslate);
	
					float minPinX = xPinPx - mp.halfWidth
							- mp.pin.offset.x;
					float maxPinx = minPinX + mp.halfWidth * 2;
					float minPinY = yPinPx - mp.halfHeight
							+ mp.pin.offset.y;
					float maxPinY = minPinY + mp.halfHeight * 2;
	
					if (e.getX() + TOUCHPADDING_AREA > minPinX
							&& e.getX() - TOUCHPADDING_AREA < maxPinx
							&& e.getY() + TOUCHPADDING_AREA > minPinY
							&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
						pinList.add(mp);
					}
				}
			}
			if (pinList.size() != 0) {
				for (int i = 0; i < pinList.size(); i++) {
					for (int j = i + 1; j < pinList.size(); j++) {
						if (pinList.get(i).pin.getWeight() > pinList.get(j).pin
								.getWeight()) {
							MapPin tmpMp = pinList.get(i);
	
							pinList.add(i, pinList.get(j));
							pinList.remove(i + 1);
							pinList.add(j, tmpMp);
							pinList.remove(j + 1);
						}
					}
				}
	
				List<MapPin> targetPins = new ArrayList<MapPin>();
				for (MapPin mp : pinList) {
					if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
						targetPins.add(mp);
					}
				}
				if (targetPins.size() == 0) {
					return false;
				}
				MapPin bestPin = targetPins.get(0);
				targetPins.remove(bestPin);
	
				Pin[] otherPins = new Pin[targetPins.size()];
				for (int i = 0; i < otherPins.length; i++) {
					otherPins[i] = targetPins.get(i).pin;
				}
				return bestPin.pin.longClick(bestPin.pin, otherPins);
			}
		}
		return false;
	}
	
	/**
	 * Same vertex hit test as clickLine, forwarding to onLineLongClick.
	 */
	private boolean longClickLine(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<Line> lineList = new ArrayList<Line>();
	
			synchronized (lineDict) {
				for(Line l : lineDict) {
					for(MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);
	
						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);
	
						float minPinX = xPinPx - 50;
						float maxPinx = minPinX + 50;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 50;
	
						if (e.getX() + TOUCHPADDING_AREA > minPinX
								&& e.getX() - TOUCHPADDING_AREA < maxPinx
								&& e.getY() + TOUCHPADDING_AREA > minPinY
								&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
							lineList.add(l);
							break;
						}
					}
				}
			}
			
			if (lineList.size() != 0) {
				for (int i = 0; i < lineList.size(); i++) {
					for (int j = i + 1; j < lineList.size(); j++) {
						if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
							Line tmpLine = lineList.get(i);
		
							lineList.add(i, lineList.get(j));
							lineList.remove(i + 1);
							lineList.add(j, tmpLine);
							lineList.remove(j + 1);
						}
					}
				}
	
				List<Line> targetLines = new ArrayList<Line>();
				for (Line l : lineList) {
					if (l.getListener() != null) {
						targetLines.add(l);
					}
				}
		
				if (targetLines.size() == 0) {
					return false;
				}
		
				Line bestLine = targetLines.get(0);
				targetLines.remove(bestLine);
		
				Line[] otherLines = new Line[targetLines.size()];
				for (int i = 0; i < otherLines.length; i++) {
					otherLines[i] = targetLines.get(i);
				}
				return bestLine.getListener().onLineLongClick(bestLine, otherLines);
			}
		}
		return false;
	}

	/**
	 * Returns true only when a pin or a line handled the double click; otherwise the map listener
	 * gets DOUBLE_CLICK_ON_MAP and false is returned.
	 */
	protected boolean doubleClickMap(MotionEvent e) {
		PointF touchCxy = translateToCxy(getTouchTranslate(new PointF(
				e.getX(), e.getY())));
		double lat = Map.locationYToLat(touchCxy.y);
		double lon = Map.locationXToLon(touchCxy.x);
		
		boolean response = false;
		if (getPinVisibility() && doubleClickPin(lon, lat, e)) {
			response = true;
		}  else if (getLineVisibility() && doubleClickLine(lon, lat, e)) {
			response = true;
		}  else {
			response = false;
			if (listener != null) {
				listener.onDoubleClick(new MapLocation(lon, lat), Map.DOUBLE_CLICK_ON_MAP);
			}
		}
		return response;
	}
	
	/**
	 * Same as clickPin, but calls doubleClick and reuses the targetPins field instead of a local
	 * list.
	 */
	private boolean doubleClickPin(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			pinList.clear();
	
			synchronized (pinDict) {
				for (MapPin mp : pinDict) {
					int xPinPx = mapWidth / 2
							+ (int) distanceInTranslateToPx(xTranslate, mp.tx);
					int yPinPx = mapHeight / 2
							+ (int) distanceInTranslateToPx(mp.ty, yTranslate);
	
					float minPinX = xPinPx - mp.halfWidth
							- mp.pin.offset.x;
					float maxPinx = minPinX + mp.halfWidth * 2;
					float minPinY = yPinPx - mp.halfHeight
							+ mp.pin.offset.y;
					float maxPinY = minPinY + mp.halfHeight * 2;
	
					if (e.getX() + TOUCHPADDING_AREA > minPinX
							&& e.getX() - TOUCHPADDING_AREA < maxPinx
							&& e.getY() + TOUCHPADDING_AREA > minPinY
							&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
						pinList.add(mp);
					}
				}
			}
	
			if (pinList.size() != 0) {
				for (int i = 0; i < pinList.size(); i++) {
					for (int j = i + 1; j < pinList.size(); j++) {
						if (pinList.get(i).pin.getWeight() > pinList.get(j).pin
								.getWeight()) {
							MapPin tmpMp = pinList.get(i);
	
							pinList.add(i, pinList.get(j));
							pinList.remove(i + 1);
							pinList.add(j, tmpMp);
							pinList.remove(j + 1);
						}
					}
				}
	
				targetPins.clear();
				for (MapPin mp : pinList) {
					if (mp.pin.hasListener() || mp.pin.getPopup() != null) {
						targetPins.add(mp);
					}
				}
	
				if (targetPins.size() == 0) {
					return false;
				}
	
				MapPin bestPin = targetPins.get(0);
				targetPins.remove(bestPin);
	
				Pin[] otherPins = new Pin[targetPins.size()];
				for (int i = 0; i < otherPins.length; i++) {
					otherPins[i] = targetPins.get(i).pin;
				}
				
				if (!bestPin.pin.doubleClick(bestPin.pin, otherPins)) {
					if(bestPin.pin.getPopup() != null) {
						bestPin.togglePopup();
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same vertex hit test as clickLine, forwarding to onLineDoubleClick.
	 */
	private boolean doubleClickLine(double lon, double lat, MotionEvent e) {
		if (e.getPointerCount() == 1) {
			List<Line> lineList = new ArrayList<Line>();
	
			synchronized (lineDict) {
				for(Line l : lineDict) {
					for(MapLocation ml : l.getLocations()) {
						PointF locationInTranslate = mapLocationToTranslate(ml);
	
						int xPinPx = mapWidth / 2 + (int) distanceInTranslateToPx(xTranslate, locationInTranslate.x);
						int yPinPx = mapHeight / 2 + (int) distanceInTranslateToPx(locationInTranslate.y, yTranslate);
	
						float minPinX = xPinPx - 50;
						float maxPinx = minPinX + 50;
						float minPinY = yPinPx - 50;
						float maxPinY = minPinY + 50;
	
						if (e.getX() + TOUCHPADDING_AREA > minPinX
								&& e.getX() - TOUCHPADDING_AREA < maxPinx
								&& e.getY() + TOUCHPADDING_AREA > minPinY
								&& e.getY() - TOUCHPADDING_AREA < maxPinY) {
							lineList.add(l);
							break;
						}
					}
				}
			}
			
			if (lineList.size() != 0) {
				for (int i = 0; i < lineList.size(); i++) {
					for (int j = i + 1; j < lineList.size(); j++) {
						if (lineList.get(i).getWeight() > lineList.get(j).getWeight()) {
							Line tmpLine = lineList.get(i);
		
							lineList.add(i, lineList.get(j));
							lineList.remove(i + 1);
							lineList.add(j, tmpLine);
							lineList.remove(j + 1);
						}
					}
				}
	
				List<Line> targetLines = new ArrayList<Line>();
				for (Line l : lineList) {
					if (l.getListener() != null) {
						targetLines.add(l);
					}
				}
		
				if (targetLines.size() == 0) {
					return false;
				}
		
				Line bestLine = targetLines.get(0);
				targetLines.remove(bestLine);
		
				Line[] otherLines = new Line[targetLines.size()];
				for (int i = 0; i < otherLines.length; i++) {
					otherLines[i] = targetLines.get(i);
				}
				return bestLine.getListener().onLineDoubleClick(bestLine, otherLines);
			}
		}
		return false;
	}

	/**
	 * Converts a translate difference to screen pixels by multiplying it by scale.
	 */
	private float distanceInTranslateToPx(float translate1, float translate2) {
		return (translate1 - translate2) * scale;
	}
	
	/**
	 * Screen point to translate: the offset from the view centre is divided by scale, then
	 * subtracted for x and added for y, because translate x runs opposite to screen x. At scale
	 * 0.5, a touch 100 pixels right of centre maps to xTranslate - 200.
	 */
	private PointF getTouchTranslate(PointF touchPoint) {
		LDLog.log(Log.VERBOSE, "map touch", mapWidth+":"+mapHeight);
		return new PointF(xTranslate - (touchPoint.x - mapWidth / 2.0f) / scale,
				yTranslate + (touchPoint.y - mapHeight / 2.0f) / scale);
	}
	
	/**
	 * Translate to normalized 0..1 world coordinates, undoing mapLocationToTranslate up to the
	 * Mercator step; the results are floats.
	 */
	private PointF translateToCxy(PointF translate) {
		float touchCX = -(translate.x - MAP_OFFSET_X)
				/ (maxTileResolution * TILE_RESOLUTION);
		float touchCY = (translate.y + MAP_OFFSET_Y)
				/ (maxTileResolution * TILE_RESOLUTION);
		return new PointF(touchCX, touchCY);
	}
	
	/**
	 * Longitude/latitude to translate coordinates at zoom 20: the normalized position times the
	 * world width, shifted by the map offsets, with x mirrored.
	 */
	public static PointF mapLocationToTranslate(MapLocation location) {
		return new PointF(
				(float) -((Map.lonToLocationX(location.lon) * (1 << MAX_ZOOM_LEVEL)) * TILE_RESOLUTION - MAP_OFFSET_X),
				(float) ((Map.latToLocationY(location.lat) * (1 << MAX_ZOOM_LEVEL)) * TILE_RESOLUTION - MAP_OFFSET_Y));
	}
	
	/**
	 * Row-major tile number at the zoom: floor(y * 2^z) * 2^z + floor(x * 2^z). Longitude 0,
	 * latitude 0 at zoom 1 gives 1 * 2 + 1 = 3.
	 */
	public static long locationToTileNumber(MapLocation location, int zoomLevel) {
		return (long) (Map.latToLocationY(location.lat) * (1 << zoomLevel))
				* (1 << zoomLevel)
				+ (long) (Map.lonToLocationX(location.lon) * (1 << zoomLevel));
	}
	
	public static long locationToTileNumber(double cx, double cy, int zoomLevel) {
		return (long) ((1 << zoomLevel) * cy) * (1 << zoomLevel)
				+ (long) ((1 << zoomLevel) * cx);
	}
	
	/**
	 * Turns a scale into a zoom level: 20 + log2(scale), floored. ceil adds one, and with neither
	 * flag the value is rounded at a ratio of sqrt(2). Scale 0.375 gives 18.58, floor 18, base
	 * scale 0.25 and ratio 1.5 > 1.414, so the result is 19.
	 */
	private int scaleToZoomlevel(float scale, boolean floor, boolean ceil) {
		float realZoom = (float) (Map.MAX_ZOOM_LEVEL + (Math.log(scale) / Math
				.log(2)));
		int baseZoom = (int) Math.floor(realZoom);
		if (!floor) {
			if (ceil) {
				baseZoom++;
			} else {
				// round mode
				float baseScale = 1.0f / (1 << (Map.MAX_ZOOM_LEVEL - baseZoom));
				float ratioScale = scale / baseScale;
	
				if (ratioScale > Math.sqrt(2)) {
					baseZoom++;
				} else if (ratioScale < 1 / (Math.sqrt(2))) {
					baseZoom--;
				}
			}
		}
		return baseZoom;
	}
	
	/**
	 * Calculate the map's drawing bounds. When rotation is enabled the bounds
	 * are enlarged to cover the screen's diagonal.
	 * 
	 * @param enable
	 */
	protected void calculateOffset(boolean enable) {
		// A 1080 by 1920 view gives ceil(sqrt(540² + 960²)) = 1102, so screenOffsetX = 562,
		// screenOffsetY = 142, and mapMinX/mapMinY become -1102/1102. Without rotation, the extent
		// is the default half size widened by the current screen offsets.
		if (enable) {
			squarOffset = (int) Math
					.ceil(Math.sqrt(defaultMapMinX * defaultMapMinX
							+ defaultMapMinY * defaultMapMinY));
			screenOffsetX = (int) (squarOffset - (-defaultMapMinX));
			screenOffsetY = (int) (squarOffset - (defaultMapMinY));
			mapMinX = -mapWidth / 2 - (int) (squarOffset - (-defaultMapMinX));
			mapMinY = mapHeight / 2 + (int) (squarOffset - (defaultMapMinY));
		} else {
			mapMinX = defaultMapMinX - screenOffsetX;
			mapMinY = defaultMapMinY + screenOffsetY;
		}
	}
	
	/**
	 * Linear scan of every cell, stopping at the first match.
	 */
	private boolean isLongArray2contains(long value[][], long target) {
		boolean result = false;
		for (int i = 0; i < value.length; i++) {
			for (int j = 0; j < value[i].length; j++) {
				if (value[i][j] == target) {
					result = true;
				} else {
					result = false;
				}
				if (result) {
					break;
				}
			}
			if (result) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * Each axis moves only if its new value is inside its limits, so a pan past one edge still
	 * slides along the other axis. A user pan notifies the listener, and stops a pending single
	 * location request when the location manager reports status 1. The scale label is refreshed on
	 * every call.
	 */
	protected void pan(float x, float y, boolean isUser) {
		
		if (MAP_OFFSET_X > x && -lockX < x){
			this.xTranslate = x;
		}
		
		if (MAP_OFFSET_Y + y > 0 && y < lockY){
			this.yTranslate = y;
		}

		if (listener != null && isUser) {
			listener.onMapStatusUpdated(getLocation(), zoomLevel, scale);
		}

		if (mlm.getStatus() == 1 && isUser) {
			cancelGetCurrentLocation();
			LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Cancel get location!");
		}
		calculateDistanceRatio();
	}

	/**
	 * Accepts any scale, not only level scales, and refreshes the scale label.
	 */
	protected void scale(float scale) {
		this.scale = scale;
		calculateDistanceRatio();
		if(listener != null){
			listener.onScale(scale);
		}
	}

	public float getRotate() {
		return rotate;
	}

	protected float getPanX() {
		return this.xTranslate;
	}

	protected float getPanY() {
		return this.yTranslate;
	}
	
	public double getCx() {
		return cx;
	}

	public double getCy() {
		return cy;
	}
	
	public float getScale() {
		return scale;
	}
	
	/**
	 * Set map's zoom level.
	 * 
	 * @param zoomLevel
	 *            New zoom level
	 * @return <code>true</code> if input zoom level is between
	 *         <code>MIN_ZOOM_LEVEL</code> and <code>MAX_ZOOM_LEVEL</code>.
	 */
	public boolean setZoom(int zoomLevel) {
		boolean result;
		// Jumps straight to the level. Flings and tag downloads stop, scale snaps to the level's
		// value, and all tiles are flagged not visible with their pending loads cancelled, so the
		// next frame requests the new level. isZooming is not set, so no other levels are painted
		// underneath.
		if(zoomLevel > MAX_ZOOM_LEVEL || zoomLevel < MIN_ZOOM_LEVEL){
			result = false;
		} else {
			result = true;
			if(listener != null){
				listener.preZoom(this.zoomLevel);	
			}
			renderModeListener.cancelUserFlink();
			cancelDownloadTag();
			previousZoomLevel = this.zoomLevel;
			this.zoomLevel = zoomLevel;
			scale = 1.0f / (1 << (MAX_ZOOM_LEVEL - this.zoomLevel));
			clearTileVisibleFlag();
			cancelLoadTextureInvisibleTile();
			if(listener != null) {
				listener.postZoom(this.zoomLevel);
				listener.onMapStatusUpdated(getLocation(), this.zoomLevel, scale);
			}
		}
		return result;
	}
	
	/**
	 * Zoom in map by 1 level without animation.
	 * 
	 * @return <code>true</code> if user can zoom in to target level.
	 *         Otherwise, return <code>false</code>.
	 */
	public boolean zoomIn(){
		return _zoomIn(true);
	}

	/**
	 * Zoom out map by 1 level without animation.
	 * 
	 * @return <code>true</code> if can target zoom level is valid to zoom. Otherwise, return <code>false</code>.
	 */
	public boolean zoomOut(){
		return _zoomOut(true);
	}

	/**
	 * Zoom in map by 1 level
	 * 
	 * @param animation
	 *            <code>true</code> to zoom in with animation.
	 * @return <code>true</code> if user can zoom in to target level.
	 *         Otherwise, return <code>false</code>.
	 */
	public boolean zoomIn(boolean animation) {
		// With animation, the IZoomListener performs the zoom; without it, _zoomIn runs and asks
		// for continuous rendering.
		return animation ? zoomListener.zoomIn() : _zoomIn(true);
	}

	/**
	 * Zoom out map by 1 level
	 * 
	 * @param animation
	 *            <code>true</code> to zoom out with animation.
	 * @return <code>true</code> if can target zoom level is valid to zoom.
	 *         Otherwise, return <code>false</code>.
	 */
	public boolean zoomOut(boolean animation) {
		return animation ? zoomListener.zoomOut() : _zoomOut(true);
	}

	/**
	 * Steps one level in. It sets isZooming so cached tiles of lower levels fill the view while
	 * the new tiles load, and empties the pool queue so queued loads for the old level do not run
	 * ahead of the new ones.
	 */
	protected boolean _zoomIn(boolean requestAnimate) {
		boolean result = true;
		if (canZoomIn()) {
			isZooming = true;
			cancelDownloadTag();
			
			renderModeListener.cancelUserFlink();
			
			if(listener != null){
				listener.preZoom(zoomLevel);	
			}
			
			linkedBlockingDeque.clear();
			
			previousZoomLevel = zoomLevel;
			zoomLevel++;
			scale = 1.0f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
			
			if(listener != null){
				listener.postZoom(zoomLevel);
				listener.onMapStatusUpdated(getLocation(), zoomLevel, scale);
			}
			if(requestAnimate) {
				requestContinusly();
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Mirror of _zoomIn, one level out.
	 */
	protected boolean _zoomOut(boolean requestAnimate) {
		boolean result = true;
		if (canZoomOut()) {
			isZooming = true;
			cancelDownloadTag();
			
			renderModeListener.cancelUserFlink();
			if(listener != null){
				listener.preZoom(zoomLevel);	
			}
			
			linkedBlockingDeque.clear();
			
			previousZoomLevel = zoomLevel;
			zoomLevel--;
			scale = 1.0f / (1 << (MAX_ZOOM_LEVEL - zoomLevel));
			if(listener != null){
				listener.postZoom(zoomLevel);
				listener.onMapStatusUpdated(getLocation(), zoomLevel, scale);
			}
			
			if(requestAnimate){
				requestContinusly();
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Bounded by both MAX_ZOOM_LEVEL and the limit set by setMaxZoom.
	 */
	public boolean canZoomIn() {
		return zoomLevel < Math.min(MAX_ZOOM_LEVEL, userMaxZoomLevel);
	}
	
	public boolean canZoomOut() {
		return zoomLevel > Math.max(MIN_ZOOM_LEVEL, userMinZoomLevel);
	}
	
	public int getZoom() {
		return this.zoomLevel;
	}
	
	/**
	 * Get true map's height
	 * 
	 * @return The map's height
	 */
	public int getMapHeight() {
		return mapHeight;
	}
	
	/**
	 * mapHeight / 2 is integer division before the float store, so an odd height of 1921 gives
	 * 960.
	 */
	public void setMapHeight(int height){
		this.mapHeight = height;
		this.defaultMapMinY = mapHeight / 2;
		calculateOffset(canRotateCamera);
		requestContinusly();
	}
	
	/**
	 * Get true map's width
	 * 
	 * @return The map's width
	 */
	public int getMapWidth() {
		return mapWidth;
	}
	
	public void setMapWidth(int width) {
		this.mapWidth = width;
		this.defaultMapMinX = -mapWidth / 2;
		calculateOffset(canRotateCamera);
		requestContinusly();
	}
	
	/**
	 * Clamps the user maximum to 20 and, if the map is above the new maximum, jumps down to it;
	 * returns the stored limit.
	 */
	public int setMaxZoom(int zoomLevel){
		userMaxZoomLevel = Math.min(zoomLevel, MAX_ZOOM_LEVEL);
		if(this.zoomLevel > zoomLevel){
			setZoom(zoomLevel);
		}
		return userMaxZoomLevel;
	}
	
	/**
	 * Same as setMaxZoom for the user minimum, clamped to 1.
	 */
	public int setMinZoomIn(int zoomLevel){
		userMinZoomLevel = Math.max(zoomLevel, Map.MIN_ZOOM_LEVEL);
		if(this.zoomLevel < zoomLevel){
			setZoom(zoomLevel);
		}
		return userMinZoomLevel;
	}

	/**
	 * Also refreshes the cx and cy fields as a side effect.
	 */
	public MapLocation getLocation() {
		double tmp = maxTileResolution * TILE_RESOLUTION;
		cx = (-(double) xTranslate + MAP_OFFSET_X) / tmp;
		cy = ((double) yTranslate + MAP_OFFSET_Y) / tmp;
		double lat = locationYToLat(cy);
		double lon = locationXToLon(cx);

		return new MapLocation(lon, lat);
	}

	public void cancelGetCurrentLocation() {
		mlm.cancelGetCurrentLocation();
	}

	public boolean getCurrentLocation() {
		return mlm.getSingleCurrentLocation();
	}

	/**
	 * Forwards a found location to the listener, which is called without a null check.
	 */
	protected void setCurrentLocationValue(
			MapLocation currentLocationValue, Location location) {
		if (currentLocationValue != null) {
			listener.onGetCurrentLocation(currentLocationValue, location);
		}
	}
	
	/**
	 * Computes the target translate from longitude and latitude, then either jumps there or starts
	 * a FlingLocation, after interrupting any running one. Returns the animation length in
	 * milliseconds, or 0 for a jump.
	 */
	public long setLocation(MapLocation location, boolean smoothpan) {
		renderModeListener.cancelUserFlink();
		
		double lon = location.lon;
		double lat = location.lat;

		cx = lonToLocationX(lon);
		cy = latToLocationY(lat);
		double tmpCx = -(maxTileResolution * cx * TILE_RESOLUTION
				- MAP_OFFSET_X);
		double tmpCy = maxTileResolution * cy * TILE_RESOLUTION
				- MAP_OFFSET_Y;

		final FlingLocation task;
		if (!smoothpan) {
			xTranslate = (float) tmpCx;
			yTranslate = (float) tmpCy;
			requestContinuously(false);
			task = null;
		} else {
			if (animation != null) {
				animation.interrupt();
			}
			task = new FlingLocation((float) tmpCx, (float) tmpCy);
			this.animation = task;
			this.animation.start();
		}
		if (listener != null) {
			listener.onMapStatusUpdated(location, zoomLevel, scale);
		}
		return task != null ? task.getAnimationDuration() : 0;
	}
	
	public void setLocation(MapLocation location){
		setLocation(location, false);
	}

	/**
	 * String.matches needs the whole tag to match the regex; lines without a tag are skipped.
	 */
	public Line[] getLinesByTag(String regex) {
		List<Line> ret = new ArrayList<Line>();
		synchronized (lineDict) {
			for(Line line : lineDict) {
				if (line.getTag() != null && line.getTag().matches(regex)) {
					ret.add(line);
				}
			}
		}
		return ret.toArray(new Line[0]);
	}

	public Line[] getAllLines() {
		return lineDict.toArray(new Line[0]);
	}

	/**
	 * Registers the map as the line's render callback and invalidates the weight order.
	 */
	public void addLine(Line line) {
		line.setRequestRender(this);
		synchronized (lineDict) {
			lineDict.add(line);
		}
		VALID_LINE_WEIGHT_ORDER = false;
		requestContinuously(false);
	}

	public boolean removeLine(Line line) {
		boolean tmp;
		synchronized (lineDict) {
			tmp = lineDict.remove(line);
		}
		VALID_LINE_WEIGHT_ORDER = false;
		requestRender();
		return tmp;
	}
	
	public void clearLine() {
		synchronized (lineDict) {
			lineDict.clear();
		}
		requestContinuously(false);
	}

	public void setLineVisibility(boolean visibility) {
		if (visibility) {
			overlaysVisibility |= 1 << VISIBILITY_LINE_FLAG;
		} else {
			overlaysVisibility &= ~(1 << VISIBILITY_LINE_FLAG);
		}
	}

	public boolean getLineVisibility() {
		return (overlaysVisibility & (1 << VISIBILITY_LINE_FLAG)) != 0;
	}

	/**
	 * Wraps the pin in a MapPin, which computes its translate position once. While pins are
	 * frozen, it goes to tmpPinDict and stays off screen until unFreezePin.
	 */
	public void pushPin(Pin pin) {
		VALID_PIN_WEIGHT_ORDER = false;
		pin.setRequestRenderCallback(this);
		if (isFreezePin) {
			synchronized(tmpPinDict) {
				tmpPinDict.add(new MapPin(pin));
			}
		} else {
			synchronized (pinDict) {
				pinDict.add(new MapPin(pin));
			}
		}
		requestContinuously(false);
	}
	
	/**
	 * Returns false if pins are already frozen; starting a freeze empties tmpPinDict.
	 */
	public boolean freezePin() {
		boolean result;
		if (isFreezePin) {
			result = false;
		} else {
			isFreezePin = true;
			tmpPinDict.clear();
			result = true;
		}
		return result;
	}
	
	/**
	 * Replaces the pin set with the pins pushed while frozen. A buffered pin that matches an
	 * in-view existing pin by exact latitude, longitude and tag keeps the existing MapPin and its
	 * texture. All other existing pins are cleared with their textures queued for deletion,
	 * pinDict then points to the new list, and the old list object is emptied.
	 */
	public void unFreezePin() {
		List<MapPin> newLayers = new ArrayList<MapPin>();
		// A snapshot, so existing pins can be matched and removed without changing pinDict yet.
		List<MapPin> copyOfPinDict = new ArrayList<MapPin>(pinDict);
		
		synchronized (tmpPinDict) {
			if(listener != null){
				listener.onMessage("rendering pin...");
			}
			
			for(MapPin tmpMp : tmpPinDict) {
				boolean found = false;
				MapPin moveToNewList = null;
				MapLocation lTmpMp = tmpMp.pin.getLocation();
				for(MapPin mp : copyOfPinDict) {
					if (xTranslate - (mapMinX - mp.halfWidth * 2) / scale > mp.tx
							&& xTranslate + (mapMinX - mp.halfWidth * 2)
									/ scale < mp.tx
							&& yTranslate - (mapMinY + mp.halfHeight * 2)
									/ scale < mp.ty
							&& yTranslate + (mapMinY + mp.halfHeight * 2)
									/ scale > mp.ty) {
						MapLocation lMp = mp.pin.getLocation();
						// TextUtils.equals treats two null tags as equal.
						if(lMp.lat == lTmpMp.lat && lMp.lon == lTmpMp.lon && TextUtils.equals(mp.pin.getTag(), tmpMp.pin.getTag())){
							moveToNewList = mp;
							found = true;
							break;
						}
					}
				}
				
				if(found){
					newLayers.add(moveToNewList);
				} else {
					newLayers.add(tmpMp);
				}
			}
			
			for(MapPin moved : newLayers) {
				if(copyOfPinDict.contains(moved)){
					copyOfPinDict.remove(moved);
				}
			}
			clearPin(copyOfPinDict);
			synchronized (pinDict) {
				copyOfPinDict = pinDict;
				pinDict = newLayers;
			}
			copyOfPinDict.clear();
			tmpPinDict.clear();
			isFreezePin = false;
			if(listener != null){
				listener.onMessage("");
			}
		}
	}

	public void clearPin() {
		synchronized (pinDict) {
			clearPin(pinDict);
		}
	}

	/**
	 * Releases each pin's textures and popup, empties the given list and asks for redraws.
	 */
	private void clearPin(List<MapPin> toBeClear) {
		for (MapPin mp : toBeClear) {
			mp.clearPin(true);
			mp.clearPopup();
		}
		toBeClear.clear();
		requestContinuously(false);
	}
	
	/**
	 * Finds the MapPin by the identity of its Pin. The texture name is queued and deleted on the
	 * GL thread during the next frame.
	 */
	public boolean removePin(Pin toBeRemovedPin) {
		boolean result = false;
		VALID_PIN_WEIGHT_ORDER = false;
		MapPin toBeRemovedMapPin = null;
		synchronized (pinDict) {
			for (MapPin mp : pinDict) {
				if (mp.pin == toBeRemovedPin) {
					toBeRemovedMapPin = mp;
					break;
				}
			}
			if (toBeRemovedMapPin != null) {
				toBeRemovedMapPin.removeTexture();
				pinDict.remove(toBeRemovedMapPin);
				requestContinuously(false);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Same regex rule as getLinesByTag.
	 */
	public Pin[] getPinByTag(String regex) {
		List<Pin> ret = new ArrayList<Pin>();
		synchronized (pinDict) {
			for(MapPin mp : pinDict) {
				if (mp.pin.getTag() != null && mp.pin.getTag().matches(regex)) {
					ret.add(mp.pin);
				}
			}
		}
		return ret.toArray(new Pin[0]);
	}
	
	public Pin[] getAllPin() {
		synchronized (pinDict) {
			Pin[] pins = new Pin[pinDict.size()];
			for (int i = 0; i < pins.length; i++) {
				pins[i] = pinDict.get(i).pin;
			}
			return pins;
		}
	}

	/**
	 * Centres the view on the bounding box of all four corners of every marker's bound, then picks
	 * the deepest zoom at which the larger side fits the view. For a box 40000 translate units
	 * wide on a 1080 pixel view, the scale is 0.027, log2 gives about -5.21, and the zoom becomes
	 * 14. An empty list changes nothing.
	 */
	public void bound(List<IMarker> markerList) {
		Double maxLat = null;
		Double maxLon = null;
		Double minLat = null;
		Double minLon = null;
		
		for (IMarker p : markerList) {
			MapLocation[] bound = p.getBound();
			
			for(int i = 0; i < 4; i++) {
				if(maxLat == null || bound[i].lat > maxLat) {
					maxLat = bound[i].lat;
				}
				if(maxLon == null || bound[i].lon > maxLon) {
					maxLon = bound[i].lon;
				}
				if(minLat == null || bound[i].lat < minLat) {
					minLat = bound[i].lat;
				}
				if(minLon == null || bound[i].lon < minLon) {
					minLon = bound[i].lon;
				}
				if(p instanceof Pin) {
					
				}
			}
		}
		if (maxLat == null) {
			return;
		}
		MapLocation center = new MapLocation(minLon+(maxLon-minLon)/2, minLat+(maxLat-minLat)/2);
		setLocation(center);
		
		MapLocation topLeft = new MapLocation(minLon, maxLat);
		MapLocation bottomRight = new MapLocation(maxLon, minLat);
		PointF tl = mapLocationToTranslate(topLeft);
		PointF br = mapLocationToTranslate(bottomRight);
		
		float hDistance = Math.abs(br.x - tl.x);
		float vDistance = Math.abs(br.y - tl.y);
		
		float finalDistance;
		boolean isH;
		if(hDistance > vDistance) {
			finalDistance = hDistance;
			isH = true;
		} else {
			finalDistance = vDistance;
			isH = false;
		}
		float abs;
		if (isH) {
			abs = Math.abs(mapMinX*2);
		} else {
			abs = Math.abs(mapMinY*2);
		}
		LDLog.log(Log.WARN, "bound", finalDistance+":"+abs);
		// Capped at 1, so a tiny box does not ask for more than zoom 20.
		float scale = Math.min(abs / finalDistance, 1.0f);
		LDLog.log(Log.WARN, "bound", "scale="+scale);
		setZoom(scaleToZoomlevel(scale, true, false));
		LDLog.log(Log.WARN, "bound",mapMinX+":"+mapMinY);
	}

	public void setPinVisibility(boolean pinVisibility) {
		if (pinVisibility) {
			overlaysVisibility |= 1 << VISIBILITY_PIN_FLAG;
		} else {
			overlaysVisibility &= ~(1 << VISIBILITY_PIN_FLAG);
		}
	}
	
	public boolean getPinVisibility() {
		return (overlaysVisibility & (1 << VISIBILITY_PIN_FLAG)) != 0;
	}
	
	public Layer getBase() {
		return layerDict.get(0);
	}
	/**
	 * Inserts the layer at index 0 and drops the former index 1, which was the previous base;
	 * other layers stay in place.
	 */
	public void setBase(Layer layer) {
		synchronized (layerDict) {
			layerDict.add(0, layer);
			if (layerDict.size() > 1) {
				layerDict.remove(1);
			}
			requestContinusly();
		}
	}
	
	/**
	 * Turns off the API key check on the added layer and raises its weight by one on every call. A
	 * layer whose name is already present is not added again.
	 */
	public void addLayer(Layer layer) {
		synchronized (layerDict) {
			try {
				layer.doCheckApiKey = false;
			} catch (Exception e) {
				LDLog.log(Log.WARN, "", "Can to determine Base's domain from given url.");
			}
			
			layer.weight = layer.weight+1;
			
			boolean found = false;
			for(Layer l : layerDict){
				if(l.layerName.equals(layer.layerName)){
					found = true;
					break;
				}
			}
			if(!found){
				layerDict.add(layer);
				requestContinusly();
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Add " + layer.layerName + " to " + layer.weight + ".");
			} else {
				LDLog.log(Log.DEBUG, this.getClass().getSimpleName(), "Try to add existing layer: " + layer.layerName + " to " + layer.weight + ".");
			}
		}
	}
	
	/**
	 * With "*" every layer matches and the loop keeps the last match, so one layer, the last in
	 * the list, is removed per call.
	 */
	public boolean removeLayer(String layerId) {
		Layer toBeRemoved = null;
		for (Layer layer : layerDict) {
			if (layerId.equals(layer.layerName) || layerId.equals("*")) {
				toBeRemoved = layer;
			}
		}
		boolean result;
		if (toBeRemoved != null) {
			layerDict.remove(toBeRemoved);
			requestContinusly();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	public Layer[] getAllLayer() {
		return layerDict.toArray(new Layer[1]);
	}
	
	/**
	 * Synchronized on the Map, the same monitor that draw holds.
	 */
	private synchronized void addAnimationCount(String tag) {
		animationCount++;
	}

	/**
	 * Clamps to 0 after a decrement here, logging the extra call.
	 */
	private synchronized void delAnimationCount(String tag) {
		animationCount--;
		if (animationCount < 0) {
			LDLog.log(LDLog.LEVEL_VERBOSE, this.getClass().getSimpleName(),
					"Over reduce animation count.");
			LDLog.log(LDLog.LEVEL_VERBOSE, this.getClass().getSimpleName(), tag+":"+animationCount);
			animationCount = 0;
		}
	}
	
	protected boolean isNoAnimation() {
		return animationCount == 0;
	}
	
	/**
	 * Asks the view for continuous rendering now. With forceLoop it asks again after 1, 2 and 4
	 * seconds, each on a new Timer, which keeps frames coming while background loads finish.
	 */
	private void requestContinuously(boolean forceLoop) {
		renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_CONTINUOUSLY, "SOMEONE REQUEST");
		if (forceLoop) {
			for (int i = 0; i < 3; i++) {
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						renderModeListener.setRenderModeWhenNoAnimation(
								GLSurfaceView.RENDERMODE_CONTINUOUSLY,
								"SOMEONE REQUEST");
					}
				}, (long) (1000 * Math.pow(2, i)));
			}
		}
	}
	
	protected void requestContinusly() {
		requestContinuously(true);
	}
	
	/**
	 * IRequestRender callback: a single request, without the follow-up timers.
	 */
	@Override
	public void requestRender() {
		requestContinuously(false);
	}
	
	/**
	 * Count the tiles held in the map's tile cache.
	 * 
	 * @return Number of map's tile in map's cache
	 */
	public long getCountTileInTileDict() {
		long count = 0;
		synchronized (tileDict) {
			for (int i : tileDict.keySet()) {
				count += tileDict.get(i).keySet().size();
			}
		}
		return count;
	}
	
	/**
	 * Also sends the display density and dpi to the new listener as a message.
	 */
	public void setListener(IMapListener listener) {
		this.listener = listener;
		message("TILE_RESOLUTION = "
				+ context.getResources().getDisplayMetrics().density
				+ "\n"
				+ context.getResources().getDisplayMetrics().xdpi
				+ "\n"
				+ context.getResources().getDisplayMetrics().ydpi);
	}
	
	public boolean isDoTileAnimation() {
		return doTileAnimation;
	}
	
	public void setDoTileAnimation(boolean doTileAnimization) {
		this.doTileAnimation = doTileAnimization;
	}
	
	private boolean message(String string) {
		boolean result;
		if (listener != null) {
			listener.onMessage(string);
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	protected boolean isIgnoreTouch() {
		return ignoreTouch;
	}
	
	public short getMode() {
		return mode;
	}
	
	/**
	 * Only the MODE_UPDATING_LOCATION bit is tested.
	 */
	public void setMode(short mode) {
		LDLog.log(LDLog.LEVEL_VERBOSE, "", "Set new mode " + mode);
		this.mode = mode;
		if ((mode & MODE_UPDATING_LOCATION) != 0) {
			mlm.getUpdateLocation();
		} else {
			mlm.cancelGetCurrentLocation();
		}
	}
	
	public Bitmap getMapBackground() {
		return mapBackground;
	}
	
	public void setMapBackground(Bitmap mapBackground) {
		this.mapBackground = mapBackground;
	}
	
	public int getScreenOffsetX() {
		return screenOffsetX;
	}
	
	/**
	 * calculateOffset then recomputes the extent; with camera rotation on, it replaces this offset
	 * with its own.
	 */
	public void setScreenOffsetX(int screenOffsetX) {
		this.screenOffsetX = screenOffsetX;
		mapMinX = -mapWidth / 2 - screenOffsetX;
		calculateOffset(canRotateCamera);
		requestContinusly();
	}
	
	public int getScreenOffsetY() {
		return screenOffsetY;
	}
	
	public void setScreenOffsetY(int screenOffsetY) {
		this.screenOffsetY = screenOffsetY;
		mapMinY = mapHeight / 2 + screenOffsetY;
		calculateOffset(canRotateCamera);
		requestContinusly();
	}
	
	public boolean isDrawerChild() {
		return isDrawerChild;
	}
	
	public void setDrawerChild(boolean isDrawerChild) {
		this.isDrawerChild = isDrawerChild;
	}
	
	public boolean isDrawScaleBar() {
		return isDrawScaleBar;
	}
	
	public void setDrawScaleBar(boolean isDrawScaleBar) {
		this.isDrawScaleBar = isDrawScaleBar;
	}
	
	public boolean isDoPreShowCache() {
		return this.doPreShowCache;
	}
	
	public void setDoPreShowCache(boolean mode) {
		this.doPreShowCache = mode;
	}
	
	public boolean isDrawCrossSign() {
		return drawCrossSign;
	}
	
	public void setDrawCrossSign(boolean drawCrossSign) {
		this.drawCrossSign = drawCrossSign;
	}
	
	public boolean isCanRotateCamera() {
		return canRotateCamera;
	}
	
	/**
	 * Enabling turns plain rotation off, and the drawing extent is recomputed for the new state.
	 */
	public void setCanRotateCamera(boolean enabled) {
		if (enabled) {
			canRotate = false;
		}
		this.canRotateCamera = enabled;
		calculateOffset(enabled);
	}
	
	public boolean isCanRotate() {
		return canRotate;
	}
	
	public void setCanRotate(boolean enabled) {
		if (enabled) {
			canRotateCamera = false;
		}
		this.canRotate = enabled;
	}
	
	/**
	 * A new tag clears all tag pins and cancels downloads. The changed list hash makes drawTag
	 * rebuild the query and fetch every visible tile again.
	 */
	public boolean addTag(String tag) {
		boolean result;
		if (tags.contains(tag)) {
			LDLog.log(Log.INFO, "tag", "add duplicated tag: " + tag);
			result = false;
		} else {
			tags.add(tag);
			clearTag();
			result = true;
		}
		return result;
	}
	
	public boolean removeTag(String tag) {
		boolean result = tags.remove(tag);
		if (result) {
			clearTag();
		}
		return result;
	}

	/**
	 * Removes every tag pin and forgets all per-tile download state.
	 */
	private void clearTag() {
		cancelDownloadTag();
		synchronized (tileTagDict) {
			for (HashMap<Long, TileTag> tileTags : tileTagDict.values()) {
				for (TileTag tileTag : tileTags.values()) {
					tileTag.clear();
				}
			}
			tileTagDict.clear();
		}
	}

	/**
	 * Cancels every started TagLoader; the onCancelled of each one marks its tile invalid.
	 */
	private void cancelDownloadTag() {
		synchronized(tileTagDict){
			for(TagLoader loader : tagLoadingQueue){
				loader.cancel(true);
			}
		}
		tagLoadingQueue.clear();
	}
	
	public static String getVersion() {
		return SDK_VERSION;
	}

	/**
	 * A map tile at one level and position: its quad in translate coordinates plus one
	 * EachLayerOfTile per map layer. As an inner class, it uses the Map's current zoomLevel,
	 * thread pool, cache settings and GL handles.
	 */
	public class Tile {
		
		public static final short TILE_NOT_VISIBLE = 0;
		public static final short TILE_VISIBLE = 1;
		
		public int tileZoomLevel;
		public long tileNumber;
		public float[] location;
		private Buffer locationBuffer;
		private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};

		public List<EachLayerOfTile> layers;
		
		private int hashLayerList;
		
		public short tile_status = TILE_NOT_VISIBLE;
		
		public Tile(int tileZoomLevel, long tileNumber) {
			this.tileZoomLevel = tileZoomLevel;
			this.tileNumber = tileNumber;
			this.location = getTilePosition(tileNumber, tileZoomLevel);
			// Writes 12 floats (48 bytes) into a 64-byte buffer and resets the position to 0 for
			// GL.
			locationBuffer = ((Buffer) ByteBuffer
					.allocateDirect(64)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer()
					// add the coordinates to the FloatBuffer
					.put(location)).position(0);
			layers = new ArrayList<EachLayerOfTile>();
		}
		
		/**
		 * Rebuilds the per-layer list only when layerList's hash changed. Layers still present
		 * keep their state, matched by layerName with ==, so by String reference. New layers get
		 * fresh state, and layers that disappeared have their textures freed.
		 */
		public void syncLayer(List<Layer> layerList) {
			if (hashLayerList != layerList.hashCode()) {
				List<EachLayerOfTile> newLayers = new ArrayList<EachLayerOfTile>();
				synchronized (layerList) {
					for (Layer l : layerList) {
						boolean found = false;
						EachLayerOfTile moveToNewList = null;
						for(EachLayerOfTile layerOfTile : layers){
							if (layerOfTile.layer.layerName == l.layerName) {
								moveToNewList = layerOfTile;
								found = true;
								break;
							}
						}
						if (found) {
							newLayers.add(moveToNewList);
						} else {
							newLayers.add(new EachLayerOfTile(l, 0));
						}
					}
				}

				for(EachLayerOfTile moved : newLayers){
					if(layers.contains(moved)){
						layers.remove(moved);
					}
				}
				for(EachLayerOfTile toRemove : layers){
					removeLayer(toRemove.layer.layerName);
				}
				layers.clear();
				layers = newLayers;
				hashLayerList = layerList.hashCode();
			}
		}
		
		/**
		 * True when every layer is fully opaque, and also for a tile with no layers.
		 */
		public boolean isFullyCovered() {
			for (EachLayerOfTile e : layers) {
				if (e.opacity < 1.0f) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Moves each layer through NOT_LOADED, LOAD_REQUESTED, LOAD_RUNNING, WAITING and LOADED.
		 * It submits a LoadBitmapTask for unloaded layers, uploads a bitmap a task left WAITING,
		 * and draws loaded layers. ignoreUnload skips starting loads, onlyLoad skips drawing, and
		 * layers outside their min/max level for the map's current zoom are skipped.
		 */
		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			for (EachLayerOfTile layer : layers) {
				if (zoomLevel < layer.layer.minLevel
						|| zoomLevel > layer.layer.maxLevel) {
					continue;
				}
				// A layer that fell back to NOT_LOADED while still holding a texture keeps it as
				// oldTextureName, so it stays drawn until the replacement is uploaded.
				if (layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED
						&& layer.textureName != 0
						&& layer.oldTextureName == 0) {
					layer.oldTextureName = layer.textureName;
					layer.textureName = 0;
				}
				if (layer.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
					if (ignoreUnload) {
						continue;
					}
					layer.loadBitmapTask = layer.new LoadBitmapTask(context,
							tileZoomLevel,
							tileNumber);
					try {
						// requested before the task runs, so that a quick task's own status stays
						layer.textureStatus = EachLayerOfTile.TEXTURE_LOAD_REQUESTED;
						layer.loadBitmapTask
								.executeOnExecutor(fixThreadPool);
						// Only a first load, with nothing to show in the meantime, counts toward
						// animationCount; delAnimationCount = 1 records that stopAnimate owes one
						// decrement.
						if(layer.oldTextureName == 0){
							addAnimationCount("ADD AFTER ORDER EXECUTE");
							layer.delAnimationCount = 1;
						}
					} catch (RejectedExecutionException e) {
						// The queue was full: going back to NOT_LOADED makes a later frame submit
						// again.
						layer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						LDLog.log(Log.WARN, this.getClass().getSimpleName(), "RejectedExecutionException:" + e.getMessage());
					} catch (Exception e) {
						layer.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						LDLog.log(Log.WARN, this.getClass().getSimpleName(), "Can not execute task: " + e.getMessage());
					}
					if(layer.oldTextureName != 0){
						// keep drawing the old texture while the new one loads
					} else {
						continue;
					}
				} else if (layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED
						|| layer.textureStatus == EachLayerOfTile.TEXTURE_LOAD_RUNNING) {
					if(layer.oldTextureName != 0){
						// keep drawing the old texture while the new one loads
					} else {
						continue;
					}
				} else if (layer.textureStatus == EachLayerOfTile.TEXTURE_WAITING) {
					layer.loadBitmapTask = null;
					// A leftover texture in textureName is deleted before the new one replaces it.
					if (GLES20.glIsTexture(layer.textureName)) {
						LDLog.log(Log.INFO, this.getClass().getSimpleName(),
								"Texture should be removed but not: "
										+ layer.layer.layerName + "/"
										+ layer.textureName);
						removeTexture(layer.textureName);
					}
		
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					if (textureHandle[0] == 0) {
						throw new RuntimeException(
								"Error generating new texture.");
					}
		
					// Bind to the texture in OpenGL
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
							textureHandle[0]);
		
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					try {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
								layer.bitmapToBeLoaded, 0);
						layer.bitmapToBeLoaded.recycle();
						layer.bitmapToBeLoaded = null;
					} catch (Exception e) {
						LDLog.log(
								Log.INFO,
								this.getClass().getSimpleName(),
								"Error while loading new texture into GL memory: "
										+ e.getMessage());
					}
					layer.textureName = textureHandle[0];
					layer.textureStatus = EachLayerOfTile.TEXTURE_LOADED;
					if (layer.oldTextureName != 0) {
						removeTexture(layer.oldTextureName);
						layer.oldTextureName = 0;
					}
				}
				if (layer.textureStatus == EachLayerOfTile.TEXTURE_LOADED || layer.oldTextureName != 0) {
					int textureName;
					if (onlyLoad) {
						continue;
					}
					if (layer.oldTextureName != 0) {
						textureName = layer.oldTextureName;
					} else {
						textureName = layer.textureName;
					} 
					
					// For opaque layers, the colour's alpha is the layer opacity, which fades the
					// tile in. Transparent layers draw at full alpha with the premultiplied blend.
					if(!layer.layer.isTransparent()){
						GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
					} else {
						GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
					}

					if(layer.layer.isTransparent()) {
						color[3] = 1.0f;
					} else {
						color[3] = layer.opacity;
					}
					
					// Pass in the color information
					GLES20.glUniform4fv(mColorHandle, 1, color, 0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
					GLES20.glVertexAttribPointer(mPositionHandle,
							Map.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
							vertexStride, locationBuffer);
					// Draw the square
					GLES20.glDrawElements(GLES20.GL_TRIANGLES,
							6, GLES20.GL_UNSIGNED_SHORT,
							drawOrderListBuffer);

					// Fade step per frame, by source: 0.07 for server tiles (about 15 frames),
					// 0.05 for CACHE_READ_FROM_SERVER_PREDRAW (20 frames), 0.2 otherwise (5
					// frames). The frame after opacity reaches 1, or at once with animation off,
					// it snaps to FRONT_TILE_OPACITY and stopAnimate releases the animation count.
					if (layer.opacity < 1 && Map.this.doTileAnimation) {
						if (layer.sourceType == Layer.CACHE_READ_FROM_SERVER) {
							layer.opacity += 0.07f;
						} else if (layer.sourceType == Layer.CACHE_READ_FROM_SERVER_PREDRAW) {
							layer.opacity += 0.05f;
						} else {
							layer.opacity += 0.2f;
						}
					} else {
						layer.opacity = FRONT_TILE_OPACITY;
						layer.stopAnimate("Finish animation");
					}
				}
			}
		}
		
		/**
		 * Cancels only tasks that have not started running (REQUESTED or NOT_LOADED). A running
		 * task is left to finish, and the reference is dropped in both cases.
		 */
		public void cancelLoadBitmap(String layerID) {
			for (EachLayerOfTile each : layers) {
				if (each.layer.layerName.equals(layerID)
						|| layerID.equals("*")) {
					if (each.loadBitmapTask != null) {
						if (each.textureStatus == EachLayerOfTile.TEXTURE_LOAD_REQUESTED
								|| each.textureStatus == EachLayerOfTile.TEXTURE_NOT_LOADED) {
							each.loadBitmapTask.cancel(true);
							each.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						}
						each.loadBitmapTask = null;
					}
				}
			}
		}
		
		/**
		 * Frees a layer's texture and pending bitmap and resets the layer to NOT_LOADED with
		 * opacity 0, so it reloads and fades in again; "*" applies to every layer. It deletes GL
		 * textures, so it has to run on the GL thread.
		 */
		public void removeLayer(String layerID) {
			for (EachLayerOfTile layerOfTile : layers) {
				if (!layerOfTile.layer.layerName.equals(layerID)
						&& !layerID.equals("*")) {
					continue;
				}
				layerOfTile.layer.cancelLoadUpdatedTile();
				removeTexture(layerOfTile.textureName);
				if (layerOfTile.bitmapToBeLoaded != null) {
					layerOfTile.bitmapToBeLoaded.recycle();
					layerOfTile.bitmapToBeLoaded = null;
				}
				layerOfTile.textureName = 0;
				layerOfTile.textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
				layerOfTile.opacity = 0;
				layerOfTile.stopAnimate("REMOVE LAYER");
			}
		}
		
		/**
		 * Deletes the texture, and throws through checkGlError if GL still reports it as a texture
		 * and has an error pending.
		 */
		private void removeTexture(int textureName) throws RuntimeException {
			GLES20.glDeleteTextures(1, new int[] { textureName }, 0);
			if (GLES20.glIsTexture(textureName)) {
				LDLog.log(Log.INFO, this.getClass().getSimpleName(),
						"Can not delete texture: " + textureName);
				checkGlError("Delete GL texture");
			}
		}
		
		private void checkGlError(String glOperation) {
			int error;
			while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
				LDLog.log(Log.WARN, this.getClass().getSimpleName(), glOperation
						+ ": " + error);
				throw new RuntimeException(glOperation + ": glError " + error);
			}
		}
		
		/**
		 * Builds the tile quad at zoom-20 scale. Each tile spans vertexStep = 2^(20 - level) *
		 * TILE_RESOLUTION units, and the vertices run top-left, bottom-left, bottom-right,
		 * top-right with y decreasing downward and z = 0. The row+mod test picks the far edge: x
		 * for vertices 2 and 3, y for vertices 1 and 2. Tile 5 at level 2 is in row 1, column 1,
		 * one vertexStep right of and below the world's top-left corner.
		 */
		private float[] getTilePosition(long tileNumber, int zoomLevel) {
			float tmpTilePosition[] = new float[12];
			long vertexStep = ((1 << (MAX_ZOOM_LEVEL - zoomLevel)))
					* Map.TILE_RESOLUTION;

			int squar = 1 << zoomLevel;
			long top = Map.MAP_OFFSET_Y + -(int) (tileNumber / squar) * (vertexStep);
			long left = -Map.MAP_OFFSET_X + (tileNumber % squar) * (vertexStep);

			for (int i = 0; i < tmpTilePosition.length; i++) {
				int mod = i % 3;
				int row = (int) Math.floor(i / 3);
				if (mod == 2) {
					tmpTilePosition[i] = 0.0f;
				} else if (row + mod == 2 || row + mod == 3) {
					tmpTilePosition[i] = (mod == 0 ? vertexStep : -vertexStep)
							+ (mod == 0 ? left : top);
				} else {
					tmpTilePosition[i] = (mod == 0 ? left : top);
				}
			}
			return tmpTilePosition;
		}

		/**
		 * Per-layer state of one tile: texture names, load status, fade opacity and the bitmap
		 * task.
		 */
		class EachLayerOfTile {
			public static final short TEXTURE_NOT_LOADED = 0;
			public static final short TEXTURE_LOAD_REQUESTED = 1;
			public static final short TEXTURE_WAITING = 2;
			public static final short TEXTURE_LOADED = 3;
			public static final short TEXTURE_LOAD_RUNNING = 4;
			
			private int oldTextureName;
			public float opacity = 0;
			/**
			 * 0 when this layer added nothing to animationCount, 1 while it owes one decrement, 2
			 * once that decrement is done.
			 */
			public short delAnimationCount = 0;
			public Layer layer;
			public boolean done = false;
			/**
			 * tryAcquire lets only one caller at a time, on the worker or the GL thread, run the
			 * check-and-decrement in stopAnimate; a caller that loses simply returns.
			 */
			private Semaphore stopAnimation = new Semaphore(1);
			private LoadBitmapTask loadBitmapTask;
			private short textureStatus = TEXTURE_NOT_LOADED;
			private int textureName;
			
			/**
			 * realTile, when set through setRealTile, is used instead of fetching;
			 * bitmapToBeLoaded carries a finished bitmap from the worker to the GL thread.
			 */
			private Bitmap realTile, bitmapToBeLoaded;
			
			public short sourceType;
			
			public EachLayerOfTile(Layer layer, int textureName) {
				this.textureName = textureName;
				this.layer = layer;
			}
			
			public void stopAnimate(String reason) {
				if (stopAnimation.tryAcquire()) {
					if (delAnimationCount == 1) {
						delAnimationCount(reason);
						delAnimationCount = 2;
					}
					stopAnimation.release();
				}
			}
			
			/**
			 * Also requests a render so the new status is acted on.
			 */
			public void setTextureStatus(short textureStatus) {
				this.textureStatus = textureStatus;
				requestRender();
			}
			
			public void setRealTile(Bitmap realTile) {
				this.realTile = realTile;
			}
			
			/**
			 * Runs on fixThreadPool and only fetches bitmaps; the upload waits for Tile.draw on
			 * the GL thread.
			 */
			class LoadBitmapTask extends AsyncTask<Void, Void, Void> {
				private int zoomLevel;
				private long tileNumber;

				public LoadBitmapTask(Context context, int zoomLevel, long tileNumber) {
					this.zoomLevel = zoomLevel;
					this.tileNumber = tileNumber;
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					run();
					return null;
				}
				
				/**
				 * Marks the layer RUNNING, then either takes the preset realTile or asks the layer
				 * for column x and row y. A bitmap moves the layer to WAITING with its source
				 * recorded; null or an exception releases the animation count and resets the layer
				 * to NOT_LOADED for a retry.
				 */
				public void run() {
					textureStatus = EachLayerOfTile.TEXTURE_LOAD_RUNNING;
					if (realTile == null || realTile.isRecycled()) {
						Object[] obj;
						try {
							// Row and column come from the row-major number: tile 6 at level 2 is
							// row 1, column 2.
							int y = (int) Math.ceil(tileNumber
									/ (1 << zoomLevel));
							int x = (int) Math.ceil(tileNumber
									% (1 << zoomLevel));
							obj = layer.getTileAt(x, y, zoomLevel, cacheDir, forceUseCache, apiKeyCheckerUrl, apiReferer, apiKey, EachLayerOfTile.this, doPreShowCache);
							// getTileAt returns the source code as a Short in slot 0 and the
							// bitmap in slot 1.
							if (obj != null && obj[1] != null) {
								bitmapToBeLoaded = (Bitmap) obj[1];
								if ((Short) obj[0] == Layer.CACHE_READ_FROM_SERVER) {
									sourceType = Layer.CACHE_READ_FROM_SERVER;
								} else {
									sourceType = Layer.CACHE_READ_FROM_CACHE;
								}
								done = true;
								textureStatus = EachLayerOfTile.TEXTURE_WAITING;
							} else {
								stopAnimate("Got NULL image");
								textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
							}
						} catch (Exception e) {
							stopAnimate("Exception");
							textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
						}
					} else {
						bitmapToBeLoaded = realTile;
						realTile = null;
						done = true;
						textureStatus = EachLayerOfTile.TEXTURE_WAITING;
					}
				}
				
				/**
				 * Has an effect only before a bitmap arrives; done is set once one has.
				 */
				public void interrupt() {
					if(!done){
						stopAnimate("Interrupt");
						textureStatus = EachLayerOfTile.TEXTURE_NOT_LOADED;
					}
				}

				/**
				 * AsyncTask calls this after a cancel; it resets the status unless the task
				 * already delivered.
				 */
				@Override
				protected void onCancelled() {
					interrupt();
					super.onCancelled();
				}
			}
		}
	}

	/**
	 * Sorts heavier lines first, so they are drawn first and end up underneath.
	 */
	private class LineWeightSort implements Comparator<Line> {
		@Override
		public int compare(Line l1, Line l2) {
			return l2.weight - l1.weight;
		}
	}
	
	/**
	 * Screen-fixed shapes drawn with the flat-colour program. Each buffer is a four-vertex quad
	 * drawn as two triangles, and all share one colour.
	 */
	private class FixObject {
		private FloatBuffer elementList[];
		private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
		
		public FixObject(FloatBuffer elementList[]) {
			this.elementList = elementList;
		}
		
		public void setElementList(FloatBuffer elementList[]) {
			this.elementList = elementList;
		}
		
		public void setColor(float color[]){
			this.color = color;
		}
		
		public void drawElements(float mvpMatrix[]) {
			GLES20.glUseProgram(simpleMProgram);
			
			GLES20.glUniformMatrix4fv(simpleMVPMatrixHandle, 1, false,
					mvpMatrix, 0);

			// Enable a handle to the triangle vertices
			GLES20.glEnableVertexAttribArray(simpleMPositionHandle);
			GLES20.glUniform4fv(simpleMColorHandle, 1, color, 0);
			for (FloatBuffer fb : elementList) {
				// Prepare the triangle coordinate data
				GLES20.glVertexAttribPointer(simpleMPositionHandle,
						COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
						vertexStride, fb);
				// Draw the square
				GLES20.glDrawElements(GLES20.GL_TRIANGLES,
						6, GLES20.GL_UNSIGNED_SHORT,
						drawOrderListBuffer);
			}
			GLES20.glDisableVertexAttribArray(simpleMPositionHandle);
		}
	}
	
	/**
	 * Screen-fixed textured quad; nothing is drawn while its texture name is 0.
	 */
	private class FixImageObject {
		private Buffer buffer;
		private int textureName;
		private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
		
		/**
		 * 12 floats go into a 64-byte buffer.
		 */
		public FixImageObject(int textureName, float buffer[]) {
			this.textureName = textureName;
			FloatBuffer fb = ByteBuffer
					.allocateDirect(64)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer();
			// add the coordinates and set the buffer to read the first coordinate
			this.buffer = ((Buffer) fb.put(buffer)).position(0);
			((Buffer) fb).clear();
		}
		
		public void setTextureName(int textureName) {
			this.textureName = textureName;
		}
		
		public void setLocation(float buffer[]) {
			FloatBuffer fb = ByteBuffer
					.allocateDirect(64)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer();
			// add the coordinates and set the buffer to read the first coordinate
			this.buffer = ((Buffer) fb.put(buffer)).position(0);
			((Buffer) fb).clear();
		}
		
		/**
		 * Reuses the pin GL setup, then binds its own texture and matrix.
		 */
		public void drawElements(float mvpMatrix[]) {
			if (textureName == 0) {
				return;
			}
			
			preDrawPin();
			
			GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
					mvpMatrix, 0);
			
			GLES20.glUniform4fv(mColorHandle, 1, color, 0);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
			GLES20.glVertexAttribPointer(mPositionHandle,
					Map.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
					vertexStride, buffer);
			// Draw the square
			GLES20.glDrawElements(GLES20.GL_TRIANGLES,
					6, GLES20.GL_UNSIGNED_SHORT,
					drawOrderListBuffer);
			
			postDrawPin();
		}
	}

	/**
	 * Quad at a tile position that draws the shared background texture; it loads nothing per tile.
	 */
	private class BackgroundTile {
		public float[] location;
		private Buffer locationBuffer;
		private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
		
		public BackgroundTile(int tileZoomLevel, long tileNumber) {
			this.location = getTilePosition(tileNumber, tileZoomLevel);
			locationBuffer = ((Buffer) ByteBuffer
					.allocateDirect(64)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer()
					// add the coordinates to the FloatBuffer
					.put(location)).position(0);
		}
		
		public void draw(Context context, boolean ignoreUnload, boolean onlyLoad) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// Pass in the color information
			GLES20.glUniform4fv(mColorHandle, 1, color, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapBackgroundTextureName);
			GLES20.glVertexAttribPointer(mPositionHandle,
					Map.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
					vertexStride, locationBuffer);
			// Draw the square
			GLES20.glDrawElements(GLES20.GL_TRIANGLES,
					6, GLES20.GL_UNSIGNED_SHORT,
					drawOrderListBuffer);
		}
		
		/**
		 * Same geometry as Tile.getTilePosition.
		 */
		private float[] getTilePosition(long tileNumber, int zoomLevel) {
			float tmpTilePosition[] = new float[12];
			long vertexStep = ((1 << (MAX_ZOOM_LEVEL - zoomLevel)))
					* Map.TILE_RESOLUTION;

			int squar = 1 << zoomLevel;
			long top = Map.MAP_OFFSET_Y + -(int) (tileNumber / squar) * (vertexStep);
			long left = -Map.MAP_OFFSET_X + (tileNumber % squar) * (vertexStep);

			for (int i = 0; i < tmpTilePosition.length; i++) {
				int mod = i % 3;
				int row = (int) Math.floor(i / 3);
				if (mod == 2) {
					tmpTilePosition[i] = 0.0f;
				} else if (row + mod == 2 || row + mod == 3) {
					tmpTilePosition[i] = (mod == 0 ? vertexStep : -vertexStep)
							+ (mod == 0 ? left : top);
				} else {
					tmpTilePosition[i] = (mod == 0 ? left : top);
				}
			}
			return tmpTilePosition;
		}
	}
	
	/**
	 * Init Map + Pin's program
	 */
	private void compileAndLinkOpenGLProgram() {
		// Builds the textured and flat-colour programs from the shader strings, both on the
		// current GL context.
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, tileVertexShaderCode);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, tileFragmentShaderCode);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);
		GLES20.glLinkProgram(mProgram);

		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, simpleVertexShaderCode);
		fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, simpleFragmentShaderCode);
		simpleMProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(simpleMProgram, vertexShader);
		GLES20.glAttachShader(simpleMProgram, fragmentShader);
		GLES20.glLinkProgram(simpleMProgram);
	}
	
	/**
	 * getting map and pin's vertex shader, texture coord and color attribute
	 * handler
	 */
	private void getHandler() {
		// get handle to vertex shader's vPosition member
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		// Handle lookups need the programs to be linked, which is why initGL calls this after
		// compileAndLinkOpenGLProgram.
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		// get handle to fragment shader's vColor member
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

		// The flat-colour program has its own handles, since each program assigns its own
		// locations.
		simpleMVPMatrixHandle = GLES20.glGetUniformLocation(simpleMProgram, "uMVPMatrix");
		simpleMPositionHandle = GLES20.glGetAttribLocation(simpleMProgram, "vPosition");
		simpleMColorHandle = GLES20.glGetUniformLocation(simpleMProgram, "vColor");
	}
	
	/**
	 * Creates a shader of the given type, compiles the source into it and returns its name.
	 */
	private static int loadShader(int type, String shaderCode) {
		// create a vertex shader type (GLES20.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
		int shader = GLES20.glCreateShader(type);

		// add the source code to the shader and compile it
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}
	
	/**
	 * Initalize OpenGL state to draw the map
	 */
	private static void setOpenGLCharacteristic() {
		// Enable backface culling
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// getTilePosition quads and the fixed shapes list their corners counter-clockwise in their
		// y-up coordinates (top-left, bottom-left, bottom-right), matching GL's default front
		// face.
		GLES20.glCullFace(GLES20.GL_BACK);

		// Enable blend
		GLES20.glEnable(GLES20.GL_BLEND);
		// Default premultiplied blend; line and tile drawing switch the function for each draw.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	/**
	 * Animates the map to a target location.
	 */
	private class FlingLocation extends Thread {
		/**
		 * Animation thread for setLocation. It stores the offset from the current centre to the
		 * target and pans along it in clamp(distance * scale / 40, 20, 100) steps, 15 ms apart. A
		 * move of 2000 screen pixels gives 50 steps, or 750 ms.
		 */
		CustomInterpolatorPan cif = new CustomInterpolatorPan();
		float targetXTranslate, targetYTranslate;
		float currentXTranslate, currentYTranslate;
		double distance;
		public FlingLocation(float targetXTranslate, float targetYTranslate) {
			this.targetXTranslate = targetXTranslate-xTranslate;
			this.targetYTranslate = targetYTranslate-yTranslate;
			currentXTranslate = xTranslate;
			currentYTranslate = yTranslate;
			this.distance = Math.sqrt(Math.abs(this.targetXTranslate)*Math.abs(this.targetXTranslate)+Math.abs(this.targetYTranslate)*Math.abs(this.targetYTranslate));
			// Switches to render-on-demand and asks for one frame per step instead.
			if(renderModeListener != null){
				renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "MAP DONE FLINK");
			} else {
				requestContinusly();
			}
		}
		
		public long getAnimationDuration() {
			int step = Math.min(Math.max(((int) (distance*scale) / 40), 20), 100);
			int pause = 15;
			return pause*step;
		}
		
		@Override
		public void run() {
			// Touch input is ignored until the last step has run.
			ignoreTouch = true;
			int step = Math.min(Math.max(((int) (distance*scale) / 40), 20), 100);
			int pause = 15;
			for (int i = 0; i <= step; i++) {
				float interpolate = cif
						.getInterpolation((float) (i)
								/ step);
				// Same lock as draw, so each pan step lands between frames.
				synchronized (Map.this) {
					pan(currentXTranslate + targetXTranslate * interpolate,
							currentYTranslate + targetYTranslate * interpolate, false);
				}
				if(renderModeListener != null){
					renderModeListener.requestRenderOnce();	
				}
				
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					// An interrupt ends the animation where it stands.
					return;
				}
			}
			ignoreTouch = false;

			requestContinusly();
			super.run();
		}

		@Override
		public void interrupt() {
			super.interrupt();
		}
	}
	
	/**
	 * Per-pin drawing state: position in translate coordinates, pin and popup textures, and a load
	 * status that moves from NOT_LOADED to REQUESTED, WAITING and LOADED.
	 */
	private class MapPin {
		private final int STATUS_NOT_LOADED = 0;
		private final int STATUS_REQUESTED = 1;
		private final int STATUS_WAITING = 2;
		private final int STATUS_LOADED = 3;
		
		public float tx;
		public float ty;
		private double cx, cy;
		private int halfWidth;
		private int halfHeight;
		private int textureName = 0;
		private int popupTextureName = 0;
		private float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
		private Bitmap bitmap, popupBitmap;
		private Buffer buffer, popupBuffer;
		private FloatBuffer floatBuffer, popupFloatBuffer;
		private float[] drawLocation, popupDrawLocation;
		private LoadPinImagetask loadPinImageTask;
		private PointF pinLocation;
		private Pin pin;
		private boolean showPopup = false;
		short pinStatus = STATUS_NOT_LOADED;
		private int popupWidth;
		private int popupHeight;
		
		private int animationStatus = 0;

		/**
		 * -1 means there is no old texture; while a reload runs, the previous texture stays drawn
		 * under this name.
		 */
		private int oldTextureName = -1;
		
		/**
		 * Computes the pin position in translate coordinates the same way as
		 * mapLocationToTranslate; each buffer holds 64 bytes for the 12 floats of a quad.
		 */
		public MapPin(Pin pin) {
			this.pin = pin;
			
			cx = Map.lonToLocationX(pin.getLocation().lon);
			cy = Map.latToLocationY(pin.getLocation().lat);
			
			tx = -(float) ((maxTileResolution * TILE_RESOLUTION) * cx - MAP_OFFSET_X);
			ty = (float) ((maxTileResolution * TILE_RESOLUTION) * cy - MAP_OFFSET_Y);
			
			floatBuffer = ByteBuffer
					// (number of coordinate values * 4 bytes per float)
					.allocateDirect(4 * 4 * Float.SIZE / Byte.SIZE)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer();
			
			popupFloatBuffer = ByteBuffer
					// (number of coordinate values * 4 bytes per float)
					.allocateDirect(4 * 4 * Float.SIZE / Byte.SIZE)
					// use the device hardware's native byte order
					.order(ByteOrder.nativeOrder())
					// create a floating point buffer from the ByteBuffer
					.asFloatBuffer();
		}
		
		/**
		 * Starts the image thread and fixes the popup size. A size of -1 means a default of
		 * mapWidth - 200 by mapHeight / 3, which is 880 by 640 on a 1080 by 1920 view.
		 */
		private void loadPinData() {
			loadPinImageTask = new LoadPinImagetask(pin.getTag());
			loadPinImageTask.start();
			if (pin.getPopup() != null) {
				if (pin.getPopup().width == -1) {
					popupWidth = mapWidth-200;
				} else {
					popupWidth = pin.getPopup().width;
				}
				if (pin.getPopup().height == -1) {
					popupHeight = mapHeight/3;
				} else {
					popupHeight = pin.getPopup().height;
				}
			}
			pin.reload = false;
		}
		
		/**
		 * Showing a popup first closes every other pin's popup, so only this pin's popup stays
		 * open.
		 */
		public boolean togglePopup() {
			if (!showPopup) {
				for (MapPin mp : pinDict) {
					if (mp == this) {
						continue;
					}
					mp.clearPopup();
				}
				showPopup = true;
			} else {
				clearPopup();
			}
			return showPopup;
		}
		
		/**
		 * Runs on the GL thread for each pin in view. It starts a load when needed, uploads the
		 * image once the loader has left it WAITING, rebuilds the quad when the pin asks, and
		 * draws it when its tile is visible. Nothing is drawn below the pin's own zoom threshold.
		 */
		public void drawElement(float mvpMatrix[]) {
			if (pin.reload) {
				// A reload request restarts the load on this frame.
				pinStatus = STATUS_NOT_LOADED;
			}
			if (pin.getZoom() <= zoomLevel) {
				if (pinStatus == STATUS_NOT_LOADED) {
					if (textureName != 0) {
						oldTextureName = textureName;
					}
					addAnimationCount("PIN");
					// requested before the loader runs, so that a quick loader's own status stays
					pinStatus = STATUS_REQUESTED;
					loadPinData();
				} else if (pinStatus == STATUS_REQUESTED && oldTextureName == -1) {
					// Still loading, with no older texture to show.
					return;
				} else if (pinStatus == STATUS_WAITING) {
					
					halfWidth = bitmap.getWidth() / 2;
					halfHeight = bitmap.getHeight()/2 ;
					
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					
					// Was the texture created?
					if (textureHandle[0] == 0) {
						throw new RuntimeException(
								"Error generating new texture.");
					}
					
					// Bind to the texture in OpenGL
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
							textureHandle[0]);
					
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					try {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap,
								0);
						clearBitmap();
						bitmap = null;
					} catch (Exception e) {
						LDLog.log(
								Log.WARN,
								this.getClass().getSimpleName(),
								"Error while loading new texture into GL memory: "
										+ e.getMessage());
					}
					
					// Queues the previous texture for deletion but keeps the status, which is set
					// to LOADED just below.
					clearPin(false);
					
					textureName = textureHandle[0];
					oldTextureName = -1;
					pinStatus = STATUS_LOADED;
					// Forces the quad to be rebuilt for the new bitmap size.
					pin.rerender = true;
				}

				if (pin.rerender) {
					cx = Map.lonToLocationX(pin.getLocation().lon);
					cy = Map.latToLocationY(pin.getLocation().lat);

					tx = -(float) ((maxTileResolution * TILE_RESOLUTION)
							* cx - MAP_OFFSET_X);
					ty = (float) ((maxTileResolution * TILE_RESOLUTION) * cy - MAP_OFFSET_Y);

					// Quad around the anchor, with halfWidth and halfHeight taken from the bitmap
					// and shifted by minus the pin offset. A 64 by 64 image with offset (0, 0)
					// spans -32..32 on both axes.
					drawLocation = new float[] {
						0 - halfWidth  - pin.offset.x, halfHeight + 0 - pin.offset.y, 0.0f,
						0 - halfWidth  - pin.offset.x, 0 - halfHeight  - pin.offset.y, 0.0f,
						halfWidth + 0  - pin.offset.x, 0 - halfHeight  - pin.offset.y, 0.0f,
						halfWidth + 0  - pin.offset.x, halfHeight + 0 - pin.offset.y, 0.0f
					};
					// A moving pin keeps rerender set, so its position follows the moving location
					// every frame, and it asks for another frame.
					if (pin.isMoving) {
						pinLocation = mapLocationToTranslate(pin
								.getMovingLocation());
						if (animationStatus == 0) {
							animationStatus = 1;
						}
						renderModeListener.requestRenderOnce();
					} else {
						pinLocation = mapLocationToTranslate(pin
								.getLocation());
						pin.rerender = false;
						if (animationStatus == 1) {
							animationStatus = 0;
						}
					}
					((Buffer) floatBuffer).clear();
					buffer = ((Buffer) floatBuffer.put(drawLocation)).position(0);
				}

				if (pinStatus == STATUS_LOADED
						|| oldTextureName != -1) {
					// Drawn only when the tile under the pin at the current zoom is in the visible
					// grid. The matrix moves the quad by the pin's screen offset from the centre.
					if (isLongArray2contains(
							tileLocation, locationToTileNumber(cx, cy, zoomLevel))) {
						Matrix.translateM(
								pinMTranslateMatrix,
								0,
								mvpMatrix,
								0,
								-(pinLocation.x - xTranslate) * scale,
								-(pinLocation.y - yTranslate) * scale,
								0.0f);
						
						GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1,
								false, pinMTranslateMatrix, 0);
						
						GLES20.glUniform4fv(mColorHandle, 1, color, 0);
						
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
								oldTextureName != -1 ? oldTextureName
										: textureName);
						GLES20.glVertexAttribPointer(mPositionHandle,
								Map.COORDS_PER_VERTEX, GLES20.GL_FLOAT,
								false, vertexStride, buffer);
						// Draw the square
						GLES20.glDrawElements(GLES20.GL_TRIANGLES,
								6, GLES20.GL_UNSIGNED_SHORT,
								drawOrderListBuffer);
					}
				}
			}
		}
		
		/**
		 * Rebuilds the popup bitmap and texture when the popup asks for it, then draws the popup
		 * above the pin at the pin's last position, so drawElement must have run first.
		 */
		public void drawElementPopup(float mvpMatrix[]) {
			if (pin.getPopup() != null && showPopup) {
				
				if (pin.getPopup().requireReload) {
					if(pin.getPopup().animationState == 0){
						// The count is added before and removed after createPopup, with
						// animationState making each step happen once.
						addAnimationCount("POPUP");
						pin.getPopup().animationState = 1;
					}
					popupBitmap = createPopup();
					if(pin.getPopup().animationState == 1) {
						delAnimationCount("FINISH POPUP");
						pin.getPopup().animationState = 2;
					}
					
					int[] textureHandle = new int[1];
					GLES20.glGenTextures(1, textureHandle, 0);
					
					// Was the texture created?
					if (textureHandle[0] == 0) {
						throw new RuntimeException(
								"Error generating new texture.");
					}
					
					// Bind to the texture in OpenGL
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
							textureHandle[0]);
					
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
							GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					try {
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0,
								popupBitmap, 0);
						if (pin.getPopup().isRequireRecycle()) {
							popupBitmap.recycle();
						}
						popupBitmap = null;
					} catch (Exception e) {
						LDLog.log(
								Log.WARN,
								this.getClass().getSimpleName(),
								"Error while loading new texture into GL memory: "
										+ e.getMessage());
					}
					
					popupTextureName = textureHandle[0];
					// drawLocation[10] is the top edge of the pin quad. The popup spans from 20
					// below that edge to popupHeight + 70 above it, which equals the bitmap height
					// because createPopup sets popupHeight to that height minus 90; it is
					// popupWidth + 20 wide.
					popupDrawLocation = new float[] {
							-popupWidth / 2, drawLocation[10] + popupHeight + 90 - 20, 0.0f,
							-popupWidth / 2, drawLocation[10] - 20, 0.0f,
							-popupWidth / 2 + popupWidth + 20, drawLocation[10] - 20, 0.0f,
							-popupWidth / 2 + popupWidth + 20, drawLocation[10] + popupHeight + 90 - 20, 0.0f
					};
					
					((Buffer) popupFloatBuffer).clear();
					popupBuffer = ((Buffer) popupFloatBuffer.put(popupDrawLocation))
							.position(0);
					pin.getPopup().requireReload = false;
				}
				
				Matrix.translateM(
						pinMTranslateMatrix,
						0,
						mvpMatrix,
						0,
						-(pinLocation.x - xTranslate) * scale,
						-(pinLocation.y - yTranslate) * scale,
						0.0f);
				
				GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
						pinMTranslateMatrix, 0);
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, popupTextureName);
				GLES20.glVertexAttribPointer(mPositionHandle,
						Map.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
						vertexStride, popupBuffer);
				// Draw the square
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6,
						GLES20.GL_UNSIGNED_SHORT, drawOrderListBuffer);
			}
		}
		
		/**
		 * Queues the texture for deletion; with removeOldTexture, the status returns to NOT_LOADED
		 * so the next draw reloads.
		 */
		public void clearPin(boolean removeOldTexture) {
			if (pinStatus != STATUS_NOT_LOADED) {
				removeTexture();
				clearBitmap();

				if (removeOldTexture) {
					pinStatus = STATUS_NOT_LOADED;
				}
			}
		}
		
		/**
		 * Recycles only when the Pin says its bitmap may be recycled; the field itself is left
		 * set.
		 */
		private void clearBitmap(){
			if (bitmap != null) {
				if (pin.isRequireRecycle()) {
					bitmap.recycle();
				}
			}
		}
		
		/**
		 * Also marks the popup for rebuilding, so it is recreated the next time it is shown.
		 */
		public void clearPopup() {
			removePopupTexture();
			if (popupBitmap != null) {
				if (pin.getPopup().isRequireRecycle()) {
					popupBitmap.recycle();
				}
			}
			if (pin.getPopup() != null) {
				pin.getPopup().requireReload = true;
			}
			showPopup = false;
		}
		
		private Bitmap createPopup() {
			Bitmap bitmap = pin.getPopup().createPopup(popupWidth, popupHeight);
			popupHeight = bitmap.getHeight()-90;
			return bitmap;
		}
		
		/**
		 * Only queues the name: checkAndClearCache deletes it on the GL thread, and
		 * glDeleteTextures ignores a name of 0.
		 */
		private void removeTexture(){
			textureToBeRemoved.add(textureName);
			textureName = 0;
		}
		
		public void removePopupTexture(){
			textureToBeRemoved.add(popupTextureName);
			popupTextureName = 0;
		}
		
		/**
		 * Loads the pin image on its own thread and reports the result through pinStatus;
		 * onPostExecute gives back the count added in drawElement.
		 */
		private class LoadPinImagetask extends Thread {
			private boolean isDelAnimationCount = false;
			private String IconTag;
			
			public LoadPinImagetask(String tag) {
				IconTag = tag;
			}
			
			@Override
			public void run() {
				try {
					// Tags of the form binarytree-<digits> get a drawn circle instead of the pin's
					// own bitmap.
					if(IconTag != null && IconTag.matches("^binarytree-[0-9]*$")){
						bitmap = customPinIcon();
					} else {
						bitmap = pin.getPinBitmap();	
					}
				} catch (Exception e) {
					// After an exception, execution still falls through to the status checks
					// below; the guard in onPostExecute stops the second call from decrementing
					// again.
					e.printStackTrace();
					pinStatus = STATUS_NOT_LOADED;
					onPostExecute(0);
				}
				// A null bitmap leaves the pin NOT_LOADED, so the next frame starts another load.
				if (bitmap != null) {
					pinStatus = STATUS_WAITING;
				} else {
					pinStatus = STATUS_NOT_LOADED;
					LDLog.log(Log.WARN, this.getClass().getSimpleName(),
							"Get null bitmap from loading pin's bitmap task, try again!");
				}
				onPostExecute(0);
			}
			
			/**
			 * The circle diameter is n / (5 * density), capped at 150 * density and at least 100
			 * pixels: n = 1000 at density 2 gives 100. n = 1 is drawn blue and anything else red,
			 * with n written in the middle. An empty number makes parseInt throw, which run treats
			 * as a failed load.
			 */
			private Bitmap customPinIcon() {
				int circleSize = Math.max((int) Math.min(Integer.parseInt(IconTag.replaceAll("binarytree-", ""))
															/ (5 * density), 150 * density), 100);
				Bitmap support = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(support);
				support.eraseColor(0x00000000);
				
				Paint paint = new Paint();
				if (Integer.parseInt(IconTag.replaceAll("binarytree-", "")) == 1) {
					paint.setARGB(255, 0, 0, 255);
				} else {
					paint.setARGB(255, 255, 0, 0);
				}
				canvas.drawCircle(circleSize / 2, circleSize / 2, circleSize / 2, paint);
				
				paint.setARGB(255, 255, 255, 255);
				paint.setTextAlign(Paint.Align.CENTER);
				int textSize = (int) (15 * density);
				paint.setTextSize(textSize);
				canvas.drawText(IconTag.replaceAll("binarytree-", ""), circleSize / 2, circleSize / 2 + textSize / 2, paint);
				
				return support;
			}
			
			@Override
			public void interrupt() {
				onPostExecute(0);
				super.interrupt();
			}
			
			/**
			 * The flag makes the decrement happen once per task, whether it is reached from run or
			 * from interrupt.
			 */
			private void onPostExecute(int delay) {
				synchronized (this) {
					if (!isDelAnimationCount) {
						isDelAnimationCount = true;
						if (delay == 0) {
							delAnimationCount("FINISH POPUP");
						}
						else {
							new Timer().schedule(new TimerTask() {
								
								@Override
								public void run() {
									delAnimationCount("FINISH POPUP WITH DELAY");
								}
							}, delay);
						}
					}
				}
			}
		}
	}

	/**
	 * Sort pins from high weight to low weight
	 */
	private class PinWeightSort implements Comparator<MapPin> {
		/**
		 * Sorts heavier pins first, so lighter pins are drawn later and end up on top.
		 */
		@Override
		public int compare(MapPin source1, MapPin source2) {
			return source2.pin.weight - source1.pin.weight;
		}
	}
	
	/**
	 * Tag state of one tile: isValid once a download has been started, plus the pins it created,
	 * which clear removes from the map.
	 */
	private class TileTag{
		boolean isValid;
		List<Pin> pins = new ArrayList<Pin>();
		List<TagLoader> tagLoaders = new ArrayList<TagLoader>();
		
		public void clear(){
			for(Pin p : pins){
				removePin(p);
			}
		}
		
		/**
		 * True when every recorded loader has finished, and also when none is recorded.
		 */
		public boolean isFinishedDownloadAll(){
			for(TagLoader tagLoader : tagLoaders){
				if(tagLoader.getStatus() != AsyncTask.Status.FINISHED){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Downloads one tile's tags on fixThreadPool; the arguments are the URL, the zoom level and
	 * the tile number as strings.
	 */
	private class TagLoader extends AsyncTask<String, Void, String>{
		long tileNumber;
		int zoomLevel;
		TileTag tileTag;

		/**
		 * Marks the tile invalid so drawTag requests it again.
		 */
		@Override
		protected void onCancelled() {
			tileTag.isValid = false;
		}
		
		/**
		 * Plain GET with a Referer built from apiReferer. The body is read line by line and joined
		 * without line breaks, and any error returns null.
		 */
		@Override
		protected String doInBackground(String... uri) {
			String src = uri[0];
			this.zoomLevel = Integer.parseInt(uri[1]);
			this.tileNumber = Long.parseLong(uri[2]);
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Referer", "synera://"+apiReferer);
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				BufferedReader br = new BufferedReader( new InputStreamReader(input));
				String s = "", line;
				while((line = br.readLine()) != null){
					s += line;
				}
				br.close();
				return s;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the main thread after the download. Each entry of the "data" array becomes a pin
		 * with an icon URL, a popup showing name and id, and a click listener that pans to it.
		 * Once a non-empty result has arrived and all loaders of this tile are done, tag pins of
		 * tiles on other levels are cleared with the same parent and child tile arithmetic as
		 * removeCoveredTile.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				try {
					JSONObject jObj;
					JSONArray jAry;
					
					jAry = new JSONObject(result).getJSONArray("data");
					for (int i = 0; i < jAry.length(); i++) {
						jObj = jAry.getJSONObject(i);
						Pin p = new Pin(
								new MapLocation(jObj.getDouble("lon"), jObj
										.getDouble("lat")), DEFAULT_TAG_ICON
										+ jObj.getString("icon"));
						p.setTag(jObj.getString("id"));
						p.setListener(new IPinListener() {
							
							@Override
							public boolean onPinDoubleClick(
									Pin bestChoosedPin, Pin[] otherPin) {
								return false;
							}
							
							@Override
							public boolean onPinClick(Pin bestChoosedPin,
									Pin[] otherPin) {
								// Returning false still lets clickPin toggle the popup.
								Map.this.setLocation(bestChoosedPin.getLocation(), true);
								return false;
							}
							
							@Override
							public boolean onLongClickPin(Pin bestChoosedPin,
									Pin[] otherPin) {
								return false;
							}
						});
						Popup pop = new Popup(context.getResources(),
								jObj.getString("name"));
						pop.setPopupStyle(0);
						pop.setText(jObj.getString("id"));
						p.setPopup(pop);
						tileTagDict.get(zoomLevel).get(tileNumber).pins.add(p);
						pushPin(p);
					}
					if(jAry.length() != 0 && tileTagDict.get(zoomLevel).get(tileNumber).isFinishedDownloadAll()){
						LDLog.log(Log.VERBOSE, "tag", "finish download ["+jAry.length()+"] tags -> remove other level tile's tags");
						for(Integer level : tileTagDict.keySet()){
							if(level == zoomLevel || tileTagDict.get(level) == null){
								continue;
							}
							if (level < zoomLevel) {
								long squar = 1 << level;
								for(long tileNumber : tileTagDict.get(level).keySet()){
									long tileTop = (int) (tileNumber / squar);
									long tileLeft = tileNumber % squar;
									
									long tmpTileNumber = 0;
									for(long j = 0; j < 2; j++){
										for(long k = 0; k < 2; k++){
											tmpTileNumber = (2 * tileTop + j)
													* (1 << (level + 1))
													+ (2 * tileLeft + k);
											if (tileTagDict.get(level + 1) != null) {
												TileTag tmpTile = tileTagDict
														.get(level + 1).get(
																tmpTileNumber);
												if (tmpTile != null) {
													LDLog.log(Log.VERBOSE, "tag", "clear " + tmpTileNumber);
													tmpTile.clear();
												}
											}
										}
									}
								}
							} else {
								long squar = 1 << level;

								boolean removed = false;
								for (long tileNumber : tileTagDict.get(level).keySet()) {
									for (int i = level - 1; i >= 1; i--) {
										long tileTop = (int) (tileNumber / squar);
										long tileLeft = tileNumber % squar;

										long tmpTileNumber = (tileTop / (1 << (level - i)))
												* (1 << i) + tileLeft
												/ (1 << (level - i));

										TileTag tmpTile = tileTagDict
												.get(i)
												.get(tmpTileNumber);
										if (tmpTile != null) {
											LDLog.log(Log.VERBOSE, "tag",
													"clear " + tmpTileNumber);
											tmpTile.clear();
											removed = true;
											break;
										}
									}
									if(removed){
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A failed download marks the tile invalid, so drawTag retries it.
				tileTagDict.get(zoomLevel).get(tileNumber).isValid = false;
			}
			super.onPostExecute(result);
		}
	}
}
