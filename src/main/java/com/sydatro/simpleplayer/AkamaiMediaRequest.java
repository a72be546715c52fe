/*
 * Fetches the mediaGen XML for one video id on a background thread and reports the first
 * rendition's stream URL back to the owning AkamaiVideo. doRequest starts a Worker, whose
 * doInBackground builds the query URL, parses the response and returns the text of the first src
 * element, but only when the first rendition's cdn is "akamai" and its type is HLS. Any other
 * response, or a caught exception, yields null. onPostExecute then calls mediaOk with the URL or
 * mediaFailed on null.
 */
package com.sydatro.simpleplayer;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AkamaiMediaRequest {
	public AkamaiMediaRequest(AkamaiVideo parent, long umaID) {
		this.mParent = parent;
		this.mUmaId = umaID;
	}

	public void doRequest() {
		Worker w = new Worker();
		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
		// AsyncTask's default serial executor.
		w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUmaId);
	}

	/**
	 * Worker for retrieving mediaGen information.
	 */
	private class Worker extends AsyncTask<Long, Void, String> {

		@Override
		protected String doInBackground(Long... ids) {
			// The id goes after the mgid prefix, so id 123 gives "...mtv.it:123&net=3G...".
			String mediagen = "http://intl.esperanto.mtvi.com/www/xml/media/html5_mediaGen.jhtml?uri=mgid:uma:video:mtv.it:"
					+ ids[0]
					+ "&net=3G&device=iPhone&acceptMethods=hls&audioFallback=cellOnly";

			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				// the response comes from the network: don't expand entities
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc;
				InputStream in = new URL(mediagen).openStream();
				try {
					doc = dBuilder.parse(in);
				} finally {
					in.close();
				}

				NodeList nList = doc.getDocumentElement()
						.getElementsByTagName("rendition");
				if (nList != null && nList.getLength() > 0) {
					// Only the first rendition is examined, so a matching later rendition is never
					// used.
					Element renditon = ((Element) nList.item(0));

					if (renditon.getAttributes() != null) {
						String cdn = renditon.getAttribute("cdn");
						String type = renditon.getAttribute("type");

						if (cdn.equals("akamai")
								&& type.equals("application/x-mpegURL")) {
							NodeList nodeList = renditon
									.getElementsByTagName("src");

							if (nodeList != null && nodeList.getLength() > 0) {
								Element src = (Element) nodeList.item(0);
								return src.getTextContent();
							}
						}
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			// Null is the single failure signal that onPostExecute turns into mediaFailed.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				mParent.mediaOk(result);

			} else {
				mParent.mediaFailed();
			}
		}
	}

	/**
	 * The owner that receives the mediaOk or mediaFailed callback.
	 */
	AkamaiVideo mParent;
	long mUmaId;
}
