package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One tracked event, written as
 * &lt;dtoLog&gt;&lt;event&gt;...&lt;/event&gt;&lt;timestamp&gt;...&lt;/timestamp&gt;&lt;/dtoLog&gt;.
 */
class LogEvent {
	private static final String DTO_NAME = "dtoLog";
	private String event = "";
	private String timestamp = "";

	void setEvent(String event) {
		this.event = event;
	}

	void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Stamps the event with the current time, for example "2014-03-21 09:05:07".
	 */
	void setTimeStamp() {
		timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	String getDtoName() {
		return DTO_NAME;
	}

	boolean isEmpty() {
		return event.equals("");
	}

	/**
	 * Adds the dtoLog element to a document in progress; writer is the serializer's output.
	 */
	void writeXml(XmlSerializer serializer, StringWriter writer) throws IOException {
		serializer.startTag("", DTO_NAME);
		serializer.startTag("", "event");
		serializer.text(event);
		serializer.endTag("", "event");
		serializer.startTag("", "timestamp");
		serializer.text(timestamp);
		serializer.endTag("", "timestamp");
		serializer.endTag("", DTO_NAME);
	}

	/**
	 * The event as a document of its own, as it is posted to the log server.
	 */
	String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeXml(serializer, writer);
			serializer.endDocument();
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts on the dtoLog start tag and leaves the parser on its end tag.
	 */
	void readEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, DTO_NAME);
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String text = parser.nextText();
				if (name.equals("event"))
					event = text;
				else if (name.equals("timestamp"))
					timestamp = text;
			}
		}
		parser.require(XmlPullParser.END_TAG, null, DTO_NAME);
	}
}
