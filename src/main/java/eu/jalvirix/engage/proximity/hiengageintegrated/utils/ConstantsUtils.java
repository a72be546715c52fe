package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

/**
 * SimpleDateFormat patterns; CalendarManager and the message classes parse with dfs_full.
 */
public class ConstantsUtils {

	/**
	 * standard dateFormatString for full date and hour
	 */
	public final static String dfs_full = "dd/MM/yyyy HH:mm";
	/**
	 * standard dateFormatString
	 */
	public final static String dfs = "dd/MM/yyyy";


}
