/*
 * Reads the first line of the application.txt asset as name-version and returns the name. It
 * compares the version with the one stored under FILE_VERSIONS in preferences named by
 * ConstantsDecoder.APP_NAME. A higher or first-seen version is stored and sets
 * ConstantsDecoder.NEW_FILE_VERSIONS. An I/O failure returns "" and leaves the flag as it was.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class ApplicationFileReader {


	static String readAppName(Context context) {

		BufferedReader reader = null;
		try {
			reader =
			        new BufferedReader(new InputStreamReader(context
			                .getResources().getAssets().open("application.txt")));
		} catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}
		String appName;
		try {
			String line = reader.readLine().trim();
			reader.close();
			// Example: "shop-3" gives name "shop" and version "3"; a line with no dash gives
			// version "0".
			appName = line.split("-")[0];
			String version;
			if (line.split("-").length > 1)
				version = line.split("-")[1];
			else
				version = "0";
			System.out.println(line);

			SharedPreferences data =
			        context.getSharedPreferences(ConstantsDecoder.APP_NAME, 0);
			String oldversion = data.getString("FILE_VERSIONS", "");
			Log.d(ConstantsDecoder.LOGTAG,"DECODER version "+version);
			// Versions compare as integers, so "10" beats "9"; an equal or lower version clears
			// the flag.
			if (oldversion.matches("")
			        || Integer.parseInt(oldversion) < Integer.parseInt(version)) {
				SharedPreferences.Editor editor = data.edit();
				editor.putString("FILE_VERSIONS", version);
				editor.commit();
				ConstantsDecoder.NEW_FILE_VERSIONS = true;
				Log.d(ConstantsDecoder.LOGTAG,"DECODER new version "+version);
			} else {
				ConstantsDecoder.NEW_FILE_VERSIONS = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return appName;
	}

}
