/*
 * Stand-in for the Facebook SDK's Session (not served by any registry): there is no Facebook
 * server to sign in to, so opening the active session succeeds at once: it becomes OPENED and
 * the callback is told so.
 */
package com.facebook;

import android.app.Activity;

public class Session {
	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}
}
