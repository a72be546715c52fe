/*
 * Keeps an in-memory queue of LogEvent entries, caps its length by dropping the oldest, and
 * persists it as XML in an app-private file named "Log". saveLog writes the text that writeXML
 * builds. readFile parses that file through readLogFile and readEvent, appends the entries it
 * finds to the queue, and then deletes the file. Adding, removing and reading by index lock on the
 * current list object, so another thread can drain the queue while new events are added.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.content.Context;
import android.util.Xml;

import eu.jalvirix.engage.proximity.hiengageintegrated.ConstantsDecoder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class LogListManager {
	private ArrayList<LogEvent> logList;
	private final String FILE_NAME = "Log";
	private static int MAX_LOGS = ConstantsDecoder.MAX_LOGS;
	LogListManager() {
		super();
		logList = new ArrayList<LogEvent>();
	}

	/**
	 * The context argument is not used; the list starts empty, as with the no-argument
	 * constructor.
	 */
	LogListManager(Context context) {
		super();
		logList = new ArrayList<LogEvent>();
	}

	/**
	 * Only the XML from writeXML reaches the file. Opening with MODE_PRIVATE replaces any earlier
	 * contents, and a write failure is printed and otherwise ignored, so the list in memory is
	 * left as it was.
	 */
	void saveLog(Context context) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = new GregorianCalendar();
		Date date = new Date();
		c.setTime(date);
		dateformat.format(date);

		String hh = "";
		String mm = "";
		String ss = "";
		if (c.get(GregorianCalendar.HOUR_OF_DAY) < 10) {
			hh = "0" + c.get(GregorianCalendar.HOUR_OF_DAY);
		} else {
			hh += c.get(GregorianCalendar.HOUR_OF_DAY);
		}

		if (c.get(GregorianCalendar.MINUTE) < 10) {
			mm = "0" + c.get(GregorianCalendar.MINUTE);
		} else {
			mm += c.get(GregorianCalendar.MINUTE);
		}

		if (c.get(GregorianCalendar.SECOND) < 10) {
			ss = "0" + c.get(GregorianCalendar.SECOND);
		} else {
			ss += c.get(GregorianCalendar.SECOND);
		}
		hh = hh.concat(":");
		hh = hh.concat(mm);
		hh = hh.concat(":");
		hh = hh.concat(ss);
		String mapStringXML = writeXML();
		System.out.println("XML " + mapStringXML);
		// save it
		try {
			FileOutputStream outputStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			outputStream.write(mapStringXML.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each LogEvent writes its own element into the shared serializer, inside a single logs root.
	 * An empty list still yields a document with an empty logs element. Any serializer failure is
	 * rethrown unchecked.
	 */
	String writeXML() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "logs");
			for (LogEvent l : logList) {
				l.writeXml(serializer, writer);
			}
			serializer.endTag("", "logs");
			serializer.endDocument();
			System.out.println(writer.toString());
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	ArrayList<LogEvent> getLogList() {
		return logList;
	}

	void setLogList(ArrayList<LogEvent> logList) {
		this.logList = logList;
	}

	/**
	 * An index at or past the size is ignored and a null slot is left in place. A negative index
	 * makes get throw.
	 */
	void removeElement(int i) {
		if (i < logList.size()) {
			if (logList.get(i) != null) {
				synchronized (logList) {
					logList.remove(i);
				}
			}
		}
	}

	/**
	 * Returns null for an index at or past the size, so callers must check the result before using
	 * it.
	 */
	LogEvent getElement(int i) {
		synchronized (logList) {
			LogEvent ev = null;
			if (i < logList.size()) {
				ev = logList.get(i);
			}
			return ev;
		}
	}

	boolean isEmpty() {
		return logList.isEmpty();
	}

	void addEvent(String event, String timestamp) {
		LogEvent log = new LogEvent();
		log.setEvent(event);
		log.setTimestamp(timestamp);
		synchronized (logList) {
			// The oldest entry is dropped only when the size already exceeds MAX_LOGS, so the list
			// can hold MAX_LOGS + 1 entries. For example, with a limit of 3, an add to a list of
			// four first trims it to three and then grows it back to four.
			if (logList.size() > MAX_LOGS) {
				logList.remove(0);// delete older
			}
			logList.add(log);
		}

	}

	void addEvent(String event) {
		LogEvent log = new LogEvent();
		log.setEvent(event);
		log.setTimeStamp();
		synchronized (logList) {
			if (logList.size() > MAX_LOGS) {
				logList.remove(0);// delete older
			}
			logList.add(log);
		}

	}

	/**
	 * Parsed entries are appended to whatever is already in memory. The file is deleted only after
	 * a full parse, so a read or parse error leaves it on disk. A missing file only prints its
	 * exception.
	 */
	protected void readFile(Context context) {
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME);
			if (fis != null) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fis, null);
				parser.nextTag(); // go inside root tag
				readLogFile(parser);
				fis.close();
				//just read from file, then delete it. The datas are in memory
				context.deleteFile(FILE_NAME);
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void readLogFile(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Only dtoLog start tags produce entries, and the loop stops at the first END_TAG that
		// next() returns.
		parser.require(XmlPullParser.START_TAG, null, "logs");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("dtoLog")) {
					LogEvent msg = readEvent(parser);
					if (msg != null) {
						System.out.println(msg.toString());
						logList.add(msg);
					}
				}
			}
		}
	}

	/**
	 * An entry that reports isEmpty after parsing comes back as null, so readLogFile does not add
	 * it.
	 */
	private LogEvent readEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		LogEvent event = new LogEvent();
		event.readEvent(parser);
		return event.isEmpty() ? null : event;

	}

	int size() {
		return logList.size();
	}

}
