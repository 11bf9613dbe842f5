package com.synera.api;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map view's renderer: creates the Map once the GL context exists, hands it the listener,
 * and draws it each frame through an orthographic projection centred on the view.
 */
public class MapGlRenderer implements GLSurfaceView.Renderer {
	private static final int DEFAULT_ZOOM_LEVEL = 6;
	private static final float EYE_Z = 3.0f;

	public Map map;
	private Context context;
	private ISetRenderMode renderModeListener;
	private IZoomListener zoomListener;
	private IMapReadyListener mapReadyListener;
	private IMapListener listener;

	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	// 90 keeps north up; the view shows the scale bar and cross sign only there
	private float cameraRotate = 90;
	// (-cos 90, sin 90, 0)
	private float lookAtUpX = 0, lookAtUpY = 1, lookAtUpZ = 0;

	public interface IMapReadyListener {
		public void onMapReady(Map map);
	}

	public MapGlRenderer(Context context, ISetRenderMode setRenderModeListener,
			IZoomListener zoomListener, IMapReadyListener mapReadyListener) {
		this.context = context;
		this.renderModeListener = setRenderModeListener;
		this.zoomListener = zoomListener;
		this.mapReadyListener = mapReadyListener;
	}

	/**
	 * Before onSurfaceCreated the map is null, so the listener is only kept here and handed over
	 * when the map is made.
	 */
	public void setListener(IMapListener listener) {
		this.listener = listener;
		if (map != null && listener != null) {
			map.setListener(listener);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		// The Map compiles its GL programs, so it is made here, where the GL context exists.
		map = new Map(context, DEFAULT_ZOOM_LEVEL, renderModeListener, zoomListener);
		// The map gets its listener before onMapCreated runs, so that callback already sees a
		// wired map.
		if (listener != null) {
			map.setListener(listener);
			listener.onMapCreated(map);
		}
		// This is called on every surface creation, each time with a newly made Map.
		if (mapReadyListener != null) {
			mapReadyListener.onMapReady(map);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The projection is an orthographic box in pixels centred on the view. A 1080 x 1920 view
		// spans x -540..540 and y -960..960. Near 1 and far 10 keep the plane z = 0 in range,
		// since the eye sits 3 away.
		Matrix.orthoM(projectionMatrix, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, 1, 10);
		// GLSurfaceView calls onSurfaceCreated before this, so map is set here.
		map.setMapWidth(width);
		map.setMapHeight(height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The up vector from setLookAtUp is the only thing that turns the view; cameraRotate is
		// not read when drawing.
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, EYE_Z, 0, 0, 0, lookAtUpX, lookAtUpY, lookAtUpZ);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		map.draw(mvpMatrix);
		// Once nothing moves, continuous rendering stops and frames come only on request.
		if (map.isNoAnimation()) {
			renderModeListener.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY, "NO ANIMATION");
		}
	}

	public float getCameraRotate() {
		return cameraRotate;
	}

	public void setCameraRotate(float cameraRotate) {
		this.cameraRotate = cameraRotate;
	}

	public void setLookAtUp(float x, float y, float z) {
		lookAtUpX = x;
		lookAtUpY = y;
		lookAtUpZ = z;
	}

	public void requestRenderOnce() {
		renderModeListener.requestRenderOnce();
	}
}
