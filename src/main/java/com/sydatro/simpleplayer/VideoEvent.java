/*
 * A timing test the publisher runs with the current playback second: warmup and fire each say
 * whether to act.
 */
package com.sydatro.simpleplayer;

public interface VideoEvent {
	public boolean fire(int videoSecond);
	public boolean warmup(int videoSecond);
}
