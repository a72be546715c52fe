package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends queued LogEvents from HiEngageTracker.logList to the server every 10 seconds, and removes
 * each one the server accepts.
 */
public class LogThread extends Thread {

	private HttpsConnector httpsConn;
	/**
	 * These flags are static, so they are shared by every LogThread. setCancelled on any instance
	 * stops whichever one is running.
	 */
	private static volatile boolean cancelled = false;
	private static volatile boolean completed = false;

	public LogThread(String name) {
		super(name);
	}

	public LogThread() {
		super("LogThread");
	}

	@Override
	public void run() {
		Log.d(ConstantsDecoder.LOGTAG, "LOG STARTED");
		completed =false;
		httpsConn = new HttpsConnector(ConstantsDecoder.getUsername(), ConstantsDecoder.getPassword());
		// If the client fails to initialise, run returns without ever setting completed.
		boolean init = httpsConn.initHttpsClient();
		if (init) {
			String url = ConstantsDecoder.getURL();

			// i is never changed, so both loops always work on the oldest entry.
			int i = 0;
			int response;
			while (!cancelled) {

				if (  i < HiEngageTracker.logList.size() &&  ( !HiEngageTracker.logList.isEmpty()) 
						&& (  (HiEngageTracker.logList.getElement(i)!=null ) ) ){
					response = getResponse(url, HiEngageTracker.logList.getElement(i));
					Log.d(ConstantsDecoder.LOGTAG, "LOG "+HiEngageTracker.logList.getElement(i).writeXml()+" " + response+"size "+HiEngageTracker.logList.size());
					// On 3 or 4 the entry stays queued and is retried on the next tick.
					if (response == 0) {
						HiEngageTracker.logList.removeElement(i);
					}
				}
				try {
					Thread.sleep(10*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			/*
			 * if cancelled and there are logs, try to send it
			 */
			while (!(HiEngageTracker.logList.isEmpty())) {
				if (  i < HiEngageTracker.logList.size() &&    (HiEngageTracker.logList.getElement(i)!=null )  ){
					response = getResponse(url, HiEngageTracker.logList.getElement(i));
					Log.d(ConstantsDecoder.LOGTAG, "LOG WHILE 2 "+HiEngageTracker.logList.getElement(i).writeXml()+" " + response+"size "+HiEngageTracker.logList.size());
					if (response == 0) {
						HiEngageTracker.logList.removeElement(i);
					} else {
						break;
					}
				}
			}
			// Anything still queued is written to the local file so readFile can reload it later.
			if (!HiEngageTracker.logList.isEmpty()) {
				//there was an error, save logs to local file
				HiEngageTracker.saveLog();
				
			}
			
			Log.d(ConstantsDecoder.LOGTAG, "LOG FINISHED");
			completed = true;
		}

	}

	/**
	 * Send a log on server and return 0 if the server accepted it, 4 if the
	 * server refused it, 3 on empty or unreadable response
	 * 
	 * @param url
	 * @return the result code
	 */
	private int getResponse(String url, LogEvent logEvent) {
		int responseRes = 0;// 0 means ok

		final String response = httpsConn.doPost(url, logEvent.writeXml());
		if (!response.equals("")) {
			DtoManager dtoRes = new DtoManager();
			dtoRes.setDtoName(logEvent.getDtoName() + "Status");
			String[] respkeys = { "logSuccessful" };
			dtoRes.setKeys(respkeys);
			StringReader str = new StringReader(response);
			System.out.println(response + "res ");
			try {

				dtoRes.readDto(str);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return 3;
			} catch (IOException e) {
				e.printStackTrace();
				return 3;
			}
			// A missing field, or any value other than "true", counts as refused (4), because
			// Boolean.parseBoolean(null) is false.
			responseRes = Boolean.parseBoolean(dtoRes.fields.get("logSuccessful")) ? 0 : 4;
		} else {
			responseRes = 3;// error
		}

		return responseRes;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		LogThread.cancelled = cancelled;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		LogThread.completed = completed;
	}

}
