/*
 * Tests pins pushed onto Map: lookup by regex tag, removal, freezing, visibility, taps with
 * popups, and bound fitting the view to markers. setUp opens a harness and installs a Recorder as
 * the map listener. pin() builds a pin from a drawable resource with a tag. counting() returns a
 * listener that counts onPinClick and gives a fixed answer, true keeping the tap from the map
 * listener.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.longdomapsdksample.R;
import com.synera.api.type.MapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pins and their popups through Map.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
	private MapHarness h;
	private MapHarness.Recorder recorder;
	/**
	 * Counts onPinClick calls only; double and long clicks are not counted.
	 */
	private int clicks;

	@Before
	public void setUp() {
		h = MapHarness.open();
		recorder = new MapHarness.Recorder();
		h.map.setListener(recorder);
	}

	private Pin pin(double lon, double lat, String tag) {
		Pin p = new Pin(new MapLocation(lon, lat), h.activity, R.drawable.pin_mark);
		p.setTag(tag);
		return p;
	}

	private IPinListener counting(final boolean answer) {
		return new IPinListener() {
			@Override
			public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin) {
				clicks++;
				return answer;
			}

			@Override
			public boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin) {
				return answer;
			}

			@Override
			public boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin) {
				return answer;
			}
		};
	}

	@Test
	public void pushFindRemoveAndClear() {
		Pin a = pin(100.5, 13.7, "shop-1");
		Pin b = pin(100.6, 13.8, "shop-2");
		Pin c = pin(100.7, 13.9, "school");
		h.map.pushPin(a);
		h.map.pushPin(b);
		h.map.pushPin(c);
		h.drawFrames(3);
		assertEquals(3, h.map.getAllPin().length);
		// Results come back in push order.
		assertEquals(Arrays.asList(a, b), Arrays.asList(h.map.getPinByTag("shop-.*")));

		// Removal reports true only for a pin still on the map.
		assertTrue(h.map.removePin(b));
		assertFalse(h.map.removePin(b));
		assertArrayEquals(new Pin[] { a, c }, h.map.getAllPin());

		h.map.clearPin();
		assertEquals(0, h.map.getAllPin().length);
	}

	@Test
	public void pinsPushedWhileFrozenReplaceTheShownOnes() {
		Pin shown = pin(100.5, 13.7, "old");
		h.map.pushPin(shown);
		h.drawFrames(3);
		// freezePin reports true only when it actually freezes, so a second call returns false.
		assertTrue(h.map.freezePin());
		assertFalse(h.map.freezePin());
		Pin next = pin(100.6, 13.8, "new");
		// A pin pushed while frozen stays out of getAllPin until unFreezePin. Then it replaces the
		// pins that were shown.
		h.map.pushPin(next);
		assertArrayEquals(new Pin[] { shown }, h.map.getAllPin());
		h.map.unFreezePin();
		assertArrayEquals(new Pin[] { next }, h.map.getAllPin());

		// pins without a tag at the same place: the shown one stays
		Pin untagged = pin(100.5, 13.7, null);
		h.map.pushPin(untagged);
		h.drawFrames(3);
		assertTrue(h.map.freezePin());
		h.map.pushPin(pin(100.5, 13.7, null));
		h.map.unFreezePin();
		// The second untagged pin at the same spot does not displace the one already shown.
		assertArrayEquals(new Pin[] { untagged }, h.map.getAllPin());
	}

	@Test
	public void hiddenPinTakesNoTap() {
		Pin p = pin(h.map.getLocation().lon, h.map.getLocation().lat, "");
		p.setListener(counting(true));
		h.map.pushPin(p);
		h.drawFrames(10);
		h.tap(h.centerX(), h.centerY());
		// A true answer keeps the tap from the map listener.
		assertEquals(1, clicks);
		assertEquals(0, recorder.clicks.size());

		// Hidden pins take no taps, so the tap reaches the map listener and the pin's counter
		// stays at 1.
		h.map.setPinVisibility(false);
		h.tap(h.centerX(), h.centerY());
		assertEquals(1, clicks);
		assertEquals(1, recorder.clicks.size());
	}

	@Test
	public void tapTogglesPopupWhenListenerAnswersFalse() {
		Pin p = pin(h.map.getLocation().lon, h.map.getLocation().lat, "");
		Popup popup = new Popup(h.activity.getResources(), "Title");
		popup.setPopupStyle(0);
		popup.setText("text");
		p.setPopup(popup);
		// A false answer lets the tap fall through to the pin's popup.
		p.setListener(counting(false));
		h.map.pushPin(p);
		h.drawFrames(10);

		h.tap(h.centerX(), h.centerY());
		h.drawFrames(2);
		// the popup's texture was made: it shows
		assertFalse(popup.requireReload);
		assertEquals(2, popup.animationState);

		h.tap(h.centerX(), h.centerY());
		// The second tap sets requireReload again. Both taps reached the listener, hence the count
		// of 2.
		assertTrue(popup.requireReload);
		assertEquals(2, clicks);
	}

	@Test
	public void boundCentresOnMarkers() {
		List<IMarker> markers = new ArrayList<IMarker>();
		markers.add(pin(100.0, 13.0, ""));
		markers.add(pin(101.0, 14.0, ""));
		// The markers span longitudes 100.0–101.0 and latitudes 13.0–15.0, with the line reaching
		// 15.0. The expected centre is therefore (100.5, 14.0).
		markers.add(new Line(new MapLocation[] { new MapLocation(100.2, 13.2), new MapLocation(100.8, 15.0) }));
		h.map.setZoom(15);
		h.map.bound(markers);
		MapLocation centre = h.map.getLocation();
		assertEquals(100.5, centre.lon, 1e-3);
		assertEquals(14.0, centre.lat, 1e-2);
		// Fitting all markers needs a wider view than level 15 gives, so the zoom drops.
		assertTrue(h.map.getZoom() < 15);
	}
}
