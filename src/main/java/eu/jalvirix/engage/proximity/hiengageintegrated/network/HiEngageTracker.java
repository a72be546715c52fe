package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.content.Context;
import android.os.Process;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsNetwork;

/**
 * Keeps the SDK's events in logList (at most MAX_LOGS + 1 of them), and while tracking runs one
 * LogThread posts them to the log server. Nothing is tracked unless both analytics
 * (ConstantsNetwork) and the event log (ConstantsDecoder ENABLE_LOG) are enabled.
 */
public class HiEngageTracker {

	static LogListManager logList = new LogListManager();
	private static LogThread logThread;
	private static Context context;

	private static boolean isEnabled() {
		return ConstantsNetwork.isAnalyticsEnabled() && ConstantsDecoder.isENABLE_LOG();
	}

	public static void startTracking(Context appContext) {
		startTracking(appContext, Process.THREAD_PRIORITY_DEFAULT);
	}

	/**
	 * Reloads the events saved in the file "Log" and starts a LogThread at the given Android thread
	 * priority. A LogThread still alive is kept, and goes on sending if it was being stopped.
	 */
	public static synchronized void startTracking(Context appContext, final int priority) {
		if (!isEnabled())
			return;
		if (logThread != null && logThread.isAlive()) {
			logThread.setCancelled(false);
			return;
		}
		context = appContext.getApplicationContext();
		logList.readFile(context);
		logThread = new LogThread() {
			@Override
			public void run() {
				Process.setThreadPriority(priority);
				super.run();
			}
		};
		logThread.setCancelled(false);
		logThread.start();
	}

	/**
	 * The LogThread then tries to send what is left, and saves what it cannot send.
	 */
	public static synchronized void stopTracking(Context appContext) {
		if (logThread != null)
			logThread.setCancelled(true);
	}

	public static void trackEvent(String event, Context appContext) {
		if (isEnabled())
			logList.addEvent(event);
	}

	/**
	 * Queued events are sent by the LogThread, so one is started if none is alive.
	 */
	public static synchronized void dispatch(Context appContext) {
		if (!logList.isEmpty() && (logThread == null || !logThread.isAlive()))
			startTracking(appContext);
	}

	/**
	 * Called by LogThread for the events it could not send: they move from memory to the file
	 * "Log", which the next startTracking reads back.
	 */
	static void saveLog() {
		synchronized (logList.getLogList()) {
			logList.saveLog(context);
			logList.getLogList().clear();
		}
	}
}
