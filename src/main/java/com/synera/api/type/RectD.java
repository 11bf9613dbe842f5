package com.synera.api.type;

/**
 * A rectangle in double precision, as Line keeps its bounds in longitude and latitude.
 */
public class RectD {
	/**
	 * There is no constructor and no check, so all four start at 0.0 and nothing keeps them in
	 * order.
	 */
	public double left;
	public double top;
	public double right;
	public double bottom;
}
