package com.example.longdomapsdksample;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.synera.api.MapGLSurfaceView;
import com.synera.stubs.GLThread;
import com.synera.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the sample app in Robolectric, the Android host here: the stand-in servers first, then
 * MainActivity, its GL surface and a few seconds of frames, half of them after the menu's "Change
 * base", with the app's log on stdout. The device's external storage is mounted, for the tile
 * cache. Run it
 * with `mvn -B test -Dtest=SampleAppLauncher`; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppLauncher {
	private static final long RUN_MILLIS = 4000;

	@Test
	public void launch() {
		// The app's log goes to stdout.
		ShadowLog.stream = System.out;
		// The servers are started before the activity, so the first tile fetch finds them.
		StandInServer.start();
		// The tile cache needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapGLSurfaceView view = (MapGLSurfaceView) activity.findViewById(R.id.mapview);
		// GL callbacks run only through GLThread: the surface is created first, then the frames
		// are drawn.
		GLThread.createSurface(view);
		long end = System.currentTimeMillis() + RUN_MILLIS;
		boolean changedBase = false;
		while (System.currentTimeMillis() < end) {
			// The base changes once, when less than half of RUN_MILLIS is left, after about 2 s of
			// the 4.
			if (!changedBase && end - System.currentTimeMillis() < RUN_MILLIS / 2) {
				shadowOf(activity).clickMenuItem(R.id.changeBase);
				changedBase = true;
			}
			// One frame is drawn per pass, so the frame count depends on how fast the host is.
			GLThread.drawFrames(view, 1);
		}
		System.out.println("Sample app ran: zoom " + view.renderer.map.getZoom() + " at " + view.renderer.map.getLocation()
				+ ", " + view.renderer.map.getCountTileInTileDict() + " tiles, " + StandInServer.getTileRequests() + " tile requests");
	}
}
