/*
 * Loads decoder tuning settings from a properties file named after the application prefix and
 * writes them into the static fields of ConstantsDecoder. loadProperties hands the stored Context
 * to the inherited processFile and prints any exception instead of rethrowing it. readFile fetches
 * the file text through CipheredFileReader, parses it with java.util.Properties and passes the
 * result to fillConstants. Absent keys leave the existing ConstantsDecoder values in place, and
 * the whole file is ignored while ConstantsDecoder.MANUAL_CONFIGURATION is set.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Access to the properties for the engine
 * It is possible to add, remove, or change properties in the properties.ini file 
 *
 */
class PropertiesLoader extends FileReader {


	/**
	 * Property keys as they must appear in the file; matching is case-sensitive, so "freq" would
	 * not match Freq. Some are private and some package-visible, but fillConstants reads all of
	 * them.
	 */
	private static final String POWER_SAVING_CONF = "POWER_SAVING_CONF";
	private static final String INTEGRATION_TIME = "INTEGRATION_TIME";
	static final String TIME_CONSTANT = "TIME_CONSTANT";
	static final String S0 = "S0";
	static final String S1 = "S1";
	static final String S2 = "S2";
	static final String S3 = "S3";
	static final String FIRST_ENERGY_LEVEL = "FIRST_ENERGY_LEVEL";
	static final String INTEGRAL = "INTEGRAL";
	static final String ONLY_INTEGRAL = "ONLY_INTEGRAL";
	static final String METHOD = "METHOD";
	static final String Freq = "Freq";
	static final String KD = "KD";
	static final String KR = "KR";
	static final String LF = "LF";	
	static final String NBIT = "NBIT";	
	static final String NBIT2 = "NBIT2";	
	static final String NUMBER_OF_READINGS = "NUMBER_OF_READINGS"; 
	/**
	 * The file key RIGHE_UGUALI feeds ConstantsDecoder.N_OF_ROWS_SAME_VALUE, so the key name and
	 * the field name differ.
	 */
	static final String RIGHE_UGUALI = "RIGHE_UGUALI";
	static final String SUPPORT_SLOW_PROC = "SUPPORT_SLOW_PROC";
	static final String ENABLE_LOG = "ENABLE_LOG"; 
	static final String MAX_ENERGY_LEVEL = "MAX_ENERGY_LEVEL";
	static final String ENERGY_FACTOR = "ENERGY_FACTOR";
	static final String US_ON = "US_ON";
	static final String BT_ON = "BT_ON";
	static final String USERNAME = "USERNAME";
	static final String PASSWORD = "PASSWORD";
	static final String URL = "URL";
	private static final String US1 = "US1";
	private static final String US2 = "US2";
	private static final String MAX_LOGS ="MAX_LOGS";
	static final String WM_ON = "WM_ON";
	private static final String ACCEPTED_PROXIMITY= "ACCEPTED_PROXIMITY";
	private static final String ACCEPTED_DISTANCE = "ACCEPTED_DISTANCE";
	private static final String BT_MOVING_MEAN_ELEMENT = "BT_MOVING_MEAN_ELEMENT";
	static final String NO_US_IF_BT = "NO_US_IF_BT";
	static final String ANTI_SPOOFING = "ANTI_SPOOFING";
	private static final String MAX_RAP = "MAX_RAP";
	
	private Context context;


	PropertiesLoader(Context context)
	{
		super();
		// The file name joins the ConstantsDecoder.APP_NAME prefix with a fixed suffix, so each
		// prefix has its own file.
		FILE_NAME = ConstantsDecoder.APP_NAME + "properties.ini";
		this.context = context;
	}

	/**
	 * loads the properties of the decoder from the properties file
	 * 
	 * it is possible to change the properties of the decoder 
	 * 
	 */
	void loadProperties()
	{
		try 
		{
			processFile(context);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * fills in all the properties from the settings in properties file or leaves the values equal to the default ones
	 * 
	 * @param p properties get from file
	 * @note please also look at the ConstantsDecoder.java to have a description of the settings 
	 */

	private void fillConstants(Properties p)
	{
		// With MANUAL_CONFIGURATION true no key is read at all, so values set in code are not
		// overwritten by the file.
		if(!ConstantsDecoder.MANUAL_CONFIGURATION)
		{

			// POWER_SAVING_CONF is read first because the WM_ON branch further down tests the
			// value just loaded from the file, not the previous one.
			ConstantsDecoder.POWER_SAVING_CONF = 
					Boolean.parseBoolean(p.getProperty(POWER_SAVING_CONF,Boolean.toString(ConstantsDecoder.POWER_SAVING_CONF)).trim());

			// Numeric values go through parseInt, parseShort, parseFloat or parseByte. A malformed
			// entry, or one outside the target type's range such as 40000 for a short, throws
			// NumberFormatException, which readFile does not catch. Fields assigned before the bad
			// entry stay updated and the rest are left untouched.
			ConstantsDecoder.INTEGRATION_TIME = 
					Integer.parseInt(p.getProperty(INTEGRATION_TIME,Integer.toString(ConstantsDecoder.INTEGRATION_TIME)).trim());

			ConstantsDecoder.TIME_CONSTANT = 
					Integer.parseInt(p.getProperty(TIME_CONSTANT,Integer.toString(ConstantsDecoder.TIME_CONSTANT)).trim());

			ConstantsDecoder.S0 = 
					Short.parseShort(p.getProperty(S0,Short.toString(ConstantsDecoder.S0)).trim());

			ConstantsDecoder.S1 = 
					Short.parseShort(p.getProperty(S1,Short.toString(ConstantsDecoder.S1)).trim());

			ConstantsDecoder.S2 = 
					Short.parseShort(p.getProperty(S2,Short.toString(ConstantsDecoder.S2)).trim());

			ConstantsDecoder.S3 = 
					Short.parseShort(p.getProperty(S3,Short.toString(ConstantsDecoder.S3)).trim());

			ConstantsDecoder.FIRST_ENERGY_LEVEL =  
					Short.parseShort(p.getProperty(FIRST_ENERGY_LEVEL,Short.toString(ConstantsDecoder.FIRST_ENERGY_LEVEL)).trim());

			ConstantsDecoder.ONLY_INTEGRAL =  
					Boolean.parseBoolean(p.getProperty(ONLY_INTEGRAL,Boolean.toString(ConstantsDecoder.ONLY_INTEGRAL)).trim());

			ConstantsDecoder.INTEGRAL =  
					Boolean.parseBoolean(p.getProperty(INTEGRAL,Boolean.toString(ConstantsDecoder.INTEGRAL)).trim());

			ConstantsDecoder.Freq =  
					Integer.parseInt(p.getProperty(Freq,Integer.toString(ConstantsDecoder.Freq)).trim());

			ConstantsDecoder.KD =  
					Float.parseFloat(p.getProperty(KD,Float.toString(ConstantsDecoder.KD)).trim());

			ConstantsDecoder.KR =  
					Integer.parseInt(p.getProperty(KR,Integer.toString(ConstantsDecoder.KR)).trim());

			ConstantsDecoder.LF =  
					Integer.parseInt(p.getProperty(LF,Integer.toString(ConstantsDecoder.LF)).trim());

			// NBIT and NBIT2 take their default from Integer.toString but are parsed with
			// parseShort, so the file value must lie in -32768..32767.
			ConstantsDecoder.NBIT =  
					Short.parseShort(p.getProperty(NBIT,Integer.toString(ConstantsDecoder.NBIT)).trim());

			ConstantsDecoder.NBIT2 =  
					Short.parseShort(p.getProperty(NBIT2,Integer.toString(ConstantsDecoder.NBIT2)).trim());

			ConstantsDecoder.NUMBER_OF_READINGS =  
					Integer.parseInt(p.getProperty(NUMBER_OF_READINGS,Integer.toString(ConstantsDecoder.NUMBER_OF_READINGS)).trim());

			ConstantsDecoder.N_OF_ROWS_SAME_VALUE =  
					Short.parseShort(p.getProperty(RIGHE_UGUALI,Short.toString(ConstantsDecoder.N_OF_ROWS_SAME_VALUE)).trim());

			ConstantsDecoder.METHOD =  
					Byte.parseByte(p.getProperty(METHOD,Byte.toString(ConstantsDecoder.METHOD)).trim());

			ConstantsDecoder.SUPPORT_SLOW_PROC =  
					Boolean.parseBoolean(p.getProperty(SUPPORT_SLOW_PROC,Boolean.toString(ConstantsDecoder.SUPPORT_SLOW_PROC)).trim());

			// URL, password and username go through ConstantsDecoder's setters instead of direct
			// field assignment; the matching getter supplies the default when the key is absent.
			ConstantsDecoder.setURL(p.getProperty(URL,ConstantsDecoder.getURL()).trim());

			ConstantsDecoder.setPassword(p.getProperty(PASSWORD,ConstantsDecoder.getPassword()).trim());

			ConstantsDecoder.setUsername(p.getProperty(USERNAME,ConstantsDecoder.getUsername()).trim());

			ConstantsDecoder.ENABLE_LOG =  
					Boolean.parseBoolean(p.getProperty(ENABLE_LOG,Boolean.toString(ConstantsDecoder.ENABLE_LOG)).trim());

			ConstantsDecoder.US1 =  
					Float.parseFloat(p.getProperty(US1,Float.toString(ConstantsDecoder.US1)).trim());			

			ConstantsDecoder.US2 =  
					Float.parseFloat(p.getProperty(US2,Float.toString(ConstantsDecoder.US2)).trim());

			ConstantsDecoder.MAX_LOGS =  
					Integer.parseInt(p.getProperty(MAX_LOGS,Integer.toString(ConstantsDecoder.MAX_LOGS)).trim());
			
			// When CDTest is set, US_ON and BT_ON keep their in-code values whatever the file
			// says.
			if(!ConstantsDecoder.CDTest)
			{
				ConstantsDecoder.US_ON =  
					Boolean.parseBoolean(p.getProperty(US_ON,Boolean.toString(ConstantsDecoder.US_ON)).trim());
			
				ConstantsDecoder.BT_ON =  
					Boolean.parseBoolean(p.getProperty(BT_ON, Boolean.toString(ConstantsDecoder.BT_ON)).trim());
			}

			// WM_ON is read only when power saving is off and CDTest is clear; in every other case
			// it keeps its prior value.
			if(!ConstantsDecoder.POWER_SAVING_CONF)
			{
				if(!ConstantsDecoder.CDTest)
					ConstantsDecoder.WM_ON =  
							Boolean.parseBoolean(p.getProperty(WM_ON, Boolean.toString(ConstantsDecoder.WM_ON)).trim());
			}
			
			ConstantsDecoder.ACCEPTED_PROXIMITY =  
					Integer.parseInt(p.getProperty(ACCEPTED_PROXIMITY, Integer.toString(ConstantsDecoder.ACCEPTED_PROXIMITY)).trim());
			
			ConstantsDecoder.ACCEPTED_DISTANCE =  
					Integer.parseInt(p.getProperty(ACCEPTED_DISTANCE, Integer.toString(ConstantsDecoder.ACCEPTED_DISTANCE)).trim());
			
			
			ConstantsDecoder.BT_MOVING_MEAN_ELEMENT =  
					Integer.parseInt(p.getProperty(BT_MOVING_MEAN_ELEMENT, Integer.toString(ConstantsDecoder.BT_MOVING_MEAN_ELEMENT)).trim());
			
			// The logged snapshot is taken before NO_US_IF_BT, ANTI_SPOOFING and MAX_RAP are read,
			// so it shows their previous values.
			Log.d(ConstantsDecoder.LOGTAG, "PropertiesLoader() " + ConstantsDecoder.toStaticString().trim());
			
			ConstantsDecoder.NO_US_IF_BT =
					Boolean.parseBoolean(p.getProperty(NO_US_IF_BT, Boolean.toString(ConstantsDecoder.NO_US_IF_BT)).trim());
			
			ConstantsDecoder.ANTI_SPOOFING =
					Integer.parseInt(p.getProperty(ANTI_SPOOFING, Integer.toString(ConstantsDecoder.ANTI_SPOOFING)).trim());
			
			// MAX_RAP is not trimmed here, but Double.parseDouble ignores leading and trailing
			// whitespace on its own.
			ConstantsDecoder.MAX_RAP =
					Double.parseDouble(p.getProperty(MAX_RAP, Double.toString(ConstantsDecoder.MAX_RAP)));
		}				
	}

	/**
	 * reads the properties file and initialize the library properties
	 */
	protected void readFile(Context context) {

		InputStream input = null;

		try {

			String data = CipheredFileReader.deChipherFile(context, FILE_NAME);
			// If no text comes back, nothing is parsed and every ConstantsDecoder field keeps its
			// value.
			if(data != null)
				input = new ByteArrayInputStream(data.getBytes("UTF-8"));
			if (input != null) 
			{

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
