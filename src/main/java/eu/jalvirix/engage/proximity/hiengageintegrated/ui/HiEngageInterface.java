/*
 * Callbacks a screen implements to receive decoded codes, beacon and region events, errors and
 * progress, which HiEngageMessageHandler delivers on its Looper thread.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

import android.content.Context;

public interface HiEngageInterface {

	public void onEngageSignalFound(String event);

	public void onEngageSignalFoundWithProximity(String event, int proximity);

	public void onBeaconDetected(String uuid, int major, int minor,
			double accuracy);

	public void onErrorOccurred(byte error);

	@Deprecated
	public void updateProgress(int level, int runningTime);

	/**
	 * The handler passes Message.arg1 as progress, arg2 as level and what as runningTime.
	 */
	public void updateProgress(int progress, int level, int runningTime);

	public void stopAndRestart();

	public Context getContext();

	public void setIntent(HiEngageIntentService his);

	public void onEnteringHiEngageRegion(String proximityUUID);

	public void onExitingHiEngageRegion(String proximityUUID);

	public void setAutorestart(boolean b);
}
