/*
 * Supplies map tile bitmaps for one tile layer, either from a disk cache or from a tile server
 * whose request URL it builds for one of several protocols. A caller asks getTileAt for a tile. It
 * checks the API key once per layer and works out the tile's cache path. It reads the tile's
 * sidecar metadata and then returns the cached image, starts a background refresh while returning
 * the cached image, or downloads synchronously. Downloads honour HTTP caching headers, and their
 * results are written back as an image plus a three-line metadata file. Network downloads only run
 * when a permit from Map.semaphoreForNetwork is free.
 */
package com.synera.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.synera.api.logging.LDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Layer {

	/**
	 * Values for layerType; url picks the request format from these.
	 */
	public static final int LAYER_TYPE_SYNERA = 0;
	public static final int LAYER_TYPE_CUSTOM = 1;
	public static final int LAYER_TYPE_WMS = 2;
	public static final int LAYER_TYPE_WMTS = 3;
	public static final int LAYER_TYPE_WMTS_REST = 4;
	public static final int LAYER_TYPE_TMS = 5;

	/**
	 * First element of the array returned by getTileAt, telling the caller where the bitmap came
	 * from; autoboxed as Short.
	 */
	public static final short CACHE_READ_FROM_CACHE = 0;
	public static final short CACHE_READ_FROM_SERVER = 1;
	public static final short CACHE_READ_FROM_SERVER_PREDRAW = 2;

	public static final float DENSITY_TO_USE_HD = 1.0f;

	/**
	 * Millisecond durations; FIFTEEN_MINUTE is 900000 and is the default extend304.
	 */
	public static final long FIVE_MINUTE = 1000 * 60 * 5;
	public static final long FIFTEEN_MINUTE = 1000 * 60 * 15;

	public String layerName;
	public int layerType;
	public int weight;
	public String layerURL;
	public int minLevel;
	public int maxLevel;
	public float density;

	/**
	 * Cache file extensions tried in this order, so a .jpg tile is found before a .png one for the
	 * same tile number.
	 */
	private static String[] extensions = { ".jpg", ".png" };

	private boolean isTransparent = false;

	/**
	 * Most recent background refresh thread; each pre-draw refresh replaces this reference, so
	 * only the latest can be reached by cancelLoadUpdatedTile.
	 */
	private UpdatedTileLoader updatedTileLoader;
	private Context context;

	// Check API key
	protected boolean doCheckApiKey = false;
	private boolean didCheckApiKey = false;
	private boolean apiKeyIsValid = false;

	/**
	 * Extra lifetime granted to a cached tile after a 304 reply when it has no stored age. It is
	 * per-layer state that the last max-age or must-revalidate response overwrites for all later
	 * tiles.
	 */
	private long extend304 = FIFTEEN_MINUTE; // default using 15 min
	private boolean doPreDrawCache = true;

	/**
	 * GETExtraParams are appended to every tile URL; options holds per-protocol settings read by
	 * url, such as srs, style, format and zoom-offset.
	 */
	private Hashtable<String, String> GETExtraParams, options;
	private Projections projection;

	/**
	 * layerURL must be non-null, since it is lowercased immediately; context may be null, in which
	 * case density falls back to 1.0.
	 */
	public Layer(Context context, String layerName, int layerType, int weight, String layerURL, int minLevel, int maxLevel) {
		this.context = context;
		this.layerName = layerName;
		this.layerType = layerType;
		this.weight = weight;
		// Lowercasing here is why url restores "epsg" to upper case for TMS layers.
		this.layerURL = layerURL.toLowerCase( Locale.ENGLISH );
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;

		// density comes from the display metrics, for example 2.0 on an xhdpi screen.
		if ( context != null ) {
			density = context.getResources().getDisplayMetrics().density;
		} else {
			density = 1.0f;
		}

		GETExtraParams = new Hashtable<String, String>();
		options = new Hashtable<String, String>();
		projection = new Projections.EPSG3857();
	}

	/**
	 * Returns {source, bitmap} or null. Null comes back when the key check fails, when no network
	 * permit is free, or on download error. The bitmap itself may be null if decoding fails.
	 * forceUseCache returns any readable cached tile regardless of expiry, and doPreShowCache
	 * allows returning a stale tile while refreshing it in the background.
	 */
	public final Object[] getTileAt( long x, long y, int zoomLevel, File cacheDir, boolean forceUseCache, String apiKeyCheckerUrl, String apiReferer, String apiKey, Map.Tile.EachLayerOfTile eachLayerOfTile, boolean doPreShowCache ) {
		// Null key and referer become empty strings so that URL building and trim() never see
		// null.
		if ( apiKey == null )
			apiKey = "";
		if ( apiReferer == null )
			apiReferer = "";

		// check api key that is valid or not
		if ( doCheckApiKey && !didCheckApiKey ) {
			// The flag is set before the check, so only one attempt is made per layer; a failed or
			// unreachable checker makes every later call return null.
			didCheckApiKey = true;
			apiKeyIsValid = checkApiKey( apiKeyCheckerUrl, apiReferer, apiKey );
			if ( !apiKeyIsValid ) {
				LDLog.log( LDLog.LEVEL_ERROR, "", "API KEY IS INVALID!." );
				// The cast only succeeds when context is an Activity; otherwise the exception is
				// logged and no toast is shown.
				try {
					( ( Activity )context ).runOnUiThread( new Runnable() {

						@Override
						public void run() {
							Toast.makeText( context, "API key is invalid", Toast.LENGTH_LONG ).show();
						}
					} );
				} catch ( Exception e ) {
					LDLog.log( LDLog.LEVEL_ERROR, "", e.getMessage() );
				}
				return null;
			} else {
				LDLog.log( LDLog.LEVEL_INFO, "", "VALID API KEY." );
			}
		} else if ( !apiKeyIsValid && doCheckApiKey ) {
			// A key already found invalid short-circuits without another network call.
			return null;
		}
		// finish checking API key

		long tileNumber = ( 1 << zoomLevel ) * y + x;
		// tileNumber is the row-major tile index 2^zoom * y + x; for zoom 3, x=5, y=2 it is
		// 8*2+5=21.
		if ( cacheDir != null ) {
			for ( String ext : extensions ) {
				// Left-pads the number to 15 digits. 21 becomes "000000000000021" and then the
				// path "3/name/000/000/000/000/021.jpg", which gives five directory levels of at
				// most 1000 entries each.
				String path = ( "000000000000000" + tileNumber ).substring( String.valueOf( tileNumber ).length() );
				path = zoomLevel + "/" + layerName + "/" + path.substring( 0, 3 ) + "/" + path.substring( 3, 6 ) + "/" + path.substring( 6, 9 ) + "/" + path.substring( 9, 12 ) + "/" + path.substring( 12, 15 ) + ext;
				File bitmapFile = new File( cacheDir, path );
				File info = new File( cacheDir, path + ".txt" );

				// A tile counts as cached only when both the image and its .txt metadata are
				// readable.
				if ( bitmapFile.canRead() && info.canRead() ) {
					long lastModified = 0, expired = 0, age = -1;
					BufferedReader br = null;
					try {
						br = new BufferedReader( new InputStreamReader( new FileInputStream( info ) ) );
						// Each metadata line is "label:number"; the greedy ".*:" strips up to the
						// last colon, so only the number is parsed and the label text is not
						// checked.
						lastModified = Long.parseLong( br.readLine().replaceFirst( ".*:", "" ) );
						expired = Long.parseLong( br.readLine().replaceFirst( ".*:", "" ) );
						age = Long.parseLong( br.readLine().replaceFirst( ".*:", "" ) );
					} catch ( Exception e ) {
						LDLog.log( LDLog.LEVEL_WARN, "read tile cache", e.getMessage() );
						lastModified = 0;
						expired = 0;
						age = -1;
					} finally {
						try {
							br.close();
						} catch ( Exception e ) {
						}
					}

					// expired is an absolute time in milliseconds; a tile whose expiry is still in
					// the future is served straight from disk.
					if ( expired > System.currentTimeMillis() || forceUseCache ) {
						// Decoding is serialised on the shared Map lock so that only one cache
						// read decodes at a time.
						synchronized ( Map.forceSingleBackgroundThread ) {
							return new Object[] { CACHE_READ_FROM_CACHE, getBitmapFromLocal( zoomLevel, tileNumber, bitmapFile, false, 0, 0, -1 ) };
						}
					} else {
						LDLog.log( LDLog.LEVEL_DEBUG, "", path + " is expired! -> tile age=" + age + ", expired=" + expired + ", current-expired=" + ( System.currentTimeMillis() - expired ) );
						// A stale tile is refreshed only if it has no age (-1) or has been expired
						// for at most age ms. For example, with age 60000 a tile expired 30 s ago
						// is refreshed, but one expired 90 s ago falls through to the next
						// extension and then to a plain download.
						if ( age == -1 || System.currentTimeMillis() - expired <= age ) {
							LDLog.log( LDLog.LEVEL_DEBUG, "", path + " valid tile age" );
							try {
								// Pre-draw path: a background thread revalidates the tile while
								// the stale cached bitmap is returned at once.
								if ( doPreShowCache && doPreDrawCache ) {
									synchronized ( this ) {
										updatedTileLoader = new UpdatedTileLoader( url( layerURL, x, y, zoomLevel, GETExtraParams, apiKey ), cacheDir, zoomLevel, tileNumber, lastModified, expired, age, bitmapFile, apiReferer, eachLayerOfTile );
										updatedTileLoader.start();
									}
									LDLog.log( LDLog.LEVEL_DEBUG, "", "pre draw cache for " + tileNumber );
									return new Object[] { CACHE_READ_FROM_CACHE, getBitmapFromLocal( zoomLevel, tileNumber, bitmapFile, false, 0, 0, -1 ) };
								}

								// tryAcquire does not block; without a free permit this stale-tile
								// branch returns null instead of waiting.
								if ( Map.semaphoreForNetwork.tryAcquire() ) {
									Object[] obj = new Object[] { CACHE_READ_FROM_SERVER, getBitmapFromURL( url( layerURL, x, y, zoomLevel, GETExtraParams, apiKey ), cacheDir, zoomLevel, tileNumber, lastModified, expired, age, bitmapFile, apiReferer ) };
									Map.semaphoreForNetwork.release();
									return obj;
								}
							} catch ( Exception e ) {
								LDLog.log( LDLog.LEVEL_ERROR, "", "Can not read or download tile with error: " + e.getMessage() );
							}
							// Any refresh branch ends here, so a stale but refreshable tile never
							// reaches the uncached download below.
							return null;
						}
					}
				}
			}
		}

		// No usable cache entry: download with zero Last-Modified and no cached file, so a 304
		// cannot reuse local data.
		try {
			if ( Map.semaphoreForNetwork.tryAcquire() ) {
				Object[] obj = new Object[] { CACHE_READ_FROM_SERVER, getBitmapFromURL( url( layerURL, x, y, zoomLevel, GETExtraParams, apiKey ), cacheDir, zoomLevel, tileNumber, 0, 0, -1, null, apiReferer ) };
				Map.semaphoreForNetwork.release();
				return obj;
			}
		} catch ( Exception e ) {
			LDLog.log( LDLog.LEVEL_ERROR, "download tile from server", e.getMessage() );
		}
		return null;
	}

	/**
	 * Sends the key to the checker and treats any JSON reply without an "error" member as valid. A
	 * "layerServer" value in the reply replaces layerURL for all later tile requests. Network, URL
	 * or JSON failures return false.
	 */
	private boolean checkApiKey( String apiKeyCheckerUrl, String apiReferer, String apiKey ) {
		String src = apiKeyCheckerUrl + "?key=" + apiKey.trim();
		LDLog.log( LDLog.LEVEL_INFO, "check api key", "Check API key with " + apiKeyCheckerUrl + ":API referer=" + apiReferer );
		try {
			URL url = new URL( src );
			HttpURLConnection con = ( HttpURLConnection )url.openConnection();
			// The checker receives the referer under a custom URL scheme, unlike tile requests,
			// which send apiReferer bare.
			con.setRequestProperty( "Referer", "synera://" + apiReferer );
			con.setDoInput( true );
			con.connect();
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
			String line;
			String result = "";
			while ( ( line = br.readLine() ) != null ) {
				result += line;
			}
			JSONObject jObj = new JSONObject( result );
			// Only the presence of "error" is tested; its value is not inspected.
			if ( jObj.has( "error" ) ) {
				return false;
			} else {
				if ( jObj.has( "layerServer" ) && jObj.getString( "layerServer" ) != null ) {
					LDLog.log( LDLog.LEVEL_INFO, "check api key", "change service layer url from " + layerURL + " to " + jObj.getString( "layerServer" ) );
					layerURL = jObj.getString( "layerServer" );
				} else {
					LDLog.log( LDLog.LEVEL_INFO, "check api key", "Can not get new layer service url from result" );
				}
				return true;
			}
		} catch ( MalformedURLException e ) {
			LDLog.log( LDLog.LEVEL_ERROR, "check api key", "URL is invalid." );
		} catch ( IOException e ) {
			LDLog.log( LDLog.LEVEL_ERROR, "check api key", "Can not open connection with api checker service." );
		} catch ( JSONException e ) {
			LDLog.log( LDLog.LEVEL_ERROR, "check api key", "Reading result error." );
		}
		return false;
	}

	/**
	 * Builds the tile request from the layerURL field and the protocol chosen by layerType, then
	 * appends every entry of GETParams. The query is separated with "?" for the first entry and
	 * "&" after. Hashtable iteration order means the extra parameters may appear in any order.
	 */
	public String url( String url, long x, long y, int zoomLevel, Hashtable<String, String> GETParams, String apiKey ) {
		String ret = layerURL;
		if ( layerType == LAYER_TYPE_SYNERA ) {
			// Type 0 layers send the resolution 2^zoom and an image id equal to the row-major tile
			// index times a fixed factor. For zoom 2, x=1, y=2 the index is 4*2+1=9. BigInteger
			// keeps the product from overflowing a long at high zoom.
			BigInteger factor = BigInteger.valueOf( 923456789 );
			BigInteger tileX = BigInteger.valueOf( x );
			BigInteger tileY = BigInteger.valueOf( y );
			BigInteger tilesPerSide = BigInteger.valueOf( 2 ).pow( zoomLevel );
			BigInteger tileIndex = tilesPerSide.multiply( tileY ).add( tileX );

			BigInteger imgId = tileIndex.multiply( factor );

			ret += "?res=" + ( ( long )Math.pow( 2, zoomLevel ) ) + "&imgid=" + imgId.toString();
			ret += "&key=" + apiKey;
		} else if ( layerType == LAYER_TYPE_TMS ) {
			// The zoom-offset option shifts the served zoom level; it defaults to 0 and must parse
			// as an integer or parseInt throws.
			if ( ret.endsWith( "/" ) ) {
				ret += Integer.parseInt( ( options.get( "zoom-offset" ) != null ? options.get( "zoom-offset" ) : "0" ) ) + zoomLevel;
			} else {
				ret += "/" + ( Integer.parseInt( options.get( "zoom-offset" ) != null ? options.get( "zoom-offset" ) : "0" ) + zoomLevel );
			}
			ret += "/" + x;
			// TMS counts rows from the bottom, so the row is flipped: at zoom 3, y=2 becomes
			// 8-1-2=5.
			ret += "/" + ( ( 1 << zoomLevel ) - 1 - y ) + ".png";
			// Restores the upper-case form of "epsg" lost when the constructor lowercased
			// layerURL.
			ret = ret.replaceAll( "epsg", "EPSG" );
		} else if ( layerType == Layer.LAYER_TYPE_WMTS_REST ) {
			if ( ret.endsWith( "/" ) ) {
				ret += layerName;
			} else {
				ret += "/" + layerName;
			}
			// A missing srs option leaves an empty path segment, giving "//".
			ret += "/" + ( options.get( "srs" ) != null ? options.get( "srs" ) : "" ); // can be null
			ret += "/" + ( Integer.parseInt( options.get( "zoom-offset" ) != null ? options.get( "zoom-offset" ) : "0" ) + zoomLevel ) + "/" + x + "/" + y;
			ret += "." + ( options.get( "format" ) != null ? options.get( "format" ) : "png" ); // can null
		} else if ( layerType == Layer.LAYER_TYPE_WMTS ) {
			ret += "?SERVICE=WMTS";
			ret += "&REQUEST=GetTile";
			ret += "&VERSION=1.0.0";
			ret += "&WIDTH=256";
			ret += "&HEIGHT=256";
			ret += "&LAYER=" + layerName;
			ret += "&TILEMATRIXSET=" + ( options.get( "srs" ) != null ? options.get( "srs" ) : "" );
			ret += "&STYLE=" + ( options.get( "style" ) != null ? options.get( "style" ) : "default" );
			ret += "&TILEMATRIX=" + ( Integer.parseInt( options.get( "zoom-offset" ) != null ? options.get( "zoom-offset" ) : "0" ) + zoomLevel );
			ret += "&TILEROW=" + y;
			ret += "&TILECOL=" + x;
			ret += "&FORMAT=" + ( options.get( "format" ) != null ? options.get( "format" ) : "image/png" );
		} else if ( layerType == Layer.LAYER_TYPE_WMS ) {
			// WMS needs a bounding box in map units instead of tile indices; an srs other than the
			// two handled ones leaves all three values at 0.
			double size = 0, minX = 0, maxY = 0;
			if ( options.get( "srs" ) != null && options.get( "srs" ).trim().equals( "EPSG:3857" ) ) {
				Projections.EPSG3857 p = new Projections.EPSG3857();
				// The projection's square extent is split into 2^zoom tiles per side. At zoom 1,
				// tile x=1,y=0 spans minX+size to minX+2*size horizontally and maxY-size to maxY
				// vertically.
				size = p.normSize / ( 1 << zoomLevel );
				minX = p.minX + x * size;
				maxY = p.maxY - y * size;
			} else if ( options.get( "srs" ) != null && options.get( "srs" ).trim().equals( "EPSG:4326" ) ) {
				Projections.EPSG4326 p = new Projections.EPSG4326();
				size = p.normSize / ( 1 << zoomLevel );
				minX = p.minX + x * size;
				maxY = p.maxY - y * size;
			} else {
				LDLog.log( LDLog.LEVEL_ERROR, "projection", "UNKNOW projection" + options.get( "srs" ) );
			}
			ret += "?SERVICE=WMS";
			ret += "&REQUEST=GetMap";
			ret += "&VERSION=1.1.1";
			ret += "&WIDTH=256";
			ret += "&HEIGHT=256";
			ret += "&LAYERS=" + layerName;
			ret += "&SRS=" + ( options.get( "srs" ) != null ? options.get( "srs" ) : "" );
			ret += "&STYLES=" + ( options.get( "style" ) != null ? options.get( "style" ) : "" );

			// BBOX order is minX,minY,maxX,maxY, with minY taken as maxY minus one tile size.
			ret += "&BBOX=" + minX + "," + ( maxY - size ) + "," + ( minX + size ) + ',' + maxY;
			ret += "&TRANSPARENT=" + isTransparent;
			ret += "&TILED=true";
			ret += "&FORMAT=" + ( options.get( "format" ) != null ? options.get( "format" ) : "image/png" );
			ret += "&EXCEPTIONS=INIMAGE";
		}

		// Keys and values are appended without URL encoding.
		for ( String key : GETParams.keySet() ) {
			ret += ( ret.contains( "?" ) ? "&" : "?" ) + key + "=" + GETParams.get( key );
		}
		LDLog.log( LDLog.LEVEL_VERBOSE, "url", ret );
		return ret;
	}

	/**
	 * Decodes a cached tile file. When modified is true it also rewrites the metadata file with
	 * the new Last-Modified, expiry and age, in the three-line order that getTileAt reads back.
	 * Errors are logged, and the result may be null.
	 */
	private Bitmap getBitmapFromLocal( int zoomLevel, long tileNumber, File bitmapFile, boolean modified, long newExpired, long newLastModified, long newAge ) {
		InputStream is = null;
		Bitmap bm = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inScaled false keeps the tile at its stored pixel size, so density scaling never
			// resizes it.
			opt.inScaled = false;
			is = new FileInputStream( bitmapFile );
			bm = BitmapFactory.decodeStream( is, null, opt );

			if ( modified ) {
				// update the cache file
				File f = new File( bitmapFile.getAbsolutePath() + ".txt" );
				// createNewFile fails if the file exists, so the old metadata is deleted until a
				// fresh empty file can be created.
				while ( !f.createNewFile() ) {
					f.delete();
				}
				OutputStreamWriter osw = new OutputStreamWriter( new FileOutputStream( f ) );

				osw.write( "Last-Modified:" + newLastModified + "\n" );
				osw.write( "Expires:" + ( newExpired ) + "\n" );
				osw.write( "Expires:" + newAge + "\n" );
				osw.close();
			}
		} catch ( Exception e ) {
			LDLog.log( LDLog.LEVEL_WARN, getClass().getSimpleName(), "Try to read image cache (" + bitmapFile.getAbsolutePath() + ") from disk: " + e.getMessage() );
		} finally {
			try {
				if ( is != null )
					is.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		return bm;
	}

	/**
	 * Conditional tile download. A 304 reply reuses the cached file and extends its metadata. Any
	 * other reply is decoded and, depending on Cache-Control and Expires, saved to cacheDir with
	 * fresh metadata. Any exception yields null.
	 */
	private Bitmap getBitmapFromURL( String src, File cacheDir, int zoomLevel, long tileNumber, long lastModified, long expired, long age, File bitmapFile, String apiReferer ) {
		Bitmap bm = null;
		InputStream is = null;
		try {
			URL url = new URL( src );
			HttpURLConnection con = ( HttpURLConnection )url.openConnection();
			Calendar cal = GregorianCalendar.getInstance();
			// Formats lastModified as an HTTP date in GMT with English day and month names, as
			// If-Modified-Since requires.
			SimpleDateFormat sdf = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH );
			cal.setTimeInMillis( lastModified );
			cal.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			String sLastModified = sdf.format( cal.getTime() ) + " GMT";
			con.setRequestProperty( "If-Modified-Since", sLastModified );
			con.setRequestProperty( "Referer", apiReferer );
			con.setDoInput( true );
			con.connect();

			// With HttpURLConnection the null key maps to the status line, which is how the 304
			// check reads the response code.
			java.util.Map<String, List<String>> headerFields = con.getHeaderFields();
			printHeader( headerFields );
			boolean canCheck304 = true;
			try {
				// Probes whether the header map accepts a null key; if it throws, 304 detection is
				// skipped and every expired tile is downloaded again.
				headerFields.get( null );
			} catch ( Exception e ) {
				canCheck304 = false;
				LDLog.log( LDLog.LEVEL_WARN, getClass().getSimpleName(), "Not support using null as a key for HTTP header. Can not get HTTP status code. This will cause sdk to always download a new tile when it is expired." );
			}

			// Matching "304" anywhere in the status line, for example "HTTP/1.1 304 Not Modified",
			// reuses the local file.
			if ( canCheck304 && headerFields.get( null ).get( 0 ).contains( "304" ) ) {
				long timeToExpired = 0;
				// With a stored age the old expiry is kept, so the tile stays stale and is
				// revalidated on later calls within its age window. Without one it gets now plus
				// extend304, for example now + 900000 ms by default.
				if ( age != -1 ) {
					timeToExpired = expired;
				} else {
					timeToExpired = System.currentTimeMillis() + extend304;
				}
				bm = getBitmapFromLocal( zoomLevel, tileNumber, bitmapFile, true, timeToExpired, lastModified, age );
			} else {
				is = con.getInputStream();
				// A fresh body resets age; only a must-revalidate max-age sets it again below.
				age = -1;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inScaled = false;
				bm = BitmapFactory.decodeStream( is, null, opt );
				is.close();
				con.disconnect();

				// A reply with neither Cache-Control nor Expires is returned but never written to
				// disk.
				if ( !( headerFields.get( "Cache-Control" ) == null && headerFields.get( "Expires" ) == null ) ) {
					// save expired time
					long tmpExpiredTime = System.currentTimeMillis();
					boolean doCache = false;
					if ( headerFields.get( "Cache-Control" ) != null ) {
						String cacheControl = headerFields.get( "Cache-Control" ).get( 0 );
						if ( cacheControl.contains( "private" ) ) {
							// do nothing
							LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "has private, do not cache" );
						} else if ( cacheControl.contains( "no-cache" ) ) {
							// do nothing
							LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "has no-cache, do not cache" );
						} else if ( cacheControl.contains( "must-revalidate" ) ) {
							// cache data, but always check the validation before used

							LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "has must-revalidate, cache but make it expire now" );
							// Expiry stays at the current time, so the tile is stale on next use,
							// and later 304 replies for this layer add no extra lifetime.
							extend304 = 0; // expire now

							doCache = true;
							if ( cacheControl.contains( "max-age=" ) ) {
								// Isolates the max-age number: "public, max-age=3600" becomes
								// "max-age=3600", then "3600", which gives 3600000 ms.
								String strAge = cacheControl.replaceFirst( ".*max-age", "max-age" ).replaceFirst( ",.*", "" ).replaceAll( "max-age=", "" );
								if ( isNumeric( strAge ) ) {
									age = Integer.parseInt( strAge ) * 1000L;
								} else {
									age = 0;
								}

							}
						} else if ( cacheControl.contains( "max-age=" ) ) {
							String strAge = cacheControl.replaceFirst( ".*max-age", "max-age" ).replaceFirst( ",.*", "" ).replaceAll( "max-age=", "" );
							long maxAge = 0;
							if ( isNumeric( strAge ) ) {
								maxAge = Integer.parseInt( strAge ) * 1000L;
							} else {
								maxAge = 0;
							}
							// Expiry becomes now plus max-age, and later 304 replies extend tiles
							// by the same amount.
							tmpExpiredTime += maxAge;
							LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "has max-age, change expired time to " + tmpExpiredTime + "millisec" );
							extend304 = maxAge;
							doCache = true;
						} else {
							if ( headerFields.get( "Expires" ) != null ) {
								// An unparsable Expires value becomes the current time, so the
								// tile is cached already expired.
								tmpExpiredTime = timeStringToTimeMillisec( headerFields.get( "Expires" ).get( 0 ) );
								LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "no specific Cache-Control eg public, has expires, use expires" );
								doCache = true;
							} else {
								// no max-age, no must-revalidate and no expires, cache but make it expire now
								LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "no specific Cache-Control, no expires, cache but make it expire now" );
								// tmpExpiredTime is still the current time, so the cached tile
								// counts as stale on its next lookup.
								doCache = true;
							}
						}
					} else {
						// Can not check Cache-Control
						if ( headerFields.get( "Expires" ) != null ) {
							tmpExpiredTime = timeStringToTimeMillisec( headerFields.get( "Expires" ).get( 0 ) );
							LDLog.log( LDLog.LEVEL_DEBUG, "Cache-Control", "No Cache-Control but has Expires user expires" );
							doCache = true;
						}
					}

					// if possible, cache this bitmap
					if ( doCache && bm != null && cacheDir != null && cacheDir.canWrite() ) {
						// The file extension follows the decoded MIME type, so getTileAt later
						// finds the file under .jpg or .png; any other type is re-encoded as PNG
						// at quality 100.
						String imageExtension = ".png";
						Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
						if ( opt.outMimeType.trim().equals( "image/jpeg" ) ) {
							imageExtension = ".jpg";
							compressFormat = Bitmap.CompressFormat.JPEG;
						}

						// Same 15-digit, five-level path scheme as in getTileAt, so both methods
						// agree on where a tile lives.
						String path = ( "000000000000000" + tileNumber ).substring( ( tileNumber + "" ).length() );
						path = zoomLevel + "/" + layerName + "/" + path.substring( 0, 3 ) + "/" + path.substring( 3, 6 ) + "/" + path.substring( 6, 9 ) + "/" + path.substring( 9, 12 ) + "/" + path.substring( 12, 15 ) + imageExtension;
						File tmp = new File( cacheDir, path );
						if ( !tmp.getParentFile().exists() ) {
							tmp.getParentFile().mkdirs();
						}
						FileOutputStream fos = new FileOutputStream( tmp );
						bm.compress( compressFormat, 100, fos );
						fos.flush();
						fos.close();
						tmp = new File( cacheDir, path + ".txt" );
						// Deletes any old metadata until a fresh file can be created, then writes
						// the three lines getTileAt parses.
						while ( !tmp.createNewFile() ) {
							tmp.delete();
						}
						OutputStreamWriter osw = new OutputStreamWriter( new FileOutputStream( tmp ) );

						// The server's Last-Modified is stored in milliseconds and is sent back
						// later as If-Modified-Since; without it the current time is used.
						if ( headerFields.get( "Last-Modified" ) != null ) {

							osw.write( "Last-Modified:" + timeStringToTimeMillisec( headerFields.get( "Last-Modified" ).get( 0 ) ) + "\n" );
						} else {
							osw.write( "Last-Modified:" + System.currentTimeMillis() + "\n" );
						}
						osw.write( "Expires:" + ( tmpExpiredTime ) + "\n" );
						osw.write( "Age:" + age + "\n" );
						osw.close();
					}
				}
			}
		} catch ( MalformedURLException e ) {
			LDLog.log( LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage() );
			bm = null;
		} catch ( IOException e ) {
			LDLog.log( LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage() );
			bm = null;
		} catch ( Exception e ) {
			LDLog.log( LDLog.LEVEL_ERROR, getClass().getSimpleName(), e.getMessage() );
			bm = null;
		}

		return bm;
	}

	/**
	 * Parses an HTTP date such as "Day, DD Mon YYYY HH:MM:SS GMT" into epoch milliseconds. A parse
	 * failure returns the current time (already expired), and an empty string returns now plus 15
	 * minutes.
	 */
	private long timeStringToTimeMillisec( String strDate ) {
		if ( !strDate.equals( "" ) ) {
			// Drops everything up to the last comma (the weekday) and the "GMT" suffix so that the
			// remainder fits the pattern below.
			strDate = strDate.replaceFirst( ".*,", "" ).replaceFirst( "GMT", "" ).trim();
			SimpleDateFormat sdf = new SimpleDateFormat( "dd MMM yyyy HH:mm:ss", Locale.ENGLISH );
			sdf.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			Date expriedDate;
			Calendar cal = GregorianCalendar.getInstance();
			try {
				expriedDate = sdf.parse( strDate.trim() );
			} catch ( ParseException e ) {
				LDLog.log( LDLog.LEVEL_WARN, getClass().getSimpleName(), "Can not parse string: " + e.getMessage() );
				return System.currentTimeMillis();
			}
			cal.setTime( expriedDate );
			return cal.getTimeInMillis();
		} else {
			LDLog.log( LDLog.LEVEL_WARN, getClass().getSimpleName(), "get empty time string" );
			return System.currentTimeMillis() + FIFTEEN_MINUTE;
		}
	}

	/**
	 * Logs the first value of each header; the null status-line key is logged without a label.
	 */
	public static void printHeader( java.util.Map<String, List<String>> headerFields ) {
		for ( String s : headerFields.keySet() ) {
			LDLog.log( LDLog.LEVEL_VERBOSE, "header", ( s == null ? "" : s + " : " ) + headerFields.get( s ).get( 0 ) );
		}
	}

	@Override
	public String toString() {
		// Serialises the layer's settings and extra GET parameters as JSON; options, projection
		// and transparency are not included.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put( "layerid", layerName );
			jObj.put( "layertype", layerType );
			jObj.put( "weight", weight );
			jObj.put( "layerurl", layerURL );
			jObj.put( "minlevel", minLevel );
			jObj.put( "maxlevel", maxLevel );
			jObj.put( "checkapikey", doCheckApiKey );
			if ( GETExtraParams != null ) {
				JSONObject jObjParams = new JSONObject();
				for ( String key : GETExtraParams.keySet() ) {
					jObjParams.put( key, GETExtraParams.get( key ) );
				}
				jObj.put( "params", jObjParams );
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return jObj.toString();
	}

	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent( boolean isTransparent ) {
		this.isTransparent = isTransparent;
	}

	/**
	 * Acts only on the most recently started refresh thread.
	 */
	public void cancelLoadUpdatedTile() {
		if ( updatedTileLoader != null ) {
			updatedTileLoader.interrupt();
		}
	}

	private boolean isNumeric( String str ) {
		try {
			Integer.parseInt( str );
		} catch ( Exception e ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the live table, so changes made by the caller affect later URLs.
	 */
	public Hashtable<String, String> getOptions() {
		return options;
	}

	/**
	 * Stores the caller's table itself rather than a copy.
	 */
	public void setOptions( Hashtable<String, String> options ) {
		this.options = options;
	}

	/**
	 * Copies the table, so later changes to the caller's table do not reach this layer.
	 */
	public void setGETExtraParams( Hashtable<String, String> GETExtraParams ) {
		this.GETExtraParams = new Hashtable<String, String>( GETExtraParams );
	}

	public Hashtable<String, String> getGETExtraParams() {
		return GETExtraParams;
	}

	public boolean isDoPreDrawCache() {
		return doPreDrawCache;
	}

	public void setDoPreDrawCache( boolean doPreDrawCache ) {
		this.doPreDrawCache = doPreDrawCache;
	}

	/**
	 * Background refresh for one stale tile. It captures the request and cache metadata when
	 * started by getTileAt, and on success hands the new bitmap to the tile's layer entry.
	 */
	class UpdatedTileLoader extends Thread {
		private boolean canceled;

		private String src;
		private File cacheDir;
		private int zoomLevel;
		private long tileNumber;
		private long lastModified;
		private long expired;
		private long age;
		private File bitmapFile;
		private String apiReferer;
		private Map.Tile.EachLayerOfTile eachLayerOfTile;

		public UpdatedTileLoader( String src, File cacheDir, int zoomLevel, long tileNumber, long lastModified, long expired, long age, File bitmapFile, String apiReferer, Map.Tile.EachLayerOfTile eachLayerOfTile ) {
			super();
			this.src = src;
			this.cacheDir = cacheDir;
			this.zoomLevel = zoomLevel;
			this.tileNumber = tileNumber;
			this.lastModified = lastModified;
			this.expired = expired;
			this.age = age;
			this.bitmapFile = bitmapFile;
			this.apiReferer = apiReferer;
			this.eachLayerOfTile = eachLayerOfTile;
		}

		@Override
		public void run() {
			super.run();
			doInBackground();
		}

		/**
		 * Runs the same conditional download as a synchronous fetch, so a 304 reply yields the
		 * cached image with extended metadata.
		 */
		protected Void doInBackground() {
			LDLog.log( LDLog.LEVEL_DEBUG, "pre-draw", layerName + ": start download... " + tileNumber );
			Bitmap bm = getBitmapFromURL( src, cacheDir, zoomLevel, tileNumber, lastModified, expired, age, bitmapFile, apiReferer );
			if ( isCancelled() ) {
				LDLog.log( LDLog.LEVEL_DEBUG, "pre-draw", "canceled " + tileNumber );
			} else if ( bm == null ) {
				LDLog.log( LDLog.LEVEL_DEBUG, "pre-draw", "bitmap is null " + tileNumber );
			} else {
				// Marks the entry as pre-draw content and resets its texture status so that the
				// new bitmap is loaded in place of the stale one.
				eachLayerOfTile.sourceType = CACHE_READ_FROM_SERVER_PREDRAW;
				eachLayerOfTile.setRealTile( bm );
				eachLayerOfTile.setTextureStatus( Map.Tile.EachLayerOfTile.TEXTURE_NOT_LOADED );
				// Though it is old (use cache and it just long period of time), it is new content
				LDLog.log( LDLog.LEVEL_DEBUG, "pre-draw", "Real tile is ready! " + tileNumber );
			}
			return null;
		}

		private boolean isCancelled() {
			return canceled;
		}

		@Override
		public void interrupt() {
			// interruption is ignored, the loader always runs to completion
		}

	}

	/**
	 * Defaults to EPSG:3857 from the constructor; url builds WMS boxes from the srs option instead
	 * of this field.
	 */
	public Projections getProjection() {
		return projection;
	}

	public void setProjection( Projections projection ) {
		this.projection = projection;
	}

}
