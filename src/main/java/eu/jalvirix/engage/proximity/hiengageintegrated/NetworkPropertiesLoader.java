/*
 * Reads a network configuration file named after the application prefix, parses it as Java
 * properties and copies each recognised key into the static fields of ConstantsNetwork.
 * loadProperties is the entry point: it passes the stored Context to the inherited processFile and
 * prints any exception instead of rethrowing it. readFile gets the file's text from
 * CipheredFileReader, loads it into a Properties object and hands that to fillConstants. Every key
 * is optional, and a missing key leaves its ConstantsNetwork field at the value it already had.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Access to the public properties of the engine
 *
 */
class NetworkPropertiesLoader extends FileReader {

	/**
	 * Keys looked up in the parsed properties; Properties keys are case-sensitive, so a line in
	 * the file must use exactly these spellings to take effect.
	 */
	private static final String ANALYTICS_ENABLED = "ANALYTICS_ENABLED";
	private static final String REMOTE_UPDATE = "REMOTE_UPDATE";
	private static final String AUTHENTICATED_CONNECTION = "AUTHENTICATED_CONNECTION";
	private static final String CONNECTION_TYPE = "CONNECTION_TYPE";
	private static final String UPDATE_URL = "UPDATE_URL";
	private static final String USERNAME = "USERNAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String ANALYTICS_UUID = "ANALYTICS_UUID";
	
	/**
	 * Keys for the bucket and access settings; they are public and not final, so fillConstants
	 * looks up whatever string each one holds when it runs.
	 */
	public static  String BUCKET_NAME= "BUCKET_NAME";
	public static  String ACCESS_KEY= "ACCESS_KEY";
	public static  String SECRET_ACCESS_KEY= "SECRET_ACCESS_KEY";
	public static  String CUSTOMER_ACCESS_KEY= "CUSTOMER_ACCESS_KEY";
	public static  String CUSTOMER_SECRET_ACCESS_KEY= "CUSTOMER_SECRET_ACCESS_KEY";
	public static  String CUSTOMER_BUCKET_NAME= "CUSTOMER_BUCKET_NAME";

	private Context context;

	public NetworkPropertiesLoader(Context context) {
		super();
		// The file name joins the ConstantsDecoder.APP_NAME prefix with a fixed suffix, so
		// applications with different prefixes read different files.
		FILE_NAME = ConstantsDecoder.APP_NAME +"netconf.ini";
		this.context = context;
	}

	/**
	 * loads the network properties from the network configuration file
	 *
	 */
	void loadProperties() {
		try {
			processFile(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * fills in all the properties from the settings in properties file or leaves the values equal to the init ones
	 *
	 * @param p properties get from file
	 * @note please also look at the ConstantsNetwork.java to have a description of the settings
	 */

	private void fillConstants(Properties p) {
		// Each lookup passes the field's current value as the default, so an absent key keeps it;
		// Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
		// "yes" sets false.
		ConstantsNetwork.AnalyticsEnabled = Boolean.parseBoolean(p.getProperty(ANALYTICS_ENABLED,Boolean.toString(ConstantsNetwork.AnalyticsEnabled)).trim());
		ConstantsNetwork.RemoteUpdate = Boolean.parseBoolean(p.getProperty(REMOTE_UPDATE,Boolean.toString(ConstantsNetwork.RemoteUpdate)).trim());
		ConstantsNetwork.AuthenticatedConnection = Boolean.parseBoolean(p.getProperty(AUTHENTICATED_CONNECTION,Boolean.toString(ConstantsNetwork.AuthenticatedConnection)).trim());
		// trim strips surrounding whitespace; a key that is present with an empty value sets the
		// field to the empty string instead of keeping the old value.
		ConstantsNetwork.ConnectionType = p.getProperty(CONNECTION_TYPE,ConstantsNetwork.ConnectionType).trim();
		ConstantsNetwork.UpdateURL = p.getProperty(UPDATE_URL,ConstantsNetwork.UpdateURL).trim();
		ConstantsNetwork.Username = p.getProperty(USERNAME,ConstantsNetwork.Username).trim();
		ConstantsNetwork.Password = p.getProperty(PASSWORD,ConstantsNetwork.Password).trim();
		ConstantsNetwork.GA_UUID = p.getProperty(ANALYTICS_UUID,ConstantsNetwork.GA_UUID).trim();

		ConstantsNetwork.ACCESS_KEY=p.getProperty(ACCESS_KEY,ConstantsNetwork.ACCESS_KEY).trim();
		ConstantsNetwork.BUCKET_NAME=p.getProperty(BUCKET_NAME,ConstantsNetwork.BUCKET_NAME).trim();
		ConstantsNetwork.SECRET_ACCESS_KEY=p.getProperty(SECRET_ACCESS_KEY,ConstantsNetwork.SECRET_ACCESS_KEY).trim();

		ConstantsNetwork.CUSTOMER_ACCESS_KEY=p.getProperty(CUSTOMER_ACCESS_KEY,ConstantsNetwork.CUSTOMER_ACCESS_KEY).trim();
		ConstantsNetwork.CUSTOMER_BUCKET_NAME=p.getProperty(CUSTOMER_BUCKET_NAME,ConstantsNetwork.CUSTOMER_BUCKET_NAME).trim();
		ConstantsNetwork.CUSTOMER_SECRET_ACCESS_KEY=p.getProperty(CUSTOMER_SECRET_ACCESS_KEY,ConstantsNetwork.CUSTOMER_SECRET_ACCESS_KEY).trim();
	}



	/**
	 * reads the properties file and initialize the library properties
	 */
	protected void readFile(Context context) {

		InputStream input = null;

		try {
			String data = CipheredFileReader.deChipherFile(context, FILE_NAME);
			// A null result leaves input null, so nothing is parsed and every ConstantsNetwork
			// field stays unchanged.
			if (data != null)
				input = new ByteArrayInputStream(data.getBytes("UTF-8"));

			if (input != null) {

				Properties properties = new Properties();

				properties.load(input);

				fillConstants(properties);
			}

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}

	}
}
