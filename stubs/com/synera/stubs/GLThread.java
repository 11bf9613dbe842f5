package com.synera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synera.api.MapGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread, which Robolectric does not run: it calls the view's
 * renderer as that thread would (surface created, surface changed, frames), idling the main
 * looper between frames. Robolectric's GLES20 hands out names and draws nothing.
 */
public class GLThread {
	public static final int DEFAULT_WIDTH = 480;
	public static final int DEFAULT_HEIGHT = 800;

	public interface Condition {
		boolean met();
	}

	/**
	 * Creates the surface at the view's laid-out size (or 480 x 800 before layout).
	 */
	public static void createSurface(MapGLSurfaceView view) {
		int width = view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
		int height = view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
		// Passes null for GL10 and EGLConfig, where GLSurfaceView's thread passes real ones.
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, width, height);
		idle();
	}

	public static void drawFrame(MapGLSurfaceView view) {
		view.renderer.onDrawFrame(null);
		idle();
	}

	public static void drawFrames(MapGLSurfaceView view, int count) {
		for (int i = 0; i < count; i++) {
			drawFrame(view);
			pause();
		}
	}

	/**
	 * Draws frames until the condition holds, for at most timeoutMillis; answers whether it held.
	 */
	public static boolean drawUntil(MapGLSurfaceView view, Condition condition, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < deadline) {
			drawFrame(view);
			if (condition.met()) {
				return true;
			}
			pause();
		}
		return false;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pause() {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
