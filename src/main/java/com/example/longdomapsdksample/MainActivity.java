/*
 * Sample screen that hosts a map view, registers itself as the map's listener, and drives the map
 * from an options menu and two zoom buttons. The map object arrives later in onMapCreated and is
 * kept in a field that the menu, zoom and location callbacks then use. Two tile layers are built
 * in onCreate but attached only when chosen from the menu. A current-location request from the
 * menu is answered in onGetCurrentLocation and cancelled in onPause.
 */
package com.example.longdomapsdksample;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.synera.api.IMapListener;
import com.synera.api.IPinListener;
import com.synera.api.Layer;
import com.synera.api.Line;
import com.synera.api.SyneraLayer;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.synera.api.Pin;
import com.synera.api.type.MapLocation;

public class MainActivity extends Activity implements IMapListener,
		View.OnClickListener {
	private MapGLSurfaceView mapGLSurfaceView;
	/**
	 * Null until onMapCreated assigns it; onPause checks for that before use.
	 */
	private Map map;
	private Button btZoomIn, btZoomOut;
	private Layer gistdaFlood2013, gray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mapGLSurfaceView = (MapGLSurfaceView) findViewById(R.id.mapview);
		// With the listener registered, onMapCreated supplies the map, so nothing in onCreate
		// touches map.
		mapGLSurfaceView.setListener(this);

		// Arguments after the context are mode, weight, minimum level and maximum level; this
		// overlay gets weight 0 and levels 1 to 20, and is marked transparent before it is added.
		gistdaFlood2013 = new SyneraLayer(this, "gistda_flood_2013", 0, 1, 20);
		gistdaFlood2013.setTransparent(true);

		gray = new SyneraLayer(this, "gray", 10, 1, 20);

		btZoomIn = (Button) findViewById(R.id.btZoomIn);
		btZoomOut = (Button) findViewById(R.id.btZoomOut);
		btZoomIn.setOnClickListener(this);
		btZoomOut.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add menu items
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every item handled here; only unknown ids fall back to the superclass
		// result.
		boolean b = true;
		int id = item.getItemId();
		if (id == R.id.addPin) {
			// add pin at current center
			final Pin pin = new Pin(map.getLocation(), this,
					R.drawable.pin_mark);
			// The listener captures the final pin, so a long press removes exactly this pin and a
			// tap recenters the map on it.
			pin.setListener(new IPinListener() {
				@Override
				public boolean onLongClickPin(Pin bestChoosedPin,
						Pin[] otherPin) {
					// remove this pin when clicked and hold
					map.removePin(pin);
					return false;
				}

				@Override
				public boolean onPinDoubleClick(Pin bestChoosedPin,
						Pin[] otherPin) {
					return false;
				}

				@Override
				public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin) {
					// set location
					map.setLocation(pin.getLocation(), true);
					return false;
				}

			});
			map.pushPin(pin);
		} else if (id == R.id.addLine) {
			// add a line
			MapLocation[] lineLocations = new MapLocation[2];
			// Two endpoints give one segment; longitude comes first, then latitude, as Line also
			// builds MapLocation(lon, lat).
			lineLocations[0] = new MapLocation(100.293086, 20.39411);
			lineLocations[1] = new MapLocation(100.838969, 6.53441);
			Line line = new Line(lineLocations);
			line.setWidth(10);
			map.addLine(line);
		} else if (id == R.id.addLayer) {
			// add a layer
			map.addLayer(gistdaFlood2013);
		} else if (id == R.id.changeBase) {
			// change base
			map.setBase(gray);
		} else if (id == R.id.clearCache) {
			// clear caches
			map.clearCache(true, null);
		} else if (id == R.id.getUserLocation) {
			// get user location
			// get result from IMapListener.onGetCurrentLocation
			map.getCurrentLocation();
		} else if (id == R.id.about) {
			// show about
			Toast.makeText(this, "Synera Map SDK Sample App", Toast.LENGTH_SHORT)
					.show();
		} else {
			// other actions
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	@Override
	public void onMapCreated(Map m) {
		Log.i("synera", "map created");
		this.map = m;
		// set map background
		this.map.setMapBackground(BitmapFactory.decodeResource(getResources(),
				R.drawable.map_background));
	}

	@Override
	public void onDoubleClick(MapLocation location, int clickType) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btZoomIn) {
			map.zoomIn(true);
		} else if (v.getId() == R.id.btZoomOut) {
			map.zoomOut(true);
		}
	}

	@Override
	public void onClick(MapLocation location, int clickType) {

	}

	@Override
	public void onLongClick(Bundle data) {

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
	public void onMapStatusUpdated(MapLocation location, int currentZoom,
			float currentScale) {

	}

	@Override
	public void onRenderModeChanged(int renderMode) {

	}

	@Override
	public void onMessage(String code) {

	}

	@Override
	public void onFihishCheckCacheSize(long nByte) {

	}

	@Override
	public void onFinishClearCache(final long executionTime) {
		// A Toast must be shown on the UI thread, so the message is posted there; integer division
		// by 1000 turns 2500 into 2 sec.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this,
						"clear cache " + (executionTime / 1000) + " sec",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onGetCurrentLocation(MapLocation currentLocation,
			Location location) {
		// Answers the getCurrentLocation call made from the menu by recentering the map on the
		// reported point.
		map.setLocation(currentLocation, true);
	}

	@Override
	protected void onPause() {
		if (map != null) {
			// Stops a pending location request when the screen leaves the foreground; the null
			// check covers a pause before the map exists.
			map.cancelGetCurrentLocation();
		}
		super.onPause();
	}

}
