/*
 * Loads a list of message records from an XML file in the app's private storage and keeps them in
 * memory in codeMap. Callers can query them, unlock them and flag them, and the whole list can be
 * written back to the same file. The constructor stores the Context and file name, then calls
 * processFile. readFile opens the file and hands the pull parser to readCodeMap, which reads an
 * optional eventName and one HiEngageMessageXML per item element. All lookup and unlock methods
 * share codeMap and most change the loaded records in place; saveMap is what writes those changes
 * out.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.content.Context;
import android.util.Xml;

import eu.jalvirix.engage.proximity.hiengageintegrated.FileReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@Deprecated
public class HiEngageMessageMap extends FileReader {

	private String eventName="";

	/**
	 * The context and FILE_NAME must be assigned before processFile runs, since it is passed
	 * this.context and readFile opens FILE_NAME.
	 */
	public HiEngageMessageMap(Context context, String filename) {
		super();
		this.context = context;
		this.FILE_NAME = filename;
		processFile(this.context);
	}


	/**
	 * Looks a message up by its position in codeMap, not by msg_id; an index outside 0..size-1
	 * throws IndexOutOfBoundsException.
	 */
	public HiEngageMessageXML getMessage(int l) {
		return codeMap.get(l);
	}

	/**
	 * Copies references into a new array, so reordering the array leaves codeMap unchanged, but
	 * edits to the messages themselves are shared.
	 */
	public HiEngageMessageXML[] getMessageArray() {
		HiEngageMessageXML[] m = new HiEngageMessageXML[codeMap.size()];
		m = codeMap.toArray(m);
		return m;
	}

	Context context;

	/**
	 * Holds the messages in file order; every index-based method here refers to positions in this
	 * list unless it says otherwise.
	 */
	private ArrayList<HiEngageMessageXML> codeMap = new ArrayList<HiEngageMessageXML>();

	/**
	 * Returns the live list itself, so callers that add or remove items change what saveMap
	 * writes.
	 */
	public ArrayList<HiEngageMessageXML> getCodeMap() {
		return codeMap;
	}

	public String getFileName() {
		return FILE_NAME;
	}


	public void setFileName(String fileName) {
		this.FILE_NAME = fileName;
	}

	@Override
	protected void readFile(Context context) {
		// try-with-resources closes the stream on every path; a missing file or malformed XML is
		// only printed, leaving codeMap with whatever items were read before the failure.
		try (FileInputStream fis = context.openFileInput(FILE_NAME)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser determine the encoding from the input itself.
			parser.setInput(fis, null);
			// Moves to the root start tag, passing over the declaration and whitespace, so the
			// require in readCodeMap sees the root element.
			parser.nextTag();
			readCodeMap(parser);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readCodeMap(XmlPullParser parser) throws XmlPullParserException, IOException {

		// Throws XmlPullParserException unless the root element is messages.
		parser.require(XmlPullParser.START_TAG, null, "messages");
		// Each child element is consumed completely by readValue, readMessage or skip, so the
		// first END_TAG seen here is the closing messages tag and ends the loop. Text and
		// whitespace between children are passed over by the continue.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("eventName")) {
				// A second eventName element replaces the first.
				eventName = readValue(parser,"eventName");
			} else if (name.equals("item")) {
				HiEngageMessageXML message = readMessage(parser);
				System.out.println(message.toString());
				codeMap.add(message);
			} else {
				skip(parser);
			}
		}  

	}

	private String generateKey(int i) {
		return "NOCODE"+i;
	}

	// Skips the current element including all of its nested elements
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a START_TAG; depth counts nested opens and closes. For <a><b/></a> the
		// events are START b (depth 2), END b (1) and END a (0), leaving the parser on </a>.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private HiEngageMessageXML readMessage(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Child elements may come in any order and unknown ones are skipped. A repeated tag
		// overwrites the earlier value, except filename, which appends.
		parser.require(XmlPullParser.START_TAG, null, "item");  
		HiEngageMessageXML message = new HiEngageMessageXML();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Boolean fields become true only for the trimmed text "true" in any letter case, so
			// "yes" or empty text gives false. reminder must be a decimal long after trimming. url
			// is trimmed, while the other text fields keep their surrounding whitespace.
			if(name.equals("itemid"))
				message.setMsg_id(readValue(parser,"itemid"));
			else if (name.equals("title")) 
				message.setTitle(readValue(parser,"title"));
			else if (name.equals("filename"))
				message.addFileName(readValue(parser,"filename"));
			else if (name.equals("description")) 
				message.setDescription(readValue(parser,"description"));
			else if (name.equals("location")) 
				message.setLocation(readValue(parser,"location"));
			else if (name.equals("date")) 
				message.setDate(readValue(parser,"date")); 
			else if (name.equals("code")) 
				message.setCode(readValue(parser,"code")); 
			else if (name.equals("time_start"))
				message.setTime_start(readValue(parser,"time_start")); 
			else if (name.equals("time_end")) 
				message.setTime_end(readValue(parser,"time_end")); 
			else if (name.equals("subtitle")) 
				message.setSubtitle(readValue(parser,"subtitle"));
			else if (name.equals("short_description"))
				message.setShort_description(readValue(parser,"short_description")); 
			else if (name.equals("registered")) 
				message.setRegistered(Boolean.parseBoolean(readValue(parser,"registered").trim())); 
			else if (name.equals("locked")) 
				message.setLocked(Boolean.parseBoolean(readValue(parser,"locked").trim())); 
			else if (name.equals("like")) 
				message.setLike(Boolean.parseBoolean(readValue(parser,"like").trim())); 
			else if (name.equals("notlike")) 
				message.setNotLike(Boolean.parseBoolean(readValue(parser,"notlike").trim())); 
			else if (name.equals("reminder")) 
				message.setReminder(Long.parseLong(readValue(parser,"reminder").trim())); 
			else if (name.equals("url")) 
				message.setUrl(readValue(parser,"url").trim()); 
			else    
				skip(parser);   
		}  

		// Fields absent from the item keep the defaults set in HiEngageMessageXML.
		return message;  
	}

	/**
	 * Leaves the parser on the element's END_TAG, which lets the calling loops go on with the next
	 * sibling. A child element nested inside the tag makes the second require throw.
	 */
	private String readValue(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, tag);   
		String text = readText(parser);  
		parser.require(XmlPullParser.END_TAG, null, tag);
		return text;
	}

	/**
	 * Same pattern as readValue, but the itemid text is trimmed and parsed as an int.
	 */
	private int readID(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "itemid");
		int id = Integer.parseInt(readText(parser).trim());
		parser.require(XmlPullParser.END_TAG, null, "itemid");
		return id;
	}


	// Returns the element's text, or an empty string when the element has no text
	private String readText(XmlPullParser parser) throws IOException,XmlPullParserException {
		String result = "";
		// Either branch leaves the parser on the END_TAG: after text, nextTag moves there, and for
		// an empty element next() has already returned it.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}


	public String getEventName() {
		return eventName;
	}


	public void setEventName(String eventName) {
		this.eventName = eventName;
	}





	/**
	 * Element names match those readMessage accepts, so a saved file reads back into the same
	 * fields; the write order is not significant because the reader takes children in any order.
	 * eventName is always written, even when it is empty.
	 */
	private String writeXml()
	{
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "messages");
			
			serializer.startTag("", "eventName");
			serializer.text(eventName);
			serializer.endTag("", "eventName");

			for(HiEngageMessageXML msg:codeMap)
			{
				serializer.startTag("", "item");
				writeField(serializer, "itemid", msg.getMsg_id());
				writeField(serializer, "code", msg.getCode());
				writeField(serializer, "subtitle", msg.getSubtitle());
				writeField(serializer, "short_description", msg.getShort_description());
				writeField(serializer, "location", msg.getLocation());
				writeField(serializer, "date", msg.getDate());
				writeField(serializer, "time_start", msg.getTime_start());
				writeField(serializer, "time_end", msg.getTime_end());
				writeField(serializer, "locked", Boolean.toString(msg.isLocked()));
				writeField(serializer, "registered", Boolean.toString(msg.isRegistered()));
				writeField(serializer, "reminder", Long.toString(msg.getReminder()));
				writeField(serializer, "description", msg.getDescription());
				writeField(serializer, "title", msg.getTitle());
				writeField(serializer, "like", Boolean.toString(msg.isLike()));
				writeField(serializer, "notlike", Boolean.toString(msg.isNotLike()));
				writeField(serializer, "url", msg.getUrl());
				// Each file name becomes its own filename element, which readMessage appends back
				// with addFileName.
				for(int i=0;i<msg.getFileNames().size();i++)
					writeField(serializer, "filename", msg.getFileNames().get(i));
				serializer.endTag("", "item");
			}
			serializer.endTag("", "messages");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void writeField(XmlSerializer serializer, String tag, String value)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", tag);
		serializer.text(value);
		serializer.endTag("", tag);
	}

	public void saveMap() {
		String mapStringXML = writeXml();
		System.out.println("XML "+mapStringXML);
		// MODE_PRIVATE replaces the whole file with the new document; write errors are only
		// printed.
		try (FileOutputStream outputStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			outputStream.write(mapStringXML.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Unlocks every message whose code equals the argument, including ones already unlocked, and
	 * returns them in codeMap order.
	 */
	public ArrayList<HiEngageMessageXML> unLockMessages(String code) {
		ArrayList<HiEngageMessageXML> result = new ArrayList<HiEngageMessageXML>();
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code))
			{
				result.add(codeMap.get(i));
				codeMap.get(i).setLocked(false);
			}
		}
		return result;
	}

	/**
	 * Same matching and unlocking as unLockMessages(String), but returns codeMap positions instead
	 * of the messages.
	 */
	public ArrayList<Integer> unLockMessagesGetIndexes(String code) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code))
			{
				result.add(i);
				codeMap.get(i).setLocked(false);
			}
		}
		return result;
	}

	/**
	 * Stops at the first matching message that is still locked and returns null when there is
	 * none, so repeated calls unlock one message each.
	 */
	public HiEngageMessageXML unLockMessage(String code) {
		HiEngageMessageXML result = null;
		for(int i=0;i<codeMap.size();i++)
		{
			if(codeMap.get(i).getCode().equals(code) && codeMap.get(i).isLocked())
			{
				codeMap.get(i).setLocked(false);

				result = codeMap.get(i);
				return result;
			}
		}
		return result;
	}

	/**
	 * Returns the first message with this code whatever its lock state, or null; it leaves locked
	 * unchanged.
	 */
	public HiEngageMessageXML getMessage(String code) {
		HiEngageMessageXML result = null;
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code))
			{
				result = codeMap.get(i);
				break;
			}
		}
		return result;
	}

	/**
	 * Matches messages whose date plus time_start is at or before the moment date+" "+time, so the
	 * two parts joined by a space must fit the pattern isAfter parses.
	 */
	public ArrayList<HiEngageMessageXML> unLockMessages(String code, String date, String time) {
		ArrayList<HiEngageMessageXML> result = new ArrayList<HiEngageMessageXML>();
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code) && codeMap.get(i).isAfter(date+" "+time))
			{
				result.add(codeMap.get(i));
				codeMap.get(i).setLocked(false);
			}
		}
		return result;
	}

	/**
	 * Unlocks as a side effect, not only queries: each message with this code whose start-to-end
	 * window contains today+" "+time is unlocked, and its codeMap index is returned.
	 */
	public ArrayList<Integer> getCurrentEvents(String code, String today, String time) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code) &&  codeMap.get(i).isCurrent(today+" "+time))
			{
				result.add(i);
				codeMap.get(i).setLocked(false);
			}
		}
		return result;
	}

	/**
	 * Same filter and unlocking as the three-argument getCurrentEvents, returning the messages
	 * instead of indexes.
	 */
	public ArrayList<HiEngageMessageXML> getCurrentMessages(String code, String today, String time) {
		ArrayList<HiEngageMessageXML> result = new ArrayList<HiEngageMessageXML>();
		for(int i=0;i<codeMap.size();i++)
		{

			if(codeMap.get(i).getCode().equals(code) &&  codeMap.get(i).isCurrent(today+" "+time))
			{
				result.add(codeMap.get(i));
				codeMap.get(i).setLocked(false);
			}
		}
		return result;
	}


	/**
	 * Looks only at coded messages and expects date to be the already-joined date and time. Result
	 * indexes are positions in the getMessageWithCode array, and mIndexes maps them back to
	 * codeMap. For codes "", "A" and "A", messageWithcode is [item1, item2] and mIndexes is [1,
	 * 2], so a match on item2 adds 1 to the result and unlocks codeMap index 2.
	 */
	public ArrayList<Integer> getCurrentEvents(String code, String date) {
		ArrayList<Integer> result = new ArrayList<Integer>();

		HiEngageMessageXML[] messageWithcode = getMessageWithCode();
		Integer[] mIndexes = getMessageIndexesWithCode();

		for(int i=0;i<messageWithcode.length;i++)
		{

			if(messageWithcode[i].getCode().equals(code) &&  messageWithcode[i].isCurrent(date))
			{
				result.add(i);
				codeMap.get(mIndexes[i]).setLocked(false);
			}
		}
		return result;
	}


	/**
	 * Same filter as the two-argument getCurrentEvents. The returned messages are the codeMap
	 * objects themselves, so unlocking through mIndexes shows on them.
	 */
	public ArrayList<HiEngageMessageXML> getCurrentMessages(String code, String date) {
		ArrayList<HiEngageMessageXML> result = new ArrayList<HiEngageMessageXML>();

		HiEngageMessageXML[] messageWithcode = getMessageWithCode();
		Integer[] mIndexes = getMessageIndexesWithCode();

		for(int i=0;i<messageWithcode.length;i++)
		{

			if(messageWithcode[i].getCode().equals(code) &&  messageWithcode[i].isCurrent(date))
			{
				result.add(messageWithcode[i]);
				codeMap.get(mIndexes[i]).setLocked(false);
			}
		}
		return result;
	}

	/**
	 * A message counts as coded when its code is anything other than the empty string; an empty
	 * code element is read as "".
	 */
	public HiEngageMessageXML[] getMessageWithCode() {
		ArrayList<HiEngageMessageXML> mc = new ArrayList<HiEngageMessageXML>();
		for(int i=0;i<codeMap.size();i++)
		{
			if(!codeMap.get(i).getCode().equals(""))
			{
				mc.add(codeMap.get(i));
			}
		}
		HiEngageMessageXML[] m = new HiEngageMessageXML[mc.size()];
		m = mc.toArray(m);


		return m;
	}

	/**
	 * Built with the same loop condition as getMessageWithCode, so the two arrays line up position
	 * for position as long as codeMap doesn't change between the calls.
	 */
	public Integer[] getMessageIndexesWithCode() {
		ArrayList<Integer> mc = new ArrayList<Integer>();
		for(int i=0;i<codeMap.size();i++)
		{
			if(!codeMap.get(i).getCode().equals(""))
			{
				mc.add(i);
			}
		}
		Integer[] m = new Integer[mc.size()];
		m = mc.toArray(m);


		return m;
	}
	/**
	 * Complement of getMessageIndexesWithCode: the indexes whose code is exactly "".
	 */
	public Integer[] getMessageIndexesNoCode() {
		ArrayList<Integer> mc = new ArrayList<Integer>();
		for(int i=0;i<codeMap.size();i++)
		{
			if(codeMap.get(i).getCode().equals(""))
			{
				mc.add(i);
			}
		}
		Integer[] m = new Integer[mc.size()];
		m = mc.toArray(m);


		return m;
	}

	public HiEngageMessageXML[] getMessageRegistered() {
		ArrayList<HiEngageMessageXML> mc = new ArrayList<HiEngageMessageXML>();
		for(int i=0;i<codeMap.size();i++)
		{
			if(codeMap.get(i).isRegistered())
			{
				mc.add(codeMap.get(i));
			}
		}
		HiEngageMessageXML[] m = new HiEngageMessageXML[mc.size()];
		m = mc.toArray(m);


		return m;
	}

	/**
	 * Marks every message whose msg_id appears in ids, using an exact, untrimmed comparison. It
	 * never clears registered on messages whose ids are not listed.
	 */
	public void setRegistered(String[] ids) {

		for(int i=0;i<codeMap.size();i++)
		{
			for(int j=0;j<ids.length;j++)
			{
				if(codeMap.get(i).getMsg_id().equals(ids[j]))
				{
					codeMap.get(i).setRegistered(true);
				}
			}
		}
	}

	// Several messages may match; only the first one is returned
	public HiEngageMessageXML findMessageWithTitle(String title) {
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.getTitle().trim().equals(title.trim()))
				return msg;
		}
		return null;
	}
	// Several messages may match; only the first one is returned
	public HiEngageMessageXML findMessageWithDescription(String description) {
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.getDescription().trim().equals(description.trim()))
				return msg;
		}
		return null;
	}
	/**
	 * Uses the same trimmed match as findMessageWithDescription and returns the codeMap position,
	 * or -1 when nothing matches.
	 */
	public int findMessageWithDescriptionIndex(String description) {
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.getDescription().trim().equals(description.trim()))
				return i;
		}
		return -1;
	}


	/**
	 * Returns the first matching codeMap position, or -1. Titles are compared after trimming both
	 * sides, so " Talk " matches "Talk".
	 */
	public int findMessageWithTitleIndex(String title) {
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.getTitle().trim().equals(title.trim()))
				return i;
		}
		return -1;
	}

	/**
	 * Builds a comma-terminated id list: liked ids "3" and "7" give "3,7,", and no liked messages
	 * give "".
	 */
	public String getLike() {
		String result = "";
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.isLike())
				result+= msg.getMsg_id()+",";
		}
		return result;
	}

	/**
	 * Same format as getLike, for the notlike flag; a message can have both flags set, since they
	 * are separate fields.
	 */
	public String getNotLike() {
		String result = "";
		HiEngageMessageXML msg;
		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.isNotLike())
				result+= msg.getMsg_id()+",";
		}
		return result;

	}


	/**
	 * Exact, untrimmed match on msg_id; returns -1 when the id is not found.
	 */
	public int findMessageWithId(String id) {

		HiEngageMessageXML msg;

		for(int i=0;i<codeMap.size();i++)
		{
			msg = codeMap.get(i);
			if(msg.getMsg_id().equals(id))
				return i;
		}

		return -1;
	}


}
