/*
 * Constants shared by the UI package: byte progress states reported by the background service, a
 * stop code, intent extra keys, a check interval, a log tag, a date-time pattern and a DEMO switch
 * that is not final.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.ui;

public class ConstantsUI {
	public final static byte  STARTED=0;
	public final static byte  SEARCHING=1;
	public final static byte  FOUND_CODE=2;
	public final static byte  NO_FOUND_CODE=3;
	public final static byte  STOPPED=4;
	private final static byte  CANCELLED=5;
	public final static int STOP=6;
	public final static String ACTIVITY_TAG="activityname";
	public final static String BGSERVICE_TAG="bgservicename";
	public final static String CODE_TAG=null;
	final static int CHECK_TIME=30;

	final static String TAG="HISHOP";
	final static String dfs_full="dd MMM yyyy HH:mm:ss";
	 static boolean DEMO=true;
}
