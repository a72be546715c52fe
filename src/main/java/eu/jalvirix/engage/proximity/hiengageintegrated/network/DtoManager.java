package eu.jalvirix.engage.proximity.hiengageintegrated.network;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a server reply such as
 * &lt;dtoLogStatus&gt;&lt;logSuccessful&gt;true&lt;/logSuccessful&gt;&lt;/dtoLogStatus&gt;: the
 * root must be named dtoName, and the text of each child named in keys lands in fields.
 */
class DtoManager {
	HashMap<String, String> fields = new HashMap<String, String>();
	private String dtoName;
	private String[] keys;

	void setDtoName(String dtoName) {
		this.dtoName = dtoName;
	}

	void setKeys(String[] keys) {
		this.keys = keys;
	}

	/**
	 * Another root, or a reply cut short before the root's end tag, throws
	 * XmlPullParserException.
	 */
	void readDto(Reader reader) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, dtoName);
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String text = parser.nextText();
				if (Arrays.asList(keys).contains(name))
					fields.put(name, text);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, dtoName);
	}
}
