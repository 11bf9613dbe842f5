package com.synera.api;

/**
 * 
 * Basically ZoomControls.OnZoomOutClickListener and
 * ZoomControls.OnZoomInClickListener structure
 * 
 */
public interface IZoomListener {
	/**
	 * 
	 * @return should zooming function process following this or not.
	 */
	public boolean zoomIn();

	/**
	 * 
	 * @return should zooming function process following this or not.
	 */
	public boolean zoomOut();
}
