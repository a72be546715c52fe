/*
 * Callback receiving the player and the touch event of a click.
 */
package com.sydatro.simpleplayer;

import android.view.MotionEvent;

public interface OnVideoClickListener {
	public void onClick(SimplePlayer videoPlayer, MotionEvent ev);
}
