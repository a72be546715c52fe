/*
 * Callbacks the publisher invokes when a VideoEvent's warmup or fire test passes.
 */
package com.sydatro.simpleplayer;

public interface VideoEventListener {
	public void onWarmUp(final SimplePlayer player);
	public void onEvent(final SimplePlayer player);
}
