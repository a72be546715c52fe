/*
 * Holds static network settings shared by the package: storage bucket names and access keys for
 * the service and for a customer, connection status codes, analytics and authentication switches,
 * the update path and credentials. Apart from the service bucket name, the key and customer fields
 * start empty. The flag, path and credential fields have plain getters and setters with no checks,
 * and GA_UUID has a getter only.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

public class ConstantsNetwork {
	
	public static String BUCKET_NAME="engage-configuration";
	public static String ACCESS_KEY="";
	public static String SECRET_ACCESS_KEY="";
	public static String CUSTOMER_BUCKET_NAME="";
	public static String CUSTOMER_ACCESS_KEY="";
	public static String CUSTOMER_SECRET_ACCESS_KEY="";
	
	/**
	 * Status codes 0 to 4 are distinct; TIMEOUT sits among them but its value lies outside that
	 * range, so it cannot be mistaken for one.
	 */
	public static final int CONNECTION_OK=0;
	public static final int UPDATING=1;
	public static final int UPDATED=2;
    public static final int TIMEOUT = 7000;
    public static final int CONNECTION_PROBLEM = 3;
    public static final int REJECTED = 4;
	
	private static final long DEFAULT_LINK_DURATION_MINUTES=60;
	
	static boolean AnalyticsEnabled=true;
	public static boolean isAnalyticsEnabled() {
		return AnalyticsEnabled;
	}

	public static void setAnalyticsEnabled(boolean analyticsEnabled) {
		ConstantsNetwork.AnalyticsEnabled = analyticsEnabled;
	}

	public static boolean isAuthenticatedConnection() {
		return AuthenticatedConnection;
	}

	public static void setAuthenticatedConnection(boolean authenticatedConnection) {
		ConstantsNetwork.AuthenticatedConnection = authenticatedConnection;
	}

	public static boolean isRemoteUpdate() {
		return RemoteUpdate;
	}

	public static void setRemoteUpdate(boolean remoteUpdate) {
		ConstantsNetwork.RemoteUpdate = remoteUpdate;
	}

	public static String getConnectionType() {
		return ConnectionType;
	}

	public static void setConnectionType(String connectionType) {
		ConnectionType = connectionType;
	}

	public static String getUpdateURL() {
		return UpdateURL;
	}

	public static void setUpdateURL(String updateURL) {
		UpdateURL = updateURL;
	}

	public static String getUsername() {
		return Username;
	}

	public static void setUsername(String username) {
		Username = username;
	}

	public static String getPassword() {
		return Password;
	}

	public static void setPassword(String password) {
		Password = password;
	}
	/**
	 * Defaults: unauthenticated, remote update on, "http" connection type and "content/" as the
	 * update path; username and password start empty.
	 */
	static boolean AuthenticatedConnection=false;
	static boolean RemoteUpdate=true;
	static String ConnectionType="http";
	static String UpdateURL="content/";
	static String Username="";
	static String Password="";
	/**
	 * Only a getter exists, so outside the package this value can be read but not replaced.
	 */
	static String GA_UUID="GA_TRACKING_ID_PLACEHOLDER";

	public static String getGA_UUID() {
		return GA_UUID;
	}

}
