/*
 * Holds one message record read from the XML file: text fields, a list of file names, a reminder
 * value and flags for lock, registration and like state. For ordering and time-window checks, its
 * date is joined with a space to time_start or time_end and parsed with the pattern
 * ConstantsUtils.dfs_full. Parse failures are printed and turned into a fixed answer rather than
 * thrown.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@Deprecated
public class HiEngageMessageXML implements Comparable<HiEngageMessageXML> {
	private String title ="";
	private String location ="";
	private String date ="";
	private String description ="";
	private ArrayList<String> fileNames= new ArrayList<String>();
	/**
	 * code and msg_id start as null, unlike the other text fields, which start as "", so they stay
	 * null when the item had no such element.
	 */
	private String code;

	private String msg_id;

	private String subtitle ="";
	private String time_start="";
	private String time_end="";
	private String short_description="";
	private String url ="";
	private boolean registered = false;
	/**
	 * -1 is the value kept when no reminder element was read.
	 */
	private long reminder = -1;
	/**
	 * New messages start locked; the unlock methods of the map clear this flag.
	 */
	private boolean locked=true;
	private boolean like=false;
	private boolean notLike=false;

	/**
	 * Returns the live list, so additions through it or through addFileName change what is written
	 * on save.
	 */
	public ArrayList<String> getFileNames() {
		return fileNames;
	}

	public void setFileNames(ArrayList<String> fileNames) {
		this.fileNames = fileNames;
	}

	@Override
	public int compareTo(HiEngageMessageXML mesg1) {
		int result;
		Date end = new Date();
		SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);
		Date ep1Date = new Date();
		String value1 = getDate()+" "+getTime_start();
		System.out.println(value1);
		String value2 = mesg1.getDate()+" "+mesg1.getTime_start();
		try {
			Date thisDate = df.parse(value1.trim());
			ep1Date = df.parse(value2.trim());
			result = thisDate.compareTo(ep1Date);
		} catch (ParseException e1) {
			e1.printStackTrace();
			result = -1;
			System.out.println("EXCEPTION DATE");
		}
		return result;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is called only when the argument's
	 * static type is HiEngageMessageXML. It compares title, date, location and description,
	 * treating two nulls as equal.
	 */
	public boolean equals(HiEngageMessageXML msg) {
		return (msg!=null) && sameText(title, msg.getTitle()) && sameText(date, msg.getDate()) && sameText(location, msg.getLocation()) && sameText(description, msg.getDescription());
	}

	private static boolean sameText(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void addFileName(String readValue) {
		fileNames.add(readValue);
	}

	@Override
	public String toString()
	{
		return title+" "+description+" "+location+" "+date+" "+" "+msg_id;
	}

	public String getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTime_start() {
		return time_start;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public String getTime_end() {
		return time_end;
	}

	public void setTime_end(String time_end) {
		this.time_end = time_end;
	}

	public String getShort_description() {
		return short_description;
	}

	public void setShort_description(String short_description) {
		this.short_description = short_description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Stores the decimal text, so 42 becomes "42" and code comparisons stay string-based.
	 */
	public void setCode(int code) {
		this.code = Integer.toString(code);
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public long getReminder() {
		return reminder;
	}

	public void setReminder(long reminder){
		this.reminder = reminder;
	}


	/**
	 * True when this message's start moment is at or before dateToCompare, so an equal moment
	 * counts as true; any parse failure gives false.
	 */
	public boolean isAfter(String dateToCompare) {
		boolean result;
		Date end = new Date();
		SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);
		Date ep1Date = new Date();
		String value1 = getDate()+" "+getTime_start();
		System.out.println(value1);
		String value2 = dateToCompare;
		try {
			Date thisDate = df.parse(value1.trim());
			Date nowDate = df.parse(value2.trim());
			result = thisDate.compareTo(nowDate)<=0;
		} catch (ParseException e1) {
			e1.printStackTrace();
			result = false;
			System.out.println("EXCEPTION DATE");
		}
		return result;
	}

	/**
	 * True only when start <= now < end, with both ends built from the single date field, so the
	 * end falls on the same date as the start. now is parsed without trimming, unlike the start
	 * and end strings, and any parse failure gives false.
	 */
	public boolean isCurrent(String now) {
		boolean result;
		Date end = new Date();
		Date nowDate = new Date();
		SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);
		Date ep1Date = new Date();
		String thisStart = getDate()+" "+getTime_start();
		String thisEnd = getDate()+" "+getTime_end();
		System.out.println(thisStart+" "+thisEnd);
		String value2 = now;
		try {
			Date thisStartDate = df.parse(thisStart.trim());
			nowDate = df.parse(value2);
			Date thisEndDate = df.parse(thisEnd.trim());
			result = (thisStartDate.compareTo(nowDate)<=0) && (thisEndDate.compareTo(nowDate)>0) ;
		} catch (ParseException e1) {
			e1.printStackTrace();
			result = false;
			System.out.println("EXCEPTION DATE");
		}
		return result;
	}
	
	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}
	
	public boolean isNotLike() {
		return notLike;
	}

	public void setNotLike(boolean notLike) {
		this.notLike = notLike;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
