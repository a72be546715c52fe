/*
 * Callback the player raises when its exclusive mode ends.
 */
package com.sydatro.simpleplayer;

public interface OnEndExclusiveModeListener {
	public void onEndExclusiveMode(SimplePlayer sender);
}
