/*
 * Plain data holder for one proximity event: code carries a region transition string, error holds
 * one of the byte codes, and the remaining fields describe the nearest beacon, with -1 marking
 * proximity and accuracy as unset.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

public class HiEngageEvent {
	public final static String ENTERING_REGION = "ENTERING";
	public final static String EXITING_REGION = "EXITING";
	
	public String code="";
	public final static byte NO_ERROR = 0;
	public final static byte AUDIO_INIT_ERROR = 1;
	public final static byte LICENSE_EXPIRED_ERROR = 2;
	public final static byte SLOW_PROCESSOR_ERROR = 3;
	public final static byte SLOW_PROCESSOR_WARNING = 4;
	public final static byte BLUETOOTH_OFF = 5;
	public final static byte BLUETOOTH_LE_NOT_AVAILABLE = 6;
	public final static byte TIMEOUT_ERROR = 7;
	/**
	 * Shares the value 7 with TIMEOUT_ERROR, so a stored error byte of 7 matches both.
	 */
	public final static byte INIT_ERROR = 7;
	public final static byte TOO_MANY_ERROR = 8;
	public final static byte SPOOFING_DETECTED = 9;
	public final static byte OTHER_ERROR = 100;
		
	public byte error = NO_ERROR;
	
	//nearer beacon info
	public int proximity=-1;
	public int minor=0;
	public int major = 0;
	public double accuracy=-1;
	public String UUID = "";
}
