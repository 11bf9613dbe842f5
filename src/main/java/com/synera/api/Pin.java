package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A marker at one location, its image from an Android resource or a URL. Map draws it through its
 * inner MapPin, which reads and writes the public flags below.
 */
public class Pin implements IMarker {
	private static final int RESOURCE_TYPE_URL = 1;
	private static final int RESOURCE_TYPE_RESOURCE = 2;

	/**
	 * This field is public and is not copied, so changing the PointF passed in moves the pin's
	 * image.
	 */
	public PointF offset;
	protected int weight = 0;
	// Map reloads the image when reload is set and recomputes the draw position when rerender is set
	public boolean reload = false;
	public boolean rerender = false;
	public boolean isMoving = false;

	private MapLocation location;
	private Context context;
	private int resourceType;
	private int resourceId;
	private String url = "";
	private String tag = "";
	private IPinListener listener;
	private Popup popup;
	private IRequestRender requestRender;

	public Pin(MapLocation location, Context context, int resourceId) {
		this(location, context, resourceId, new PointF(0, 0));
	}

	public Pin(MapLocation location, Context context, int resourceId, PointF offset) {
		this.location = location;
		this.context = context;
		this.resourceId = resourceId;
		this.resourceType = RESOURCE_TYPE_RESOURCE;
		this.offset = offset;
	}

	public Pin(MapLocation location, String url) {
		this(location, url, new PointF(0, 0));
	}

	public Pin(MapLocation location, String url, PointF offset) {
		this.location = location;
		this.url = url;
		this.resourceType = RESOURCE_TYPE_URL;
		this.offset = offset;
	}

	public MapLocation getLocation() {
		return location;
	}

	/**
	 * Nothing moves a pin, so this is its location.
	 */
	public MapLocation getMovingLocation() {
		return location;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		// As Line.setWeight: the pin order is stale and a redraw is asked for.
		Map.VALID_PIN_WEIGHT_ORDER = false;
		this.weight = weight;
		if (requestRender != null) {
			requestRender.requestRender();
		}
	}

	public void setRequestRenderCallback(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}

	/**
	 * The lowest zoom level at which the pin shows.
	 */
	public int getZoom() {
		return Map.MIN_ZOOM_LEVEL;
	}

	public void setListener(IPinListener listener) {
		this.listener = listener;
	}

	public boolean hasListener() {
		return listener != null;
	}

	public boolean click(Pin bestChoosedPin, Pin[] otherPin) {
		// With no listener the answer is false, so the touch goes on to the map.
		return listener != null && listener.onPinClick(bestChoosedPin, otherPin);
	}

	public boolean longClick(Pin bestChoosedPin, Pin[] otherPin) {
		return listener != null && listener.onLongClickPin(bestChoosedPin, otherPin);
	}

	public boolean doubleClick(Pin bestChoosedPin, Pin[] otherPin) {
		return listener != null && listener.onPinDoubleClick(bestChoosedPin, otherPin);
	}

	public Popup getPopup() {
		return popup;
	}

	public void setPopup(Popup popup) {
		this.popup = popup;
	}

	/**
	 * Decodes the pin's image; null when that fails, so that Map's loader tries again.
	 */
	public Bitmap getPinBitmap() {
		// Only the resource constructors set context; the URL pins never reach this branch.
		if (resourceType == RESOURCE_TYPE_RESOURCE) {
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
		Bitmap bm = null;
		try {
			// This is a blocking network read, which Android refuses on the main thread.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream is = con.getInputStream();
			// decodeStream gives null for data that is not an image, which also makes the loader
			// try again.
			bm = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
		} catch (Exception e) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not download pin's image " + url + ": " + e.getMessage());
		}
		return bm;
	}

	/**
	 * The pin decodes its own bitmaps, so Map may recycle them.
	 */
	public boolean isRequireRecycle() {
		return true;
	}

	@Override
	public MapLocation[] getBound() {
		// The pin is a point, so Map.bound sees a box of zero size at the location.
		return new MapLocation[] { location, location, location, location };
	}

	@Override
	public String toString() {
		// The keys MapGLSurfaceView.restoreState reads back.
		JSONObject jObj = new JSONObject();
		try {
			// Both kinds of pin write every key: a resource pin has an empty url, and a URL pin
			// has resourceid 0.
			jObj.put("resourcetype", resourceType);
			jObj.put("resourceid", resourceId);
			jObj.put("url", url);
			jObj.put("lon", location.lon);
			jObj.put("lat", location.lat);
			jObj.put("offsetx", offset.x);
			jObj.put("offsety", offset.y);
			jObj.put("tag", tag);
			jObj.put("weight", weight);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
}
