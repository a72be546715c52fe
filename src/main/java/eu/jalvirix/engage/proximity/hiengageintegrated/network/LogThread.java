package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.util.Log;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;
import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsNetwork;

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
					// On CONNECTION_PROBLEM or REJECTED the entry stays queued and is retried on the next tick.
					if (response == ConstantsNetwork.CONNECTION_OK) {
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
					if (response == ConstantsNetwork.CONNECTION_OK) {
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
	 * Send a log on server and return CONNECTION_OK if the server accepted it, REJECTED if
	 * the server refused it, CONNECTION_PROBLEM on empty or unreadable response
	 * 
	 * @param url
	 * @return the result code
	 */
	private int getResponse(String url, LogEvent logEvent) {
		int responseRes = ConstantsNetwork.CONNECTION_OK;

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
				return ConstantsNetwork.CONNECTION_PROBLEM;
			} catch (IOException e) {
				e.printStackTrace();
				return ConstantsNetwork.CONNECTION_PROBLEM;
			}
			// A missing field, or any value other than "true", counts as REJECTED, because
			// Boolean.parseBoolean(null) is false.
			responseRes = Boolean.parseBoolean(dtoRes.fields.get("logSuccessful")) ? ConstantsNetwork.CONNECTION_OK : ConstantsNetwork.REJECTED;
		} else {
			responseRes = ConstantsNetwork.CONNECTION_PROBLEM;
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
