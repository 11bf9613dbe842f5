package com.synera.api;

import com.synera.api.type.MapLocation;

/**
 * Something drawn on the map at a place: Map.bound reads corners 0 to 3 of its bound.
 */
public interface IMarker {
	/**
	 * Four corners, read at indexes 0 to 3; a Pin gives its own location for all four.
	 */
	public MapLocation[] getBound();
}
