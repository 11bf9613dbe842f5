package com.example.longdomapsdksample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synera.api.MapGLSurfaceView;
import com.synera.stubs.GLThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MapGLSurfaceView view;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = (MapGLSurfaceView) activity.findViewById(R.id.mapview);
		GLThread.createSurface(view);
	}

	@Test
	public void openingCreatesTheMapAndRefusesTheDefaultBaseKey() {
		assertNotNull(view.renderer.map);
		assertNotNull(view.renderer.map.getMapBackground());
		assertTrue(GLThread.drawUntil(view, new GLThread.Condition() {
			@Override
			public boolean met() {
				return "API key is invalid".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));
	}
}
