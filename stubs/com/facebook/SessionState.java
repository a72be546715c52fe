/*
 * Stand-in for the Facebook SDK's SessionState (not served by any registry): the states that a
 * session reaches here.
 */
package com.facebook;

public enum SessionState {
	OPENED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
