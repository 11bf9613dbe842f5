/*
 * Callbacks a map view sends to its host: map creation, taps and long presses, zoom and scale
 * changes, status and render-mode updates, messages, cache results and current-location answers.
 */
package com.synera.api;

import android.location.Location;
import android.os.Bundle;

import com.synera.api.type.MapLocation;

public interface IMapListener {
	public void onMapCreated(Map map);
	
	public void onDoubleClick(MapLocation location, int clickType);

	public void onClick(MapLocation location, int clickType);

	public void onLongClick(Bundle data);

	public void onScale(float scale);

	public void preZoom(int zoomLevel);

	public void postZoom(int zoomLevel);

	public void onMapStatusUpdated(MapLocation loacation, int currentZoom,
			float currentScale);

	public void onRenderModeChanged(int renderMode);

	public void onMessage(String code);

	public void onFihishCheckCacheSize(long nByte);

	public void onFinishClearCache(final long executionTime);

	public void onGetCurrentLocation(MapLocation currentLocation,
			Location location);
}
