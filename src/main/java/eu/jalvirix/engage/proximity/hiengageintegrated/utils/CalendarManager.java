package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Support class to manage calendar events.
 */
public class CalendarManager {

	// The issuing activity
	Activity activity = null;

	/**
	 * Instantiates a new calendar manager.
	 *
	 * @param a
	 *            the issuing activity
	 */
	public CalendarManager(Activity a) {
		// Supplies the content resolver and launches the fallback editor, so it must not be null.
		activity = a;

	}

	/**
	 * Adding event to calendar. The correct method is used depending on build version
	 *
	 * @param title
	 *            the title
	 * @param time_start
	 *            the time_start
	 * @param time_end
	 *            the time_end
	 * @param location
	 *            the location
	 * @return the long
	 */
	public long addToCalendar(String title, long time_start, long time_end, String location) {

		// Stays 0 below API 8 and when the fallback editor is launched, since no event id is known
		// then.
		long eventId = 0;

		try {
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// API 8 to 13 use the raw calendar provider URIs; API 14 and above use
			// CalendarContract.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO && currentapiVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				eventId = addToFirstCalendar(title, time_start, time_end, location);
			else if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				eventId = addToFirstCalendarContract(title, time_start, time_end, location);
		} catch (Exception e) {
			// Any failure during insert opens the system event editor prefilled with the same
			// fields, and the user saves the event there.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", time_start);
			intent.putExtra("allDay", false);
			intent.putExtra("eventLocation", location);
			intent.putExtra("endTime", time_end);

			intent.putExtra("title", title);
			activity.startActivity(intent);
		}

		return eventId;
	}

	/**
	 * Adding calendar event using single store date and time
	 *
	 * @param title
	 *            the title
	 * @param date
	 *            the date
	 * @param startTime
	 *            the start time
	 * @param endTime
	 *            the end time
	 * @param location
	 *            the location
	 * @return the long
	 */
	public long addToCalendar(String title, String date, String startTime, String endTime, String location) {

		Date startDate = null;
		Date endDate = null;

		// ConstantsUtils.dfs_full: date "dd/MM/yyyy" and time "HH:mm" joined by
		// one space, parsed in the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);

		Date d2 = new Date();
		Date d = new Date();
		String ds = date + " " + startTime;
		System.out.println(ds);
		String ds2 = date + " " + endTime;

		try {
			d = df.parse(ds);
			d2 = df.parse(ds2);
		} catch (ParseException e) {
			e.printStackTrace();
			System.out.println("EXCEPTION DATE");
			// -1 means the date or time could not be parsed; nothing is added.
			return -1;
		}
		startDate = d;
		endDate = d2;

		return addToCalendar(title, startDate.getTime(), endDate.getTime(), location);

	}

	/**
	 * Delete from calendar. The correct method is used depending on build version
	 *
	 * @param title
	 *            the title
	 * @param time
	 *            the time
	 * @param location
	 *            the location
	 * @param id
	 *            the id
	 * @return the int
	 */
	public int deleteFromCalendar(String title, long time, String location, long id) {

		// Stays 0 on any exception and below API 8.
		int deletedRows = 0;
		try {

			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// Before API 14 the event is matched by title, start and location in the first
			// calendar; from 14 on only the id is used and the other arguments are ignored.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO && currentapiVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				deletedRows = deleteFromFirstCalendar(title, time, location);
			else if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				deletedRows = deleteFromFirstCalendarContract(id);
		} catch (Exception e) {
		}

		return deletedRows;
	}

	/**
	 * Delete from first calendar using content resolver to modify 
	 * the storage service.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int deleteFromFirstCalendarContract(long id) {

		System.out.println(id);
		long eventID = id;

		Uri deleteUri = null;
		// id is the value addToCalendar returned.
		deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		int rows = activity.getContentResolver().delete(deleteUri, null, null);

		System.out.println(rows);
		return rows;

	}

	/**
	 * Delete from first calendar using content resolver to modify 
	 * the storage service.
	 *
	 * @param title
	 *            the title
	 * @param time
	 *            the time
	 * @param location
	 *            the location
	 * @return the int
	 */
	private int deleteFromFirstCalendar(String title, long time, String location) {

		// List calendars
		ContentResolver cr = activity.getContentResolver();

		// fetching calendars id
		String[] projection = new String[] { "_id", "displayname" };
		Uri calendars = null;

		Cursor calendarCursor = null;

		// The only caller calls this at API 8 or higher, so the com.android.calendar authority is
		// the one used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			calendarCursor = cr.query(calendars, projection, null, null, null);
		} else {
			calendars = Uri.parse("content://calendar/calendars");
			calendarCursor = cr.query(calendars, projection, null, null, null);
		}

		// Arrays are sized by row count; each row supplies _id and display name.
		String[] calNames = new String[calendarCursor.getCount()];
		int[] calIds = new int[calendarCursor.getCount()];

		if (calendarCursor.moveToFirst()) {

			for (int i = 0; i < calNames.length; i++) {
				calIds[i] = calendarCursor.getInt(0);
				calNames[i] = calendarCursor.getString(1);
				calendarCursor.moveToNext();
			}
		}
		calendarCursor.close();

		// deleting matching event
		String[] queryFields = new String[] { String.valueOf(calIds[0]), title, String.valueOf(time), location };
		int newEvent = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			newEvent = cr.delete(Uri.parse("content://com.android.calendar/events"), "calendar_id=? and title=? and dtstart=? and eventLocation=?", queryFields);
		} else {
			newEvent = cr.delete(Uri.parse("content://calendar/events"), "calendar_id=? and title=? and dtstart=? and eventLocation=?", queryFields);
		}

		return newEvent;

	}

	/**
	 * Add event to first calendar with content resolver to modify 
	 * the storage service.
	 *
	 * @param title
	 *            the title
	 * @param dtstart
	 *            the dtstart
	 * @param dtend
	 *            the dtend
	 * @param location
	 *            the location
	 * @return the long
	 */
	private long addToFirstCalendar(String title, long dtstart, long dtend, String location) {

		long id = -1;

		// List calendars
		ContentResolver cr = activity.getContentResolver();
		String[] projection = new String[] { "_id", "displayname" };
		Uri calendars = null;

		Cursor calendarCursor = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			calendarCursor = cr.query(calendars, projection, null, null, null);
		} else {
			calendars = Uri.parse("content://calendar/calendars");
			calendarCursor = cr.query(calendars, projection, null, null, null);
		}

		String[] calNames = new String[calendarCursor.getCount()];
		int[] calIds = new int[calendarCursor.getCount()];

		if (calendarCursor.moveToFirst()) {

			for (int i = 0; i < calNames.length; i++) {
				calIds[i] = calendarCursor.getInt(0);
				calNames[i] = calendarCursor.getString(1);
				calendarCursor.moveToNext();
			}
		}

		calendarCursor.close();

		// insert event
		Uri newEvent = null;

		ContentValues cv = new ContentValues();
		// The event goes into the first calendar returned by the query.
		cv.put("calendar_id", calIds[0]);
		cv.put("title", title);
		cv.put("dtstart", dtstart);
		cv.put("eventLocation", location);
		cv.put("hasAlarm", 1);
		cv.put("dtend", dtend);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			newEvent = cr.insert(Uri.parse("content://com.android.calendar/events"), cv);
		} else {
			newEvent = cr.insert(Uri.parse("content://calendar/events"), cv);
		}

		if (newEvent != null) {
			// The new row id is the last path segment of the returned URI and keys the reminder
			// below.
			id = Long.parseLong(newEvent.getLastPathSegment());

			ContentValues values = new ContentValues();
			values.put("event_id", id);
			// Method 1 is the same value as Reminders.METHOD_ALERT: an alert 10 minutes before the
			// start.
			values.put("method", 1);
			values.put("minutes", 10);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				cr.insert(Uri.parse("content://com.android.calendar/reminders"), values);
			} else {
				cr.insert(Uri.parse("content://calendar/reminders"), values);
			}
		}

		return id;
	}

	/**
	 * Delete an event from calendar using single store date and time
	 *
	 * @param title
	 *            the title
	 * @param date
	 *            the date
	 * @param time
	 *            the time
	 * @param location
	 *            the location
	 * @param id
	 *            the event id
	 * @return the int
	 */
	public int deleteFromCalendar(String title, String date, String time, String location, long id) {

		Date startdate = null;

		SimpleDateFormat df = new SimpleDateFormat(ConstantsUtils.dfs_full);

		Date d = new Date();
		String ds = date + " " + time;
		System.out.println(ds);

		try {
			d = df.parse(ds);
		} catch (ParseException e) {
			e.printStackTrace();
			System.out.println("EXCEPTION DATE");
			return -1;
		}
		startdate = d;

		return deleteFromCalendar(title, startdate.getTime(), location, id);
	}

	/**
	 * Adds the event to first calendar.
	 *
	 * @param title
	 *            the title
	 * @param time_start
	 *            the time_start
	 * @param time_end
	 *            the time_end
	 * @param location
	 *            the location
	 * @return the long
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private long addToFirstCalendarContract(String title, long time_start, long time_end, String location) {

		long eventID;

		System.out.println("NEW CALENDAR");

		// List calendars
		ContentResolver cr = activity.getContentResolver();
		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		String[] projection = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.CALENDAR_COLOR };

		Cursor calendarCursor = cr.query(uri, projection, selection, selectionArgs, null);

		String[] calNames = new String[calendarCursor.getCount()];
		int[] calIds = new int[calendarCursor.getCount()];

		if (calendarCursor.moveToFirst()) {

			for (int i = 0; i < calNames.length; i++) {

				calIds[i] = calendarCursor.getInt(0);
				calNames[i] = calendarCursor.getString(1);

				calendarCursor.moveToNext();

			}
		}

		calendarCursor.close();

		// Add new event

		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.DTSTART, time_start);
		values.put(CalendarContract.Events.DTEND, time_end);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Events.CALENDAR_ID, calIds[0]);
		values.put(CalendarContract.Events.HAS_ALARM, 1);
		// The provider requires a time zone for timed events; the device's default zone is used.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);
		eventID = Long.parseLong(event.getLastPathSegment());
		System.out.println(eventID);

		ContentValues values1 = new ContentValues();
		// This path sets a 15-minute alert, against 10 minutes on the pre-14 path.
		values1.put(CalendarContract.Reminders.MINUTES, 15);
		values1.put(CalendarContract.Reminders.EVENT_ID, eventID);
		values1.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

		cr.insert(CalendarContract.Reminders.CONTENT_URI, values1);
		return eventID;

	}

}
