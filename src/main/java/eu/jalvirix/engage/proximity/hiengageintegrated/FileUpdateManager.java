/*
 * Fetches newer versions of the app's data files from a remote server on a background thread.
 * updateFilesFromServer loads the current versions into the shared static fileNames, sets
 * ConstantsDecoder.APP_NAME, and starts a DownloadThread when remote updates are on and finished
 * is true. The thread downloads the version list under a "new_" name and compares each listed
 * file's version with the current one. Each newer file is then downloaded under a "new_" name,
 * which FileReader.updateFile later swaps in. On success it posts arg1 2 to the handler, if one
 * was given.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.network.HttpsConnector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * This manager updates the files from the remote server 
 */

class FileUpdateManager {
	/**
	 * Set false when a thread's run begins and back to true in its finally block; a new thread
	 * starts only while it is true.
	 */
	static boolean finished = true;
	static FileNames fileNames;

	static void updateFilesFromServer(Context appContext, FileUpdateMessageHandler msg) {

		// load the current file versions
		fileNames = new FileNames(appContext);
		fileNames.loadVersions();

		ConstantsDecoder.APP_NAME = ApplicationFileReader
				.readAppName(appContext);

		if (ConstantsNetwork.RemoteUpdate && finished) {
			DownloadThread d = new DownloadThread(appContext,msg);
			d.start();
		}

	}

	private static class DownloadThread extends Thread {
		Context context;
		private boolean updated = false;
		private Messenger messenger;
		private HttpsConnector httpsConn;
		private String file;

		/**
		 * Wraps the handler in a Messenger so run can post to it; with a null handler no message
		 * is sent. The HTTPS connector gets credentials only when AuthenticatedConnection is set.
		 */
		DownloadThread(Context appContext, FileUpdateMessageHandler msg) {
			this.context = appContext;
			if (msg != null)
				this.messenger = new Messenger(msg);
			else
				this.messenger = null;

			if (ConstantsNetwork.AuthenticatedConnection) {
				httpsConn = new HttpsConnector(ConstantsNetwork.getUsername(),
						ConstantsNetwork.getPassword());
				httpsConn.initHttpsClient();
			} else {
				httpsConn = new HttpsConnector();
				httpsConn.initHttpsClientNoAuthenticated();
			}

		}
		
		/**
		 * Stores only the file name and context; the messenger and connector stay null.
		 */
		DownloadThread(String file, Context c) {
			this.file = file;
			this.context = c;
		}
			
		public void run() {
			String[] files = { ConstantsDecoder.APP_NAME + "license.txt",
					ConstantsDecoder.APP_NAME + "a_code_list.txt",
					ConstantsDecoder.APP_NAME + "code_list.txt",
					ConstantsDecoder.APP_NAME + "properties.ini",
					ConstantsDecoder.APP_NAME + "netconf.ini",
					ConstantsDecoder.APP_NAME + "b_code_list.json" };

			updated = false;
			finished = false;

			FileNames fileNamesNew = null;
			try {
				// With UpdateURL U and APP_NAME A this is "U/A/", to which each remote file name
				// is appended.
				String urlString = ConstantsNetwork.UpdateURL + "/"
						+ ConstantsDecoder.APP_NAME + "/";

				Log.d(ConstantsDecoder.LOGTAG, "FileReader.url " + urlString);
				// test the version
				try {
					// Over https, updated turns true only when downloadFileFromS3 reports success;
					// over http, httpDonwload sets it true once the copy finishes, and an
					// IOException leaves it false.
					if (ConstantsNetwork.ConnectionType.equals("https")) {
						boolean res;
						res = (httpsConn.downloadFileFromS3(context, urlString
										+ fileNames.FILE_NAME, "new_"+fileNames.FILE_NAME,
										ConstantsNetwork.AuthenticatedConnection));

						if (res) {
							Log.d(ConstantsDecoder.LOGTAG,
									"FileReader.Thread https VERSION found");
							updated = true;
						}
					} else {
						httpDonwload(urlString, fileNames.FILE_NAME);
						Log.d(ConstantsDecoder.LOGTAG,
								"FileReader.Thread http VERSION found");
					}

				} catch (IOException e1) {
					Log.d(ConstantsDecoder.LOGTAG,
							"FileReader.Thread VERSION NO found");
					updated = false;
				}
				if (updated) {
					// Reset so that updated ends true only through a data-file download below.
					updated = false;
					fileNamesNew = new FileNames(context);
					fileNamesNew.loadVersions("new_" + fileNames.FILE_NAME);

					for (String f : files) {
						Log.d(ConstantsDecoder.LOGTAG,
								"FileReader.Thread " + f + " "
										+ fileNames.files.get(f) + " new "
										+ fileNamesNew.files.get(f));
						// A file is fetched only when its new version is strictly greater: 3
						// against 4 downloads, 4 against 4 skips.
						if (fileNames.files.get(f) < fileNamesNew.files.get(f)) {
							try {
								Log.d(ConstantsDecoder.LOGTAG,
										"FileReader.Thread STARTED " + f);
								
								if (ConstantsNetwork.ConnectionType.equals("https")) {
									boolean res;
									res = (httpsConn.downloadFileFromS3(context, urlString
													+ f, "new_"+f,
													ConstantsNetwork.AuthenticatedConnection));
									if (res) {
										updated = true;
									}
								} else {
									httpDonwload(urlString, f);
								}

							} catch (IOException e1) {
								e1.printStackTrace();
								// The loop goes on after a failure, so updated follows the latest
								// attempt that sets it: success then failure ends false, failure
								// then success ends true.
								updated = false;
							}
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				updated = false;
			} finally {
				
				// With a success and a handler, versions are reloaded and arg1 2 is sent, the code
				// FileUpdateMessageHandler acts on; otherwise a parsed new version list has its
				// staged copy deleted.
				if (updated && messenger != null) {
					fileNames.loadVersions();
					Message msg = Message.obtain();
					msg.arg1 = 2;

					try {
						messenger.send(msg);
					} catch (RemoteException e1) {
						Log.w(getClass().getName(), "Exception sending message",
								e1);
					}
				}
				
				else if (fileNamesNew != null) {
					fileNamesNew.deleteNewfile("new_" + fileNames.FILE_NAME);
				}

				
				// Reset in finally so that even after an exception a later call can start a new
				// thread.
				finished = true;
			}

		}

		private void httpDonwload(String urlString, String fileName)
				throws IOException {
			long total;
			URL url = new URL(urlString + fileName);

			URLConnection connection = url.openConnection();
			connection.setDefaultUseCaches(false);
			connection.connect();

			// download the file
			InputStream input = new BufferedInputStream(url.openStream());

			if (input != null) {
				// Any earlier staged copy is removed before the fresh download is written.
				context.deleteFile("new_" + fileName);
				Log.d(ConstantsDecoder.LOGTAG,
						"FileReader.Thread.updateFilefromServer() exists "
								+ fileName);
				OutputStream output = context.openFileOutput("new_" + fileName,
						Context.MODE_PRIVATE);

				byte data[] = new byte[1024];
				total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				output.close();
			}
			input.close();
			updated = true;
		}
	}
}
