/*
 * Controls the idle render mode, a one-off render request, and cancellation.
 */
package com.synera.api;

public interface ISetRenderMode {

	public int getRenderModeWhenNoAnimation();

	public void setRenderModeWhenNoAnimation(int renderModeWhenNoAnimation,
			String tag);

	public void requestRenderOnce();

	public void cancelUserFlink();
}
