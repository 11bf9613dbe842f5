/*
 * Callback Line uses to ask for a redraw after weight changes.
 */
package com.synera.api;

public interface IRequestRender {
	public void requestRender();
}
