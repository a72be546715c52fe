package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

/**
 * Interface required to define callbacks from lower level to interact with UI
 *
 *
 */

public interface ProgressableTask<Type> {

	/**
	 * Implementations receive zero or more progress values of the task's type.
	 */
	void doProgress(Type... progress);

	void trackEvent(String category, Context cxt);

	void startTracking(Context cxt);

	void stopTracking(Context cxt);

	void sendFoundCode(HiEngageEvent event);

	boolean checkCancelled();
}
