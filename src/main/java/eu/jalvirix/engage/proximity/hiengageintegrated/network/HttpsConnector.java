package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.content.Context;
import android.util.Base64;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts to and downloads from the SDK's servers. An https address gives an HttpsURLConnection, an
 * http one a plain HttpURLConnection; the basic authentication header is sent once
 * initHttpsClient has set it from the user and password.
 */
public class HttpsConnector {

	private String user;
	private String pwd;
	private String authorization = null;

	public HttpsConnector() {
		super();
	}

	public HttpsConnector(String user, String pwd) {
		super();
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * Returns false, and sends no authentication, when the user or the password is missing.
	 */
	public boolean initHttpsClient() {
		if (user == null || pwd == null || user.equals("") || pwd.equals(""))
			return false;
		authorization = "Basic " + Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP);
		return true;
	}

	public boolean initHttpsClientNoAuthenticated() {
		authorization = null;
		return true;
	}

	/**
	 * Posts body as XML and returns the reply body, or "" when the server cannot be reached or
	 * answers with an error status.
	 */
	public String doPost(String url, String body) {
		try {
			HttpURLConnection connection = openConnection(url, true);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream output = connection.getOutputStream();
			output.write(body.getBytes("UTF-8"));
			output.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(connection.getInputStream(), reply);
			connection.disconnect();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Saves the file at url as the private file localName; auth says whether the authentication
	 * header goes with the request. On failure localName is removed and false returned.
	 */
	public boolean downloadFileFromS3(Context context, String url, String localName, boolean auth) {
		try {
			HttpURLConnection connection = openConnection(url, auth);
			InputStream input = connection.getInputStream();
			copy(input, context.openFileOutput(localName, Context.MODE_PRIVATE));
			connection.disconnect();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			context.deleteFile(localName);
			return false;
		}
	}

	private HttpURLConnection openConnection(String url, boolean auth) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(ConstantsNetwork.TIMEOUT);
		connection.setReadTimeout(ConstantsNetwork.TIMEOUT);
		connection.setUseCaches(false);
		if (auth && authorization != null)
			connection.setRequestProperty("Authorization", authorization);
		return connection;
	}

	private void copy(InputStream input, OutputStream output) throws IOException {
		byte data[] = new byte[1024];
		int count;
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}
		input.close();
		output.close();
	}
}
