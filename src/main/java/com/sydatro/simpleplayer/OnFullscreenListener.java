/*
 * Callback with no arguments for a fullscreen request.
 */
package com.sydatro.simpleplayer;

public interface OnFullscreenListener {
	public void onFullScreen();
}
