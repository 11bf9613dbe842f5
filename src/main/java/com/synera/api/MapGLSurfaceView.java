/*
 * Hosts an OpenGL ES 2 map renderer and turns touch input into map pans, pinch zooms, map rotation
 * and camera rotation. Gestures are handled two ways: onTouchEvent moves the map directly, while a
 * GestureDetectorCompat handles taps, double taps, long presses and flings. Animated zooms and
 * flings run on their own threads (ZoomingTask, FlingingTask), which change the map while holding
 * a lock on renderer.map. Render mode drops to RENDERMODE_WHEN_DIRTY while the user interacts and
 * goes back to continuous once no touch, fling or zoom is active. Map state is saved as a JSON
 * string in the instance-state Bundle and replayed when the renderer reports that the map is
 * ready.
 */
package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorFling;
import com.synera.api.type.CustomInterpolatorZoom;
import com.synera.api.type.MapLocation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the view, it serves as the renderer's callback target: the renderer gets this
 * object three times, receives render-mode requests through it, calls onMapReady to trigger state
 * restore, and can ask it for zooms or to stop running animations.
 */
public class MapGLSurfaceView extends GLSurfaceView implements ISetRenderMode, MapGlRenderer.IMapReadyListener, IZoomListener {
	public MapGlRenderer renderer;
	/**
	 * Pan values captured when a drag starts; a one-finger move sets the pan to this start plus
	 * the whole offset since the anchor, so small per-event errors never add up.
	 */
	private float startPanX;
	private float startPanY;
	private float diffX;
	private float diffY;
	private float x;
	private float y;
	/**
	 * Finger spacing when the second pointer went down; if the spacing moves more than 20 px away
	 * from it, the quick two-finger tap zoom-out is cancelled.
	 */
	private float baseDistance;
	/**
	 * Between move events this holds the previous finger spacing; within one move event it briefly
	 * holds the change in spacing.
	 */
	private float diffDistance;
	private float tmpSpacing;
	private PointF point1;
	/**
	 * Midpoint of the two pointers as of the last event; a two-finger move pans by how far this
	 * midpoint has travelled.
	 */
	private PointF center = new PointF(-1, -1);
	/**
	 * Pinch zooming scales smoothly inside one zoom level until the scale passes the level's base
	 * scale times sqrt(2) or divided by sqrt(2); past that point the zoom level changes.
	 */
	private double pointToChangeLevel = Math.sqrt(2);
	private float tmpRotate;
	private float cos;
	private float sin;
	protected boolean cancelUserFlink;
	/**
	 * Camera rotation and map rotation at the moment the second finger went down, plus the finger
	 * angle at that moment; moves add the change in finger angle to these bases.
	 */
	private float cameraAngleBase;
	private float cameraAngle;
	private float angleBase;
	private float angle;
	private boolean isTouching = false;
	private boolean isZooming = false;
	private boolean isFlinking = false;
	/**
	 * Guards isZooming, which the UI thread and the zoom thread both read and write.
	 */
	private Object zoomingLockObj = new Object();
	/**
	 * Set when a finger lifts during a pinch; the next one-finger move then re-anchors the drag
	 * instead of jumping to the remaining finger.
	 */
	boolean ignoreOnce;
	private IMapListener listener;
	/**
	 * Time of the down event that made two pointers, used to spot a quick two-finger tap.
	 */
	private long twoPointerDownTimestamp;
	private boolean doTwoPinchZoomOut;
	private ZoomingTask animateTaskZoom;
	private FlingingTask animateTask;
	private GestureDetectorCompat mDetector;
	private Context context;
	/**
	 * Bundle from the last restore; it is read only when the map becomes ready, because the map
	 * does not exist yet at restore time.
	 */
	private Bundle savedState;

	// -------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------

	public MapGLSurfaceView (Context context) {
		super (context);
		this.context = context;
		init (context);
	}

	public MapGLSurfaceView (Context context, AttributeSet attrs) {
		super (context, attrs);
		this.context = context;
		init (context);
	}
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------

	// -------------------------------------------------------------
	// Method re-implementation
	// -------------------------------------------------------------

	public void setListener (IMapListener listener) {
		this.listener = listener;
		// The renderer always exists here because both constructors call init before anyone can
		// call this.
		renderer.setListener (listener);
	}

	@Override
	public Parcelable onSaveInstanceState () {
		// Map state is packed only once a map exists; before that, only the normal View state is
		// returned.
		Parcelable ret = null;
		if (renderer != null && renderer.map != null) {
			JSONObject mainJsonObj = new JSONObject ();
			try {

				// Keys written here must match those read by restoreState. Layers, lines and pins
				// are stored as JSON arrays turned into strings, and each is left out when empty,
				// so restoreState checks for them with has().
				mainJsonObj.put ("lat", renderer.map.getLocation ().lat);
				mainJsonObj.put ("lon", renderer.map.getLocation ().lon);
				mainJsonObj.put ("zoomlevel", renderer.map.getZoom ());
				mainJsonObj.put ("scale", renderer.map.getScale ());
				mainJsonObj.put ("base", renderer.map.getBase ().toString ());
				Layer[] layers = renderer.map.getAllLayer ();
				if (layers.length > 0) {
					JSONArray layerJary = new JSONArray ();
					for (Layer layer: layers) {
						layerJary.put (layer.toString ());
					}
					mainJsonObj.put ("layers", layerJary.toString ());
				}
				Line[] lines = renderer.map.getAllLines ();
				if (lines.length > 0) {
					JSONArray lineJary = new JSONArray ();
					for (Line line: lines) {
						lineJary.put (line.toString ());
					}
					mainJsonObj.put ("lines", lineJary.toString ());
				}
				Pin[] pins = renderer.map.getAllPin ();
				if (pins.length > 0) {
					JSONArray pinJary = new JSONArray ();
					for (Pin pin: pins) {
						pinJary.put (pin.toString ());
					}
					mainJsonObj.put ("pins", pinJary.toString ());
				}
			} catch (JSONException e) {
				// A JSONException stops filling the object, but whatever was already put is still
				// saved.
				e.printStackTrace ();
			}
			Bundle bundle = new Bundle ();
			// The View's own state is nested under "instanceState" so onRestoreInstanceState can
			// unwrap it for the superclass.
			bundle.putParcelable ("instanceState", super.onSaveInstanceState ());
			bundle.putString ("data", mainJsonObj.toString ());
			ret = bundle;
		} else {
			ret = super.onSaveInstanceState ();
		}
		return ret;
	}

	@Override
	public void onRestoreInstanceState (Parcelable state) {
		if (state instanceof Bundle) {
			// Only a Bundle carries map data; any other Parcelable goes straight to the
			// superclass.
			savedState = (Bundle) state;
			state = savedState.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onPause () {
		// The map can still be null if the view pauses before the renderer has created it.
		if (renderer.map != null) {
			renderer.map.cancelGetCurrentLocation ();
		}
		super.onPause ();
	}

	@Override
	public void onResume () {
		super.onResume ();
	}
	//-------------------------------------------------------------------------
	// Method re-implementation
	//-------------------------------------------------------------------------

	// -------------------------------------------------------------
	// Method
	// -------------------------------------------------------------

	/**
	 * Initializer
	 * @param context the android content context
	 */
	private void init (Context context) {
		// The GLES 2 context version and EGL config must be set before setRenderer.
		setEGLContextClientVersion (2);
		
		renderer = new MapGlRenderer (context, this, this, this);
		// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer, and no stencil.
		setEGLConfigChooser (8, 8, 8, 8, 16, 0);
		setRenderer (renderer);
		setRenderMode (RENDERMODE_CONTINUOUSLY);
		
		// A single Timer thread runs both the delayed allowPan reset and the delayed switch back
		// to continuous rendering.
		timer = new Timer ();
		point1 = new PointF (-1, -1);
		center = new PointF (-1, -1);
		mDetector = new GestureDetectorCompat (context, new MapGestureDetector ());
	}

	protected void scaleToDefaule () {
		synchronized (renderer.map) {
			// The base scale for a zoom level is 1 / 2^(MAX_ZOOM_LEVEL - zoom); for example, two
			// levels below the maximum gives 1/4.
			renderer.map.scale (1f / (1 << ( Map.MAX_ZOOM_LEVEL - renderer.map.getZoom () )));
		}
	}

	@Override
	public void setRenderMode (int renderMode) {
		if (listener != null) {
			listener.onRenderModeChanged (renderMode);
		}
		super.setRenderMode (renderMode);
	}

	@SuppressLint ("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Returning false before the map exists leaves the event unconsumed.
		if ( renderer.map == null ) {
			return false;
		}

		// The detector sees every event before the manual handling below, so a fling or double tap
		// is detected in the same call that processes the up or down event.
		this.mDetector.onTouchEvent (event);
		// On first contact the parent is kept from stealing the gesture unless the map is a drawer
		// child, rendering becomes on-demand, the drag anchor is recorded, and any running fling
		// stops.
		if (event.getActionMasked () == MotionEvent.ACTION_DOWN) {
			isTouching = true;
			if (getParent () != null && !renderer.map.isDrawerChild ()) {
				getParent ().requestDisallowInterceptTouchEvent (true);
			}
			this.setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			point1.set (event.getX (), event.getY ());
			startPanX = renderer.map.getPanX ();
			startPanY = renderer.map.getPanY ();
			if (animateTask != null && animateTask.isAlive ()) {
				animateTask.interrupt ();
			}
		} else if (event.getActionMasked () == MotionEvent.ACTION_MOVE) {
			if ( renderer.map.isIgnoreTouch() ) {
                 LDLog.log(LDLog.LEVEL_INFO, "touch", "Ignore touch");
				return true;
			}
			if (getParent () != null && !renderer.map.isDrawerChild ()) {
				getParent ().requestDisallowInterceptTouchEvent (true);
			}
			if (event.getPointerCount () == 1) {
				// Offsets are measured from the down anchor, not from the previous move event.
				diffX = event.getX () - point1.x;
				diffY = event.getY () - point1.y;
				if (!ignoreOnce && allowPan) {
					synchronized (renderer.map) {
						// In track-user mode, small moves are ignored
						if ( (renderer.map.getMode () & Map.MODE_TRACK_USER) != 0
								&& Math.abs (diffX) < 20 && Math.abs (diffY) < 20 ) {
							return true;
						}
						// The screen offset is divided by the scale to get map units, then rotated
						// by the camera angle. At a camera angle of 90, cos is about 0 and sin is
						// 1, so a drag of (30, 10) px at scale 0.5 gives x=60, y=20 and moves the
						// pan from its start by (+60, -20).
						x = diffX / renderer.map.getScale ();
						y = diffY / renderer.map.getScale ();
						tmpRotate = renderer.getCameraRotate ();
						cos = (float) Math.cos (tmpRotate * Math.PI / 180);
						sin = (float) Math.sin (tmpRotate * Math.PI / 180);
						renderer.map.pan (startPanX + (y * cos + x * sin), startPanY + (x * cos - y * sin), true);
					}
				} else if (allowPan) {
                    LDLog.log(LDLog.LEVEL_DEBUG, "touch", "Ignore once but allow pan");
					point1.set (event.getX (), event.getY ());
					startPanX = renderer.map.getPanX ();
					startPanY = renderer.map.getPanY ();
					ignoreOnce = false;
				}
			} else if (event.getPointerCount () == 2) {
				synchronized (renderer.map) {
					// The pan follows the midpoint only when not tracking the user; in track-user
					// mode only the scale and angles change.
					if ( (renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
						x = ( ( (event.getX (1) + event.getX (0) ) / 2 - center.x) / renderer.map.getScale () );
						y = ( ( (event.getY (1) + event.getY (0) ) / 2 - center.y) / renderer.map.getScale () );
						tmpRotate = renderer.getCameraRotate ();
						cos = (float) (Math.cos (tmpRotate * Math.PI / 180) );
						sin = (float) (Math.sin (tmpRotate * Math.PI / 180) );
						renderer.map.pan (renderer.map.getPanX () + (y * cos + x * sin), renderer.map.getPanY () + (x * cos - y * sin), true);
					}

					tmpSpacing = spacing (event);
					// diffDistance now holds the change in spacing since the last move; positive
					// means the fingers spread apart.
					diffDistance = tmpSpacing - diffDistance;
					
					if ( Math.abs (tmpSpacing - baseDistance) > 20 ) {
						doTwoPinchZoomOut = false;
					}
					
					float panX = 0;
					float panY = 0;
					if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
						// panX/panY would put the pinch midpoint at the view center. The zoom
						// steps below pan there, scale, and then pan back using the new scale, so
						// the point under the fingers stays in place.
						panX = renderer.map.getPanX () - (float) (center.x - getWidth () / 2) / renderer.map.getScale ();
						panY = renderer.map.getPanY () + (float) (center.y - getHeight () / 2) / renderer.map.getScale ();
					}
					if (diffDistance > 0) {
						// The new scale is scale + delta * scale / zoomStep, so the step grows
						// with the current scale. If that stays below the level's base scale times
						// sqrt(2), the scale is applied directly; otherwise _zoomIn is tried. If
						// that raises getZoom by one, the scale is set to the new base over
						// sqrt(2), which equals the old limit, so there is no visible jump.
						if ( renderer.map.getScale () + diffDistance / (renderer.map.zoomStep / renderer.map.getScale () ) < 1 / (float) (1 << ( Map.MAX_ZOOM_LEVEL - renderer.map.getZoom () ) ) * pointToChangeLevel ) {
							if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
								renderer.map.pan (panX, panY, false);
							}
							renderer.map.scale (renderer.map.getScale () + diffDistance / (renderer.map.zoomStep / renderer.map.getScale () ) );
							if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
								panX = renderer.map.getPanX () + (float) (center.x - getWidth () / 2) / renderer.map.getScale ();
								panY = renderer.map.getPanY () - (float) (center.y - getHeight () / 2) / renderer.map.getScale ();
								renderer.map.pan (panX, panY, false);
							}
						} else if ( renderer.map._zoomIn(false) ) {
							renderer.map.scale ( (float) (1 / Math.sqrt (2) ) * (1 / (float) (1 << ( Map.MAX_ZOOM_LEVEL - renderer.map.getZoom () ) ) ) );
						}
					} else {
						// Mirror of the zoom-in case: below base / sqrt(2) the level drops through
						// _zoomOut, and the scale becomes the new base times sqrt(2), again
						// matching the old limit.
						if ( renderer.map.getScale () - ( -diffDistance / (renderer.map.zoomStep / renderer.map.getScale () ) ) > 1 / (float) (1 << ( Map.MAX_ZOOM_LEVEL - renderer.map.getZoom () ) ) / pointToChangeLevel ) {
							if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
								renderer.map.pan (panX, panY, false);
							}
							renderer.map.scale (renderer.map.getScale () - ( -diffDistance / (renderer.map.zoomStep / renderer.map.getScale () ) ) );
							if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
								panX = renderer.map.getPanX () + (float) (center.x - getWidth () / 2) / renderer.map.getScale ();
								panY = renderer.map.getPanY () - (float) (center.y - getHeight () / 2) / renderer.map.getScale ();
								renderer.map.pan (panX, panY, false);
							}
						} else if ( renderer.map._zoomOut(false) ) {
							renderer.map.scale ( (float) Math.sqrt (2) * (1 / (float) (1 << ( Map.MAX_ZOOM_LEVEL - renderer.map.getZoom () ) ) ) );
						}
					}
					// Puts back the rule that diffDistance holds the last spacing, ready for the
					// next move.
					diffDistance = tmpSpacing;
					center.set ( (event.getX (1) + event.getX (0) ) / 2, (event.getY (1) + event.getY (0) ) / 2);
					if ( renderer.map.isCanRotateCamera() ) {
    					// Java's % keeps the sign of the left operand, so the angle can range from
    					// -360 to 360; this is why the snap window also covers -270, which is the
    					// same direction as 90.
    					float newCameraAngle = (cameraAngleBase+(getAngle (event) - cameraAngle))%360;
    					// Snap to 90 degrees when close to it
    					if ( (newCameraAngle > 87 && newCameraAngle < 93) || (newCameraAngle > -273 && newCameraAngle < -267) ) {
    						newCameraAngle = 90;
    					}
    					renderer.setCameraRotate (newCameraAngle);
    					// The up vector is (-cos a, sin a, 0); at the snapped 90 it is about (0,
    					// 1, 0).
    					renderer.setLookAtUp (-(float) Math.cos (newCameraAngle * Math.PI / 180), (float) Math.sin (newCameraAngle * Math.PI / 180), 0);
    					// The scale bar and cross sign are drawn only at a camera rotation of
    					// exactly 90, which the snap above makes easy to reach.
    					if (renderer.getCameraRotate () != 90) {
    						renderer.map.setDrawScaleBar (false);
    						renderer.map.setDrawCrossSign (false);
                        } else {
                            renderer.map.setDrawScaleBar (true);
                            renderer.map.setDrawCrossSign (true);
                        }
					}
					
					if ( renderer.map.isCanRotate() ) {
    					// Map rotation uses the same base-plus-change-in-finger-angle rule as the
    					// camera, but without snapping.
    					float newAngle = (angleBase+(getAngle (event) - angle))%360;
    					renderer.map.rotate ( newAngle );
					}
					
				}
			}
		} else if (event.getActionMasked () == MotionEvent.ACTION_POINTER_DOWN) {
			// A new pointer resets every pinch baseline: spacing, midpoint, pan, both rotation
			// bases and the start angle. All of these use pointer indexes 0 and 1, so with a third
			// finger the angle comes back as -1.
			if (getParent () != null && !renderer.map.isDrawerChild ()) {
				getParent ().requestDisallowInterceptTouchEvent (true);
			}
			isTouching = true;
			diffDistance = spacing (event);
			baseDistance = diffDistance;
			center.set ( (event.getX (1) + event.getX (0) ) / 2, (event.getY (1) + event.getY (0) ) / 2);
			startPanX = renderer.map.getPanX ();
			startPanY = renderer.map.getPanY ();
			cameraAngleBase = renderer.getCameraRotate ();
			angleBase = renderer.map.getRotate ();
			cameraAngle = angle = getAngle (event);

			if (animateTask != null && animateTask.isAlive ()) {
				animateTask.interrupt ();
			}
			
			doTwoPinchZoomOut = true;
			if ( event.getPointerCount() == 2 ) {
				// The timestamp is taken only when this down made exactly two pointers.
				twoPointerDownTimestamp = System.currentTimeMillis ();
			}
		} else if (event.getActionMasked () == MotionEvent.ACTION_POINTER_UP) {
			if (getParent () != null && !renderer.map.isDrawerChild ()) {
				getParent ().requestDisallowInterceptTouchEvent (false);
			}
			
			// The finger that is still down must not cause a jump on the next one-finger move.
			ignoreOnce = true;
			// In track-user mode, panning stays blocked for delayAfterPinchInTrackUserMode ms, 500 by
			// default, after a pinch. Any pending unblock is cancelled first so the delays do not
			// overlap.
			if ( (renderer.map.getMode () & Map.MODE_TRACK_USER) != 0) {
				if (allowPanTask != null) {
					allowPanTask.cancel ();
				}
				allowPanTask = new TimerTask () {
					@Override
					public void run () {
						allowPan = true;
					}
				};
				allowPan = false;
				timer.schedule (allowPanTask, delayAfterPinchInTrackUserMode);
			}
			
			// A quick two-finger tap zooms out
			long downTime = System.currentTimeMillis () - twoPointerDownTimestamp;
			// At POINTER_UP the count still includes the finger being lifted, so 2 means going
			// from two fingers to one. The fingers must have been down less than 100 ms, and their
			// spacing must not have moved more than 20 px.
			if ( event.getPointerCount () == 2 && downTime < 100 && doTwoPinchZoomOut ) {
				zoomOutWithAnimation(event);
			}
		} else if (event.getActionMasked () == MotionEvent.ACTION_UP) {
			try {
				if (getParent () != null && !renderer.map.isDrawerChild ()) {
					getParent ().requestDisallowInterceptTouchEvent (false);
				}
			} catch (Exception e) {

			}
			isTouching = false;
			// After 100 ms, on the timer thread, continuous rendering resumes only if neither the
			// fling thread nor the zoom thread is alive.
			timer.schedule (new TimerTask () {
				@Override
				public void run () {
					if ( (animateTask == null || !animateTask.isAlive () ) 
							&& (animateTaskZoom == null || !animateTaskZoom.isAlive ()) ) {
						setRenderMode (RENDERMODE_CONTINUOUSLY);
					}
				}
			}, 100);
		}
		// Every event that gets this far asks for a frame and is consumed.
		requestRender();
		return true;
	}

	/**
	 * allowPan is cleared after a pinch in track-user mode and set again by allowPanTask once the
	 * delay has passed.
	 */
	private boolean allowPan = true;
	private TimerTask allowPanTask;
	private Timer timer;
	private long delayAfterPinchInTrackUserMode = 500;

	/**
	 * Gives the direction from pointer 0 to pointer 1 in degrees in [0, 360). Y is negated because
	 * screen Y grows downward, so pointer 1 straight above pointer 0 gives 90. It returns -1
	 * unless exactly two pointers are down.
	 */
	private float getAngle (MotionEvent e) {
		if (e.getPointerCount () != 2) {
			return -1f;
		}
		double d1 = -(e.getY (1) - e.getY (0) );
		double d2 = e.getX (1) - e.getX (0);
		double r = Math.atan2 (d1, d2);
		if (r >= 0) {

		} else {
			// atan2 returns values in (-pi, pi]; adding 2*pi maps the negative half onto (pi,
			// 2*pi).
			r += 2 * Math.PI;
		}
		return (float) (r * 180 / Math.PI);
	}

	private float spacing (MotionEvent event) {
		// Straight-line distance between pointers 0 and 1 in pixels.
		return (float) Math.sqrt ( (event.getX (0) - event.getX (1) ) * (event.getX (0) - event.getX (1) ) + (event.getY (0) - event.getY (1) ) * (event.getY (0) - event.getY (1) ) );
	}

	/**
	 * Starts an animated one-level zoom unless one is already running, in which case it returns
	 * false. A null event zooms about the view center. isZooming is guarded by zoomingLockObj and
	 * cleared in ZoomingTask.onPostExecute, or when the task is interrupted.
	 */
	protected boolean zoomInWithAnimation (MotionEvent e) {
		boolean ret = false;
		// When the map cannot zoom in, nothing changes and false is returned.
		if (renderer.map.canZoomIn ()) {
			synchronized (zoomingLockObj) {
				if (isZooming) {
					LDLog.log (LDLog.LEVEL_WARN, getClass ().getSimpleName (), "Can not zoom in/out while current zoom in/out has not done yet.");
					return false;
				} else {
					isZooming = true;
				}
			}
			setRenderMode (RENDERMODE_WHEN_DIRTY);
			// A task started by a double tap does not set isZooming, so one may still be running
			// and is stopped here.
			if (animateTaskZoom != null) {
				animateTaskZoom.interrupt ();
			}
			animateTaskZoom = new ZoomingTask (renderer, true, e);
			animateTaskZoom.start ();
			ret = true;
		}
		return ret;
	}

	/**
	 * Same as zoomInWithAnimation, but checks canZoomOut and animates one level outward.
	 */
	protected boolean zoomOutWithAnimation (MotionEvent e) {
		boolean ret = false;
		if (renderer.map.canZoomOut ()) {
			synchronized (zoomingLockObj) {
				if (isZooming) {
					LDLog.log (LDLog.LEVEL_WARN, getClass ().getSimpleName (), "Can not zoom in/out while current zoom in/out has not done yet.");
					return false;
				} else {
					isZooming = true;
				}
			}
			setRenderMode (RENDERMODE_WHEN_DIRTY);
			if (animateTaskZoom != null) {
				animateTaskZoom.interrupt ();
			}
			animateTaskZoom = new ZoomingTask (renderer, false, e);
			animateTaskZoom.start ();
			ret = true;
		}
		return ret;
	}

	private void restoreState (Map map) {
		// savedState is never cleared, so each onMapReady call applies it again.
		Bundle savedState = this.savedState;
		try {
			if ( savedState != null ) {
				JSONObject mainJsonObj = new JSONObject (savedState.getString ("data"));
				// MapLocation takes longitude first, which is the reverse of the saved key order.
				map.setLocation (new MapLocation (mainJsonObj.getDouble ("lon"), mainJsonObj.getDouble ("lat") ));
				map.setZoom (mainJsonObj.getInt ("zoomlevel"));
				// The scale was saved as a number; JSONObject.getString returns its text form,
				// which parseFloat then reads.
				map.scale (Float.parseFloat (mainJsonObj.getString ("scale") ));
				JSONObject baseJobj = new JSONObject (mainJsonObj.getString ("base"));
				// The base layer needs every key here, plus params and checkapikey; any missing
				// key throws a JSONException and skips the rest of the restore, though steps
				// already applied stay applied.
				Layer layer = new Layer (context,
										 baseJobj.getString ("layerid" ),
										 baseJobj.getInt ("layertype" ),
										 baseJobj.getInt ("weight" ),
										 baseJobj.getString ("layerurl" ),
										 baseJobj.getInt ("minlevel"),
										 baseJobj.getInt ("maxlevel")
				);
				JSONObject baseParamsObj = baseJobj.getJSONObject ("params"/*存在しなかったら例外が発生*/);
				Hashtable<String,String> params = new Hashtable<String, String> ();
				for ( Iterator<?> keys = baseParamsObj.keys (); keys.hasNext (); ) {
					String key = keys.next ().toString ();
					String value = baseParamsObj.getString (key);
					params.put (key, value);
				}
				layer.setGETExtraParams (params);
				layer.doCheckApiKey = baseJobj.getBoolean ("checkapikey");
				map.setBase (layer);

				if ( mainJsonObj.has ("layers") ) {
					JSONArray layerJary = new JSONArray (mainJsonObj.getString ("layers"));
					for ( int i = 0; i < layerJary.length (); i++ ) {
						JSONObject layerJobj = new JSONObject (layerJary.getString (i));
						// Overlay layers use the same keys as the base layer, except checkapikey,
						// which is not read for them.
						layer = new Layer (context,
										   layerJobj.getString ("layerid"),
										   layerJobj.getInt ("layertype"),
										   layerJobj.getInt ("weight"),
										   layerJobj.getString ("layerurl"),
										   layerJobj.getInt ("minlevel"),
										   layerJobj.getInt ("maxlevel")
						);
						JSONObject baseParamsObj1 = layerJobj.getJSONObject ("params");
						params.clear();
						for( Iterator<?> keys = baseParamsObj1.keys (); keys.hasNext ();) {
							String key = keys.next ().toString ();
							String value = baseParamsObj1.getString(key);
							params.put(key,value);
						}
						layer.setGETExtraParams (params);
						map.addLayer (layer);
					}
				}
				if ( mainJsonObj.has ("lines") ) {
					JSONArray lineJary = new JSONArray (mainJsonObj.getString ("lines"));
					for ( int i = 0; i < lineJary.length (); i++ ) {
						JSONObject lineObj = new JSONObject (lineJary.getString (i));
						// Each line's "locations" entry is an array of strings, and each string is
						// a JSON object holding lon and lat.
						JSONArray eachLineJary = new JSONArray (lineObj.getString ("locations"));
						MapLocation[] locations = new MapLocation[eachLineJary.length ()];
						for ( int j=0; j < locations.length; j++ ) {
							JSONObject jObj = new JSONObject(eachLineJary.getString (j));
							locations[j] = new MapLocation(jObj.getDouble("lon"),jObj.getDouble("lat"));
						}
						Line line = new Line (locations);
						line.setWeight (lineObj.getInt ("weight"));
						line.setWidth (lineObj.getInt ("width"));
						line.setTag (lineObj.getString ("tag"));
						line.setColor (new float[] {
								(float) lineObj.getDouble ("red"),
								(float) lineObj.getDouble ("green"),
								(float) lineObj.getDouble ("blue"),
								(float) lineObj.getDouble ("alpha")
						});
						map.addLine (line);
					}
				}
				if ( mainJsonObj.has ("pins") ) {
					JSONArray pinJary = new JSONArray (mainJsonObj.getString ("pins"));
					for ( int i=0; i < pinJary.length (); i++ ) {
						JSONObject pinObj = new JSONObject(pinJary.getString(i));
						Pin p;
						// Resource type 2 builds the pin from a drawable resource id through the
						// context; any other type loads the pin from its url. Both kinds share the
						// same anchor offset.
						if ( pinObj.getInt("resourcetype") == 2 ) {
							p = new Pin(new MapLocation(pinObj.getDouble("lon"),pinObj.getDouble("lat")),context,pinObj.getInt("resourceid"),
									new PointF ((float) pinObj.getDouble ("offsetx"),(float) pinObj.getDouble ("offsety")));
						} else {
							p = new Pin(new MapLocation(pinObj.getDouble("lon"),pinObj.getDouble("lat")),pinObj.getString("url"),
									new PointF ((float) pinObj.getDouble ("offsetx"),(float) pinObj.getDouble ("offsety")));
						}
						p.setTag (pinObj.getString ("tag"));
						p.setWeight (pinObj.getInt ("weight"));
						try {
							// The listener is set only when the hosting context implements
							// IPinListener; otherwise the ClassCastException is logged and the pin
							// is still added.
							p.setListener((IPinListener) context);
						} catch ( Exception e ) {
							LDLog.log (LDLog.LEVEL_ERROR, getClass().getSimpleName(), "Can not cast context to IPinListener: " + e.getMessage ());
						}
						map.pushPin (p);
					}
				}
			}
		} catch ( JSONException e ) {
			e.printStackTrace ();
		}
	}
	//-------------------------------------------------------------------------
	// Method
	//-------------------------------------------------------------------------

	// -------------------------------------------------------------
	// Implement callback
	// -------------------------------------------------------------

	@Override
	public void onMapReady (Map map) {
		restoreState (map);
	}

	@Override
	public void setRenderModeWhenNoAnimation (int renderMode, String reason) {
		// A request from the renderer is ignored while a finger is down or a fling or zoom thread
		// is running, so it cannot override the mode those paths manage.
		if ( !isTouching && !isFlinking && !isZooming ) {
			setRenderMode (renderMode);
		}
	}

	@Override
	public int getRenderModeWhenNoAnimation () {
		return getRenderMode ();
	}

	@Override
	public void requestRenderOnce () {
		requestRender ();
	}

	public long getDelayAfterPinchInTrackUserMode () {
		return delayAfterPinchInTrackUserMode;
	}

	public void setDelayAfterPinchInTrackUserMode (long delayAfterPinchInTrackUserMode) {
		this.delayAfterPinchInTrackUserMode = delayAfterPinchInTrackUserMode;
	}

	@Override
	public boolean zoomIn () {
		// A null event makes ZoomingTask zoom about the view center.
		return zoomInWithAnimation (null);
	}

	@Override
	public boolean zoomOut () {
		return zoomOutWithAnimation (null);
	}

	@Override
	public void cancelUserFlink () {
		// Interrupting sets each task's cancel flag and wakes it from its sleep, so the animation
		// ends on its next check.
		if (animateTask != null) {
			animateTask.interrupt ();
		}
		if (animateTaskZoom != null) {
			animateTaskZoom.interrupt ();
		}
	}
	//-------------------------------------------------------------------------
	// Implement callback
	//-------------------------------------------------------------------------

	// -------------------------------------------------------------
	// Inner class
	// -------------------------------------------------------------
	
	class ZoomingTask extends Thread {
		private MapGlRenderer renderer;
		private boolean isZoomIn;
		private float currentScale;
		private float diffScale;
		private float x;
		private float y;
		private boolean cancel = false;
		private CustomInterpolatorZoom interpolator;
		/**
		 * Computes the target scale for one level up or down; for example, zooming in from
		 * MAX_ZOOM_LEVEL - 3 targets 1/4. It also stores the focus offset from the view center:
		 * zero for a null event, the two-finger midpoint, or the single touch point. These x and y
		 * hide the view's own fields.
		 */
		public ZoomingTask (MapGlRenderer renderer, boolean isZoomIn, MotionEvent e) {
			this.renderer = renderer;
			this.isZoomIn = isZoomIn;
			float newScale;
			if (isZoomIn) {
				newScale = (1f / ( 1 << ( Map.MAX_ZOOM_LEVEL - (renderer.map.getZoom () + 1 ) ) ) );
			} else {
				newScale = (1f / ( 1 << ( Map.MAX_ZOOM_LEVEL - (renderer.map.getZoom () - 1 ) ) ) );
			}

			currentScale = renderer.map.getScale ();
			diffScale = (newScale - currentScale);
			// Offset of the zoom focus from the view center
			if ( e == null ) {
				x = 0;
				y = 0;
			} else if ( e.getPointerCount () == 2 ) {
				x = ( (e.getX (0) + e.getX (1) ) / 2f) - getWidth () / 2;
				y = ( (e.getY (0) + e.getY (1) ) / 2f) - getHeight () / 2;
			} else {
				x = e.getX () - getWidth () / 2;
				y = e.getY () - getHeight () / 2;
			}
			interpolator = new CustomInterpolatorZoom ();
		}

		/**
		 * Runs 16 frames, i from 0 to 15, about 10 ms apart. Each frame pans the focus to the
		 * center, scales, and pans back. An interrupt during a pause ends the loop without running
		 * onPostExecute, but clears isZooming so that later zooms can start.
		 */
		public void run () {
			float step = 15;
			int pause = 10;

			// i goes from 0 to 15 as a float, so i / step runs from 0 to 1 through the
			// interpolator.
			for ( float i = 0; i <= step && !cancel; i++ ) {
				float panX = 0, panY = 0;
				if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
					// The pan toward the focus is computed before taking the lock and applied
					// inside it, using the scale from before this frame.
					panX = renderer.map.getPanX () - (x / renderer.map.getScale ());
					panY = renderer.map.getPanY () + (y / renderer.map.getScale ());
				}
				synchronized (renderer.map) {
					if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
						renderer.map.pan (panX, panY, false);
					}
					renderer.map.scale (currentScale + interpolator.getInterpolation (i / step) * diffScale);
					// The return pan is always computed, but it is applied only outside track-user
					// mode, the same as the first pan.
					panX = renderer.map.getPanX () + (x / renderer.map.getScale ());
					panY = renderer.map.getPanY () - (y / renderer.map.getScale ());
					if ( ( renderer.map.getMode () & Map.MODE_TRACK_USER) == 0 ) {
						renderer.map.pan (panX, panY, false);
					}
				}
				requestRender ();
				try {
					Thread.sleep (pause);
				} catch (InterruptedException e) {
					synchronized (zoomingLockObj) {
						isZooming = false;
					}
					return;
				}
			}
			onPostExecute ();
		}

		/**
		 * Runs on the zoom thread after the last frame. The zoom level is changed only after the
		 * scale animation finishes, and the map's own zoom call is passed false.
		 */
		protected void onPostExecute () {
			synchronized (zoomingLockObj) {
				isZooming = false;
			}
			if (isZoomIn) {
				renderer.map.zoomIn (false);
			} else {
				renderer.map.zoomOut (false);
			}

			// Continuous rendering resumes only if no finger is down and no fling is running.
			if (!isTouching && !isFlinking) {
				setRenderMode (RENDERMODE_CONTINUOUSLY);
				renderer.map.requestContinusly ();
			}
		}

		public void interrupt () {
			// The cancel flag stops the loop even if the interrupt arrives while the thread is not
			// sleeping.
			cancel = true;
			super.interrupt ();
		}
	}

	/**
	 * Moves the map on its own thread after a fling, slowing down through CustomInterpolatorFling.
	 */
	class FlingingTask extends Thread {
		private MapGlRenderer renderer;
		private float velocityX;
		private float velocityY;
		private boolean cancel = false;
		private CustomInterpolatorFling interpolator;
		public FlingingTask (MapGlRenderer renderer, float velocityX, float velocityY) {
			this.renderer = renderer;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			interpolator = new CustomInterpolatorFling ();
		}

		/**
		 * Runs 61 frames, 15 ms apart, or about 0.9 s. Each frame pans by velocity / 100 / scale
		 * times the interpolated factor, rotated by the camera angle as in a drag; at scale 1, a
		 * velocity of 2000 px/s moves up to 20 map units per frame. It writes the view's shared x,
		 * y, tmpRotate, cos and sin fields, but only while holding the map lock.
		 */
		public void run () {
			isFlinking = true;
			float step = 60;
			int pause = 15;

			for ( int in = 0; in <= step && !cancel; in++ ) {
				synchronized (renderer.map) {
					float i = interpolator.getInterpolation (in / step);
					x = velocityX / 100 / renderer.map.getScale () * i;
					y = velocityY / 100 / renderer.map.getScale () * i;
					tmpRotate = renderer.getCameraRotate ();
					cos = (float) (Math.cos (tmpRotate * Math.PI / 180) );
					sin = (float) (Math.sin (tmpRotate * Math.PI / 180) );
					renderer.map.pan (renderer.map.getPanX () + (y * cos + x * sin), renderer.map.getPanY () + (x * cos - y * sin), false);
				}
				requestRender ();
				try {
					Thread.sleep (pause);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the fling without onPostExecute, so the
					// render mode is left for the touch handler or its timer to restore.
					MapGLSurfaceView.this.isFlinking = false;
					return;
				}
			}
			isFlinking = false;
			onPostExecute ();
		}

		private void onPostExecute () {
			if (!isTouching && !isZooming ) {
				setRenderMode (RENDERMODE_CONTINUOUSLY);
			}
		}

		public void interrupt () {
			cancel = true;
			// isFlinking is cleared right away, so setRenderModeWhenNoAnimation works again before
			// the thread has actually stopped.
			isFlinking = false;
			super.interrupt ();
		}
	}

	class MapGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDoubleTap (MotionEvent e) {
			if ( MapGLSurfaceView.this.renderer.map.canZoomIn () ) {
				MapGLSurfaceView.this.setRenderMode (RENDERMODE_WHEN_DIRTY);
				if ( !MapGLSurfaceView.this.renderer.map.doubleClickMap (e) ) {
					if (MapGLSurfaceView.this.animateTaskZoom != null) {
						MapGLSurfaceView.this.animateTaskZoom.interrupt ();
					}
					MapGLSurfaceView.this.animateTaskZoom = new ZoomingTask (MapGLSurfaceView.this.renderer, true, e);
					MapGLSurfaceView.this.animateTaskZoom.start ();
				}
				return super.onDoubleTap (e);
			} else {
				return false;
			}
		}
		@Override
		public void onLongPress (MotionEvent e) {
			// The map handles the long press, then one frame is requested so any change shows
			// while rendering on demand.
			MapGLSurfaceView.this.renderer.map.longClickOnMap (e);
			MapGLSurfaceView.this.renderer.requestRenderOnce ();
			super.onLongPress (e);
		}
		@Override
		public boolean onSingleTapUp (MotionEvent e) {
			MapGLSurfaceView.this.renderer.map.clickOnMap (e);
			return super.onSingleTapUp (e);
		}
		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// In ignore-touch mode the fling is consumed with no movement; when the mode is
			// exactly MODE_TRACK_USER, it is refused.
			if ( MapGLSurfaceView.this.renderer.map.isIgnoreTouch() ) {
				LDLog.log(LDLog.LEVEL_INFO, "touch", "Ignore fling");
				return true;
			} else if ( MapGLSurfaceView.this.renderer.map.getMode () == Map.MODE_TRACK_USER ) {
				return false;
			}
			MapGLSurfaceView.this.setRenderMode (RENDERMODE_WHEN_DIRTY);
			// The new fling replaces the reference without interrupting an older one; each
			// ACTION_DOWN interrupts whatever fling is current.
			MapGLSurfaceView.this.animateTask = new FlingingTask (MapGLSurfaceView.this.renderer, velocityX, velocityY);
			MapGLSurfaceView.this.animateTask.start ();
			return super.onFling (e1, e2, velocityX, velocityY);
		}
	}
	//-------------------------------------------------------------------------
	// Inner class
	//-------------------------------------------------------------------------
}
