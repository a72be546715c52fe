/*
 * Robolectric tests for the utils package, each calling it the way an app would. CalendarManager
 * runs against a shadow content resolver. HiEngageMessageMap reads and saves an XML message file.
 * AssetMessageHandler imports JSON messages and their files from an APK's assets, and
 * MessageFileHandler reads them back. Decompress unzips, and two message classes are sorted. The
 * helpers zip, read and titles build inputs and reduce results. Each test writes its inputs into
 * the app's files folder before reading them back.
 */
package eu.jalvirix.engage.proximity.hiengageintegrated.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

/** Calendar, messages (XML map, JSON store from assets) and unzip, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Three items with codes 42, 42 and 7. Dates are dd/MM/yyyy and times HH:mm, and only item 1
	 * has a filename.
	 */
	private static final String MESSAGES = "<messages><eventName>Festival</eventName>"
			+ "<item><itemid>1</itemid><code>42</code><title>Opening</title><date>21/03/2025</date><time_start>21:00</time_start><time_end>22:00</time_end><filename>a.png</filename></item>"
			+ "<item><itemid>2</itemid><code>42</code><title>Encore</title><date>22/03/2025</date><time_start>21:00</time_start><time_end>22:00</time_end></item>"
			+ "<item><itemid>3</itemid><code>7</code><title>Backstage</title><date>21/03/2025</date><time_start>20:00</time_start><time_end>23:00</time_end></item>"
			+ "</messages>";
	private final Application app = RuntimeEnvironment.getApplication();

	/** A zip of name, content pairs; a name ending in '/' is a folder. */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			// getBytes uses the default charset, which does not matter for the ASCII text used
			// here.
			out.write(entries[i + 1].getBytes());
		}
		// close writes the zip's central directory; without it the archive cannot be read.
		out.close();
		return bytes.toByteArray();
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static List<String> titles(List<HiEngageMessageXML> messages) {
		List<String> titles = new ArrayList<String>();
		for (HiEngageMessageXML m : messages)
			titles.add(m.getTitle());
		return titles;
	}

	@Test
	public void calendarEventIsAddedWithItsReminderToTheFirstCalendarAndDeleted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		RoboCursor calendars = new RoboCursor();
		calendars.setColumnNames(Arrays.asList(Calendars._ID, Calendars.ACCOUNT_NAME));
		// Two calendars, 7 then 9. The event must go to the first one, 7.
		calendars.setResults(new Object[][] { { 7, "home" }, { 9, "work" } });
		resolver.setCursor(Calendars.CONTENT_URI, calendars);
		CalendarManager calendar = new CalendarManager(activity);

		// The returned id ties the reminder and the later delete to this event.
		long id = calendar.addToCalendar("Live show", "21/03/2025", "21:00", "22:30", "Milano");
		// Inserts are recorded in order: the event at index 0, then its reminder at index 1.
		ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(Events.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertEquals(7, (int) event.getAsInteger(Events.CALENDAR_ID));
		assertEquals("Live show", event.getAsString(Events.TITLE));
		// DTSTART is the date and start time read as dd/MM/yyyy HH:mm in the default time zone.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("21/03/2025 21:00").getTime(), (long) event.getAsLong(Events.DTSTART));
		ContentValues reminder = resolver.getInsertStatements().get(1).getContentValues();
		assertEquals(Reminders.CONTENT_URI, resolver.getInsertStatements().get(1).getUri());
		assertEquals(id, (long) reminder.getAsLong(Reminders.EVENT_ID));

		// The delete is by the event's id: the one deleted URI is Events.CONTENT_URI with that id
		// appended.
		assertEquals(1, calendar.deleteFromCalendar("Live show", "21/03/2025", "21:00", "Milano", id));
		assertEquals(Arrays.asList(ContentUris.withAppendedId(Events.CONTENT_URI, id)), resolver.getDeletedUris());
	}

	@Test
	public void calendarOpensTheEditScreenWhenItCannotInsertAndRefusesAnUnreadableTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarManager calendar = new CalendarManager(activity); // no calendar provider answers

		// The insert fails without a provider, so 0 is returned and an edit screen opens instead,
		// carrying the title and begin time.
		assertEquals(0, calendar.addToCalendar("Live show", 1000L, 2000L, "Milano"));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("Live show", edit.getStringExtra("title"));
		assertEquals(1000L, edit.getLongExtra("beginTime", 0));

		// "9pm" is not HH:mm, so -1 is returned.
		assertEquals(-1, calendar.addToCalendar("Live show", "21/03/2025", "9pm", "22:30", "Milano"));
	}

	@Test
	public void messageMapLoadsFindsUnlocksLikesAndSavesMessages() throws Exception {
		// getFileStreamPath points into the files folder, where the map reads the file by name.
		Files.write(app.getFileStreamPath("messages.xml").toPath(), MESSAGES.getBytes());
		HiEngageMessageMap map = new HiEngageMessageMap(app, "messages.xml");
		assertEquals("Festival", map.getEventName());
		assertEquals("Opening", map.getMessage("42").getTitle());
		// unLockMessage by code 7 returns the message, so its like can be set. saveMap writes it
		// back, and the new map below reads the saved file.
		map.unLockMessage("7").setLike(true);
		map.saveMap();

		HiEngageMessageMap saved = new HiEngageMessageMap(app, "messages.xml");
		// Liked items are listed by item id, each followed by a comma: item 3 gives "3,".
		assertEquals("3,", saved.getLike());
		assertFalse(saved.getMessage("7").isLocked());
		assertTrue(saved.getMessage("42").isLocked());
		// The filename element becomes a one-entry list.
		assertEquals(Arrays.asList("a.png"), saved.getMessage("42").getFileNames());
	}

	@Test
	public void messagesAreFoundByCodeAndDate() throws Exception {
		Files.write(app.getFileStreamPath("messages.xml").toPath(), MESSAGES.getBytes());
		HiEngageMessageMap map = new HiEngageMessageMap(app, "messages.xml");
		// unlocked by code up to a moment: only those started by then
		assertEquals(Arrays.asList("Opening"), titles(map.unLockMessages("42", "21/03/2025", "23:00")));
		assertTrue(map.getMessage(1).isLocked());
		// on air: same code, start <= now < end
		assertEquals(Arrays.asList("Opening"), titles(map.getCurrentMessages("42", "21/03/2025", "21:30")));
		// Start is inclusive: 21:00 on 22/03 finds Encore.
		assertEquals(Arrays.asList("Encore"), titles(map.getCurrentMessages("42", "22/03/2025", "21:00")));
		// End is exclusive: at 22:00 Opening is over. Backstage never matches, because its code is
		// 7.
		assertEquals(new ArrayList<String>(), titles(map.getCurrentMessages("42", "21/03/2025", "22:00")));
	}

	@Test
	public void messageStoreImportsMessagesAndTheirFilesFromAssets() throws Exception {
		// The temporary file is a zip laid out like an APK, with each asset under "assets/".
		File apk = File.createTempFile("messages", ".apk");
		Files.write(apk.toPath(), zip(
				"assets/index_items_en.json", "[{\"id\":\"1\",\"title\":\"Opening\",\"msg_file_name\":\"msg_1.json\",\"tmb_file_name\":\"tmb_1.png\",\"code\":[\"42\"]},"
						+ "{\"id\":\"2\",\"title\":\"Backstage\",\"msg_file_name\":\"msg_2.json\",\"tmb_file_name\":\"tmb_2.png\",\"code\":[\"7\"]}]",
				"assets/msg_1.json", "{\"codes\":[\"42\"],\"title\":\"Opening\",\"file_image\":[\"img_1.png\"],\"locked\":false}",
				"assets/msg_2.json", "{\"codes\":[\"7\",\"42\"],\"title\":\"Backstage\"}",
				"assets/tmb_1.png", "t1", "assets/tmb_2.png", "t2", "assets/img_1.png", "i1"));
		// the calling app's assets
		AssetManager assets = new AssetManager();
		// Reads the assets of this file, as the asset manager of the calling app would.
		assets.addAssetPath(apk.getPath());
		final Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		// Only getResources is overridden, so assets come from the temporary APK while files go to
		// the app's folder.
		Context appWithAssets = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		AssetMessageHandler store = new AssetMessageHandler(appWithAssets);
		store.importMessagesFromAssets();

		// The index, both message files and both thumbnails are copied into the files folder.
		for (String name : new String[] { "index_items_en.json", "msg_1.json", "msg_2.json", "tmb_1.png", "tmb_2.png" })
			assertTrue(name, new File(app.getFilesDir(), name).exists());
		// img_1.png is named only in msg_1's file_image, yet it is copied too, with its bytes
		// intact.
		assertEquals("i1", read(new File(app.getFilesDir(), "img_1.png")));
		assertEquals("Opening", store.getMessageByID("1").getTitle());
		HashSet<String> found = new HashSet<String>();
		// msg_2 lists codes 7 and 42, so it is found for 42 even though the index gives it only 7.
		for (HiEngageMessage m : store.getMessagesBycode("42"))
			found.add(m.getTitle());
		assertEquals(new HashSet<String>(Arrays.asList("Opening", "Backstage")), found);
		assertFalse(store.isMessageWithIdLocked("1"));
		// msg_1 sets locked to false. msg_2 has no locked key and reads as locked.
		assertTrue(store.isMessageWithIdLocked("2"));

		// later, the store reads what was imported from the app's files
		MessageFileHandler files = new MessageFileHandler(app);
		files.loadDescriptor();
		assertEquals("Backstage", files.getMessageByID("2").getTitle());
		assertEquals(Arrays.asList("2"), files.getMessageIdsByCode("7"));
	}

	@Test
	public void unzipWritesTheEntriesAndRefusesThoseOutsideItsFolder() throws Exception {
		File out = new File(app.getFilesDir(), "unzipped");
		// ../evil.txt leaves the folder. ../unzipped2/c.txt goes to a sibling whose name starts
		// with "unzipped", which a bare prefix test on the path would let through.
		byte[] archive = zip("docs/", "", "docs/a.txt", "A", "../evil.txt", "X", "../unzipped2/c.txt", "C", "b.txt", "B");
		new Decompress(new ByteArrayInputStream(archive), out.getPath() + "/").unzip();
		assertEquals("A", read(new File(out, "docs/a.txt")));
		assertEquals("B", read(new File(out, "b.txt")));
		assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
		assertFalse(new File(app.getFilesDir(), "unzipped2").exists());
	}

	@Test
	public void messagesCompareByDateThenStartTime() {
		// The date compares first, so 09:00 on the later day still sorts after 21:00 on the
		// earlier day.
		HiEngageMessageXML evening = new HiEngageMessageXML(), nextMorning = new HiEngageMessageXML();
		evening.setDate("21/03/2025");
		evening.setTime_start("21:00");
		nextMorning.setDate("22/03/2025");
		nextMorning.setTime_start("09:00");
		assertTrue(evening.compareTo(nextMorning) < 0 && nextMorning.compareTo(evening) > 0);
		// The same case with HiEngageMessage, which must order the same way.
		HiEngageMessage first = new HiEngageMessage(), second = new HiEngageMessage();
		first.setDate("21/03/2025");
		first.setTime_start("21:00");
		second.setDate("22/03/2025");
		second.setTime_start("09:00");
		assertTrue(first.compareTo(second) < 0 && second.compareTo(first) > 0);
	}

	@Test
	public void messageStoreGivesNoMessageForAMissingFile() throws Exception {
		// The index names msg_5.json, but that file is never written.
		Files.write(new File(app.getFilesDir(), "index_items_en.json").toPath(),
				"[{\"id\":\"5\",\"title\":\"Gone\",\"msg_file_name\":\"msg_5.json\",\"code\":[\"9\"]}]".getBytes());
		MessageFileHandler files = new MessageFileHandler(app);
		files.loadDescriptor();
		assertNull(files.getMessageByID("5"));
	}

	@Test
	public void unzipMakesMissingFoldersAndTellsWhenItFails() throws Exception {
		File out = new File(app.getFilesDir(), "unzipped");
		// The zip has no "docs/" entry, so the folder must be created before a.txt is written.
		// Success returns true.
		assertTrue(new Decompress(new ByteArrayInputStream(zip("docs/a.txt", "A")), out.getPath() + "/").unzip());
		assertEquals("A", read(new File(out, "docs/a.txt")));

		StringBuilder text = new StringBuilder();
		// 100 random UUIDs, about 3600 characters. Random text compresses poorly, so halving the
		// archive cuts into the entry's data.
		for (int i = 0; i < 100; i++)
			text.append(UUID.randomUUID());
		byte[] archive = zip("b.txt", text.toString());
		byte[] cut = Arrays.copyOf(archive, archive.length / 2); // a download that broke off
		// The cut archive ends partway, so unzip reports failure with false.
		assertFalse(new Decompress(new ByteArrayInputStream(cut), out.getPath() + "/").unzip());
	}
}
