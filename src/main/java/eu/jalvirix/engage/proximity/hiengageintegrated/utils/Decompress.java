package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private InputStream _zipFile;
	private String _location;

	/**
	 * Decompress in output sub-folder
	 * @param zipFile
	 * @param location
	 */
	public Decompress(InputStream zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		// The output folder is created at construction, before any entry is read.
		_dirChecker("");
	}

	/**
	 * @return false when the archive cannot be read or an entry cannot be written; the entries
	 *         before the failure stay extracted.
	 */
	public boolean unzip() {
		try {
			InputStream fin = _zipFile;
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			int count = 0;
			while ((ze = zin.getNextEntry()) != null) {
				byte[] readData = new byte[1024];
				Log.d(ConstantsDecoder.LOGTAG, "unzip"+_location+ze.getName());
				// Entries whose canonical path leaves the output folder, e.g. "../x", are skipped.
				if (!_isInsideLocation(ze.getName())) {
					Log.w(ConstantsDecoder.LOGTAG, "skipping entry outside output folder: " + ze.getName());
					zin.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// _location is joined without a separator, so it must end with one: "out/"
					// plus "a.txt" gives "out/a.txt". An archive may hold no entry for the folder.
					new File(_location + ze.getName()).getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(_location
							+ ze.getName());
					while ((count = zin.read(readData)) != -1) {
						fout.write(readData, 0, count);
					}

					zin.closeEntry();
					fout.close();

				}

			}

			zin.close();
		} catch (Exception e) {
			return false;
		}
		return true;

	}

	private boolean _isInsideLocation(String name) throws IOException {
		String base = new File(_location).getCanonicalPath();
		String target = new File(_location + name).getCanonicalPath();
		// The separator suffix stops a sibling such as "out2" from passing the prefix test for
		// "out".
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
