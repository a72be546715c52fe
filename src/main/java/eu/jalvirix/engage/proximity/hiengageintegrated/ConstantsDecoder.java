/*
 * Holds process-wide static settings for the decoder: feature flags, tuning numbers, log, user and
 * credential values, and the flag raised when newer data files ship. ApplicationFileReader and
 * CodeList use APP_NAME, LOGTAG and NEW_FILE_VERSIONS directly. Many public tuning getters and
 * setters throw RuntimeException, so code outside the package cannot reach those values. The
 * BT_ON, US_ON and WM_ON setters work only when POWER_SAVING_CONF is true or APP_NAME is
 * "Internal".
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

public final class ConstantsDecoder {

	public static final boolean test_file = false;
	
	/**
	 * Written by ApplicationFileReader.readAppName: true only after it stores a version higher
	 * than the saved one, or the first version seen.
	 */
	public static boolean NEW_FILE_VERSIONS = false;
	
	/**
	 * Values for METHOD, which starts as BOTH_METHODS.
	 */
	static final byte NEW_METHOD=0;
	static final byte BOTH_METHODS=1;
	static final byte OLD_METHOD =2;
	
	static final int test=0;
    public static final String SDKversion="2.3.0";
	public static final boolean DEBUG = false;
	/**
	 * Tag for every Log call in CodeList and ApplicationFileReader; it is public and mutable, so
	 * changing it retags their output.
	 */
	public static String LOGTAG = "HISHOP";
	/**
	 * Names the preferences file that holds FILE_VERSIONS and prefixes both code list file names;
	 * the value "Internal" also unlocks the sensor setters below.
	 */
	public static String APP_NAME = "";
	/**
	 * Public and writable, though setUSER_ID always throws, so it changes only by assigning the
	 * field.
	 */
	public static String USER_ID="";
	public static boolean CDTest=false;




    static float PERFORMANCE_PERC =0.8f;
	static int FC = 44100;
	static int TC = 200;
	static int USWINDOW = 16384;
	static int NBIT2 = 15;
	static int Freq = 20000;
	static float US1 = 2.0f;
	static float US2 = 5.0f;
	static int TIME_CONSTANT = 15;
	static int NBIT = 16;
	static int LF = 4096;
	/**
	 * Computed once at class initialisation: 4096 / 2 = 2048; assigning LF later does not update
	 * it.
	 */
	static int LARGFINAN = LF / 2;
	static boolean SUPPORT_SLOW_PROC = false;
	static int NUMBER_OF_READINGS = 7;
	static float KD = 0f;

	static short N_OF_ROWS_SAME_VALUE = 2;
	static int KR = 1;
	static double MAX_RAP = 0.2;
	static short FIRST_ENERGY_LEVEL = 100;
	static boolean INTEGRAL = true;
	static boolean ONLY_INTEGRAL = false;
	/**
	 * These start as on, off and on; outside the package they change only through the guarded
	 * setters below.
	 */
	static boolean US_ON = true;
	static boolean WM_ON = false;
	static boolean BT_ON = true;
	
	/**
	 * isANTI_SPOOFING_ENABLED needs a value above 1, so the default 1 counts as disabled.
	 */
	static int ANTI_SPOOFING = 1;
	static int ACCEPTED_PROXIMITY = 3;

	static int ACCEPTED_DISTANCE = 9;

	static int BT_MOVING_MEAN_ELEMENT = 3;
	static int LAST_SEEN_VALUE = 3;

	static byte METHOD=BOTH_METHODS;

	
	
	public static final byte NO_AUDIO=-1;
	
	private static String URL="https://203.0.113.10/HiPartyWS/user/user/logIntoDB/";

	static boolean ENABLE_LOG = false;

	static short S0 = 200;
	static short S1 = 400;
	static short S2 = 600;
	static short S3 = 800;

	public static int MAX_LOGS = 100;

	static boolean FAST_PROC = true;

	static int INTEGRATION_TIME = 15;
    private static String Password="PASSWORD_PLACEHOLDER";
    private static String Username="mobilePhone";

	static boolean NO_US_IF_BT = false;
    static boolean AUTORESTART=true;

	/**
	 * With the defaults it returns "NBIT 16\nNUMBER_OF_READINGS 7 INTEGRAL true AP 3".
	 */
	static String toStaticString() {
		String ret = "";
		ret += "NBIT " + NBIT;
		ret += "\nNUMBER_OF_READINGS " + NUMBER_OF_READINGS + " INTEGRAL "
		        + INTEGRAL + " AP " + ACCEPTED_PROXIMITY;
		return ret;
	}

	/**
	 * This getter and every accessor below it up to setUS2 throw unconditionally, and the fields
	 * are package-private, so outside the package these values can be neither read nor set.
	 */
	public static int getFC() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setFC(int fC) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getTC() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setTC(int tC) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getNBIT2() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setNBIT2(int nBIT2) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getFreq() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setFreq(int freq) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getTIME_CONSTANT() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setTIME_CONSTANT(int tIME_CONSTANT) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getNBIT() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setNBIT(int nBIT) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getLF() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setLF(int lF) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getLARGFINAN() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setLARGFINAN(int lARGFINAN) {
		throw new RuntimeException("Method not valid call");
	}

	public static boolean isSUPPORT_SLOW_PROC() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setSUPPORT_SLOW_PROC(boolean sUPPORT_SLOW_PROC) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getNUMBER_OF_READINGS() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setNUMBER_OF_READINGS(int nUMBER_OF_READINGS) {
		throw new RuntimeException("Method not valid call");
	}

	public static float getKD() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setKD(float kD) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getN_OF_ROWS_SAME_VALUE() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setN_OF_ROWS_SAME_VALUE(short n_OF_ROWS_SAME_VALUE) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getKR() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setKR(int kR) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getFIRST_ENERGY_LEVEL() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setFIRST_ENERGY_LEVEL(short fIRST_ENERGY_LEVEL) {
		throw new RuntimeException("Method not valid call");
	}

	public static boolean isINTEGRAL() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setINTEGRAL(boolean iNTEGRAL) {
		throw new RuntimeException("Method not valid call");
	}

	public static boolean isONLY_INTEGRAL() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setONLY_INTEGRAL(boolean oNLY_INTEGRAL) {
		throw new RuntimeException("Method not valid call");
	}

	public static byte getMETHOD() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setMETHOD(byte mETHOD) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getS0() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setS0(short s0) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getS1() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setS1(short s1) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getS2() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setS2(short s2) {
		throw new RuntimeException("Method not valid call");
	}

	public static short getS3() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setS3(short s3) {
		throw new RuntimeException("Method not valid call");
	}

	public static boolean isFAST_PROC() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setFAST_PROC(boolean fAST_PROC) {
		throw new RuntimeException("Method not valid call");
	}

	public static int getINTEGRATION_TIME() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setINTEGRATION_TIME(int iNTEGRATION_TIME) {
		throw new RuntimeException("Method not valid call");
	}

	public static float getUS1() {
		throw new RuntimeException("Method not valid call");
	}

	public static float getUS2() {
		throw new RuntimeException("Method not valid call");
	}

	public static void setUS1(float uS1) {
		throw new RuntimeException("Method not valid call");
	}

	public static void setUS2(float uS2) {
		throw new RuntimeException("Method not valid call");
	}


	/**
	 * Returns the field as it is; it starts empty.
	 */
	public static String getUSER_ID() {
		return USER_ID;
	}


	public static void setUSER_ID(String uSER_ID) {
		throw new RuntimeException("Method not valid call");
	}
	/**
	 * AUTORESTART and the password, username and URL below have working accessors with no checks.
	 */
	public static boolean isAUTORESTART() {
		return AUTORESTART;
	}

	public static void setAUTORESTART(boolean aUTORESTART) {
		AUTORESTART = aUTORESTART;
	}
    /**
     * These credentials are separate from the Username and Password kept in ConstantsNetwork.
     */
    public static String getPassword() {
        return Password;
    }
    public static void setPassword(String password) {
        Password = password;
    }
    public static String getUsername() {
        return Username;
    }
    public static void setUsername(String username) {
        Username = username;
    }
	public static String getURL() {
		return URL ;
	}
	public static void setURL(String string) {
		URL=string;
	}

	public static boolean isBT_ON() {
		return BT_ON;
		
	}

	/**
	 * Allowed only if POWER_SAVING_CONF is true or APP_NAME equals "Internal". For example,
	 * APP_NAME "Internal" with POWER_SAVING_CONF false still sets it; otherwise the call throws
	 * and BT_ON keeps its value. setUS_ON and setWM_ON apply the same test.
	 */
	public static void setBT_ON(boolean bT_ON) {
	    if(POWER_SAVING_CONF || APP_NAME.equals("Internal"))
		BT_ON = bT_ON;
	    else
		throw new RuntimeException("Method not valid call");
		
	}
	
	public static boolean isENABLE_LOG() {
		return ENABLE_LOG;
		
	}

	/**
	 * ACCEPTED_PROXIMITY has only this getter, while ACCEPTED_DISTANCE below can also be set.
	 */
	public static int getACCEPTED_PROXIMITY() {
		return ACCEPTED_PROXIMITY;
	}

	public static int getACCEPTED_DISTANCE() {
		return ACCEPTED_DISTANCE;
	}

	public static void setACCEPTED_DISTANCE(int aCCEPTED_DISTANCE) {
		ACCEPTED_DISTANCE = aCCEPTED_DISTANCE;
	}
	public static int getANTI_SPOOFING() {
		return ANTI_SPOOFING;
	}
	
	/**
	 * Example: 1 gives false, 2 gives true.
	 */
	public static boolean isANTI_SPOOFING_ENABLED() {
		return ANTI_SPOOFING>1;
	}
	public static boolean isUS_ON() {
		return US_ON;
	}

	public static void setUS_ON(boolean uS_ON) {
		if(POWER_SAVING_CONF || APP_NAME.equals("Internal"))
		US_ON = uS_ON;
	    else
		throw new RuntimeException("Method not valid call");
		
	}

	public static boolean isWM_ON() {
		return WM_ON;
	}

	public static void setWM_ON(boolean wM_ON) {
		if(POWER_SAVING_CONF || APP_NAME.equals("Internal"))
			WM_ON = wM_ON;
		else
			throw new RuntimeException("Method not valid call");

	}

	public static boolean isPOWER_SAVING_CONF() {
		return POWER_SAVING_CONF;
	}

	/**
	 * Package-private with no setter here, so only package code can switch on the sensor setters
	 * through it. Being declared after the methods that read it is harmless, because static
	 * initialisers finish before any static method runs.
	 */
	static boolean POWER_SAVING_CONF=false;

	/**
	 * When true, PropertiesLoader ignores the properties file and HiEngageBeaconListManager uses
	 * major 12, so the values set in code stay.
	 */
	static boolean MANUAL_CONFIGURATION=false;

}
