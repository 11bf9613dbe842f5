package com.synera.api;

/**
 * Pin events. An answer of true stops the map from handing the touch on.
 */
public interface IPinListener {
	public boolean onPinClick(Pin bestChoosedPin, Pin[] otherPin);

	public boolean onPinDoubleClick(Pin bestChoosedPin, Pin[] otherPin);

	/**
	 * Pin.longClick gives false when no listener is set, so the touch goes on to the map.
	 */
	public boolean onLongClickPin(Pin bestChoosedPin, Pin[] otherPin);
}
