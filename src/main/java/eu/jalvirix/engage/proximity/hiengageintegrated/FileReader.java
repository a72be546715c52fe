/*
 * Keeps a private app-storage copy of one data file, named by FILE_NAME, and hands it to the
 * subclass's readFile for parsing. processFile sets the order of steps. It first copies the
 * bundled asset when ConstantsDecoder.NEW_FILE_VERSIONS is set or no private copy exists. Then, if
 * ConstantsNetwork.RemoteUpdate is on, updateFile swaps in a staged "new_"-prefixed copy, and the
 * file is read, with one asset restore and re-read if reading throws. updateFilefromSD instead
 * copies a same-named file from the external storage root.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.network.HiEngageTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileReader {
	/**
	 * Must be set by the subclass before any method runs; it names the asset, the private file
	 * and, with the "new_" prefix, the staged download.
	 */
	protected String FILE_NAME = "";

	protected void updateFile(Context c) {
		File file = c.getFileStreamPath("new_" + FILE_NAME);
		Log.d(ConstantsDecoder.LOGTAG,
				"FileReader.updateFile() update new_" + FILE_NAME);

		if (file.exists()) {
			// The current copy is deleted before copying, so an IOException below can leave
			// FILE_NAME missing or partial.
			c.deleteFile(FILE_NAME);
			Log.d(ConstantsDecoder.LOGTAG,
					"FileReader.updateFile() exists " + FILE_NAME);
			try {
				InputStream in = (InputStream) c.openFileInput("new_"
						+ FILE_NAME);
				FileOutputStream out = c.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				// The staged file is removed only after the whole copy succeeds; on an IOException
				// it stays, and the next updateFile call tries it again.
				c.deleteFile("new_" + FILE_NAME);

				// write the output file
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + FILE_NAME, e);
			}

		}
	}

	protected void updateFilefromSD(Context appContext) {
		String cfilename = Environment.getExternalStorageDirectory().getPath()
				+ "/" + FILE_NAME;
		File file = new File(cfilename);
		Log.d(ConstantsDecoder.LOGTAG, "FileReader.updateFile() update "
				+ cfilename);

		if (file.exists()) {
			appContext.deleteFile(FILE_NAME);
			Log.d(ConstantsDecoder.LOGTAG, "FileReader.updateFile() exixtsa "
					+ cfilename);
			try {
				InputStream in = new FileInputStream(file);
				FileOutputStream out = appContext.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();

				// write the output file
				out.flush();
				out.close();
			} catch (IOException e) {
				HiEngageTracker.trackEvent(e.getStackTrace()[0].toString(), appContext);
				Log.e("tag", "Failed to copy asset file: " + FILE_NAME, e);
			}

		}
	}

	/**
	 * Overwrites the private copy with the bundled asset of the same name; every exception is
	 * logged and swallowed, so callers cannot tell whether it worked.
	 */
	protected void copyFile(Context appContext) {
		InputStream in = null;
		FileOutputStream out = null;

		// open the assets input stream
		try {
			in = appContext.getResources().getAssets().open(FILE_NAME);
			// open the application output stream
			out = appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			// copy the bytes
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			// write the output file
			out.flush();
			out.close();

		} catch (IOException e) {
			Log.e("tag", "Failed to copy asset file: " + FILE_NAME, e);
		} catch (Exception e) {
			Log.e("tag", "Failed to copy asset file: " + FILE_NAME, e);

		}

	}

	protected void processFile(Context c) {
		File file = c.getFileStreamPath(FILE_NAME);
		if (ConstantsDecoder.NEW_FILE_VERSIONS || !file.exists()) {
			copyFile(c);
			Log.d(ConstantsDecoder.LOGTAG, "copy " + FILE_NAME);
		}
		// File.exists() checks the disk on each call, so this sees a copy that copyFile just made
		// even when the first check found none.
		if (file.exists() && ConstantsNetwork.RemoteUpdate) {
			updateFile(c);
			Log.d(ConstantsDecoder.LOGTAG, "update " + FILE_NAME);
		}
		Log.d(ConstantsDecoder.LOGTAG, "read " + FILE_NAME);
		try {
			readFile(c);
		} catch (Exception e) {
			// A parse failure replaces the private copy with the bundled asset before one more
			// attempt; a second failure is only printed, and the caller gets no error.
			copyFile(c);
			Log.d(ConstantsDecoder.LOGTAG, "restore default file " + FILE_NAME);
			try {
				readFile(c);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	protected abstract void readFile(Context c) throws Exception;
}
