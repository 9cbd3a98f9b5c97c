/*
 * Drives the Slovnik activity under Robolectric against dictionary files on disk, which setUp
 * wipes before each test. A dictionary either comes from DictionaryServer over HTTP, whose
 * constructor points the JVM's proxy properties at it, or is written straight to disk by
 * dictionary() and then edited with execute(). start, answer and type each idle the main looper
 * after acting, so posted UI work and AsyncTask results are visible before the assertions run. A
 * server must exist before the download is accepted, because the app connects through whatever
 * proxy is set at that moment.
 */
package com.pellenor.slovnik.czen.lite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.DictionaryServer;

@RunWith(RobolectricTestRunner.class)
public class SlovnikTest {
	/**
	 * The names are appended directly to DATABASE_PATH, so DATABASE and ZIP lie inside FOLDER only
	 * as long as that path ends in a separator.
	 */
	private static final File FOLDER = new File(DatabaseHelper.DATABASE_PATH);
	private static final File DATABASE = new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_NAME);
	private static final File ZIP = new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_ZIP);

	@Before
	public void setUp() {
		// Runs each AsyncTask inline on the calling thread, so a single button click followed by
		// an idle completes a whole download.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// listFiles returns null when FOLDER is missing or is a plain file, as
		// downloadErrorsShowTheirCode leaves it; FOLDER.delete then removes that file. The
		// directory left at DATABASE is empty, so file.delete removes it too.
		File[] files = FOLDER.listFiles();
		if (files != null) for (File file : files) file.delete();
		FOLDER.delete();
	}

	@Test
	public void startWithoutDictionaryAsksToDownload() {
		Slovnik slovnik = start();
		assertEquals(slovnik.getText(R.string.db_download), shadowOf(latest()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(latest().isShowing());
		assertFalse(slovnik.findViewById(R.id.search).isEnabled());
		assertFalse(slovnik.findViewById(R.id.langList).isEnabled());
	}

	@Test
	public void downloadOpensDictionary() throws Exception {
		DictionaryServer server = new DictionaryServer("pes", "dog");
		Slovnik slovnik = start();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The download has already finished by now, because the executor runs it inline.
		server.Stop();
		// Index 0 is the download prompt, index 1 the saving progress dialog and index 2 the
		// preparing dialog.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(slovnik.getText(R.string.db_save), shadowOf((ProgressDialog) shown.get(1)).getTitle());
		assertEquals(slovnik.getText(R.string.db_prepare), shadowOf((ProgressDialog) shown.get(2)).getMessage());
		assertTrue(DATABASE.exists());
		assertFalse(ZIP.exists());
		assertTrue(slovnik.findViewById(R.id.langList).isEnabled());
		assertEquals("pes - dog", type(slovnik, "pes"));
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		// A real background thread replaces the inline executor so that the download is still in
		// progress when the test presses Cancel.
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// A loopback socket on a free port with a backlog of one serves as the HTTP proxy, so the
		// app's request arrives here and the test controls when each byte is sent.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyHost", proxy.getInetAddress().getHostAddress());
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			start();
			answer(DialogInterface.BUTTON_POSITIVE);
			Socket client = proxy.accept();
			// An HTTP/1.0 header with no Content-Length means the body ends only when the
			// connection closes, which keeps the app reading.
			client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			// Polls for up to 1000 × 10 ms = 10 s until the app has created the archive file and
			// so has begun writing.
			for (int i = 0; !ZIP.exists() && i < 1000; i++) Thread.sleep(10);
			answer(DialogInterface.BUTTON_POSITIVE); // Cancel on the progress dialog
			// Sending more bytes and then closing the output unblocks the app's read, so the task
			// can notice the cancel and finish.
			client.getOutputStream().write(new byte[1000]);
			client.shutdownOutput();
			background.shutdown();
			// The task must have ended before the assertion below, or the archive could still be
			// deleted later.
			assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
		}
		assertFalse(ZIP.exists());
	}

	@Test
	public void downloadErrorsShowTheirCode() throws Exception {
		// createNewFile fails when the parent folder is missing, so the parent is created first.
		FOLDER.getParentFile().mkdirs();
		FOLDER.createNewFile(); // a file where the folder belongs
		assertEquals("Error (1)", downloadError());
		FOLDER.delete();
		// A server that is built and stopped at once leaves the proxy properties pointing at a
		// closed port, so the connection fails with error 2.
		new DictionaryServer().Stop();
		assertEquals("Error (2)", downloadError());
		// mkdirs also recreates FOLDER, so only writing the database fails, giving error 3.
		DATABASE.mkdirs(); // a folder where the database belongs
		DictionaryServer server = new DictionaryServer("pes", "dog");
		assertEquals("Error (3)", downloadError());
		server.Stop();
		assertEquals("Close", latest().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void translatesBothWays() throws Exception {
		dictionary("pes", "dog", "kočka", "cat", "slovník", "dictionary");
		Slovnik slovnik = start();
		// Results start at the typed word and continue through later keys in sorted order; kočka
		// sorts before pes and is left out.
		assertEquals("pes - dog\nslovník - dictionary", type(slovnik, "pes"));
		Spanned text = (Spanned) ((TextView) slovnik.findViewById(R.id.translate)).getText();
		// One StyleSpan for each of the two lines shown.
		assertEquals(2, text.getSpans(0, text.length(), StyleSpan.class).length);
		String prompt = slovnik.getText(R.string.search_prompt).toString();
		// An empty search and a word that matches nothing both fall back to the prompt text.
		assertEquals(prompt, type(slovnik, ""));
		assertEquals(prompt, type(slovnik, "ž"));
		Spinner langList = slovnik.findViewById(R.id.langList);
		TextView search = slovnik.findViewById(R.id.search);
		search.setText("pes");
		// Changing the direction clears the search field, and the next lookup reads the encz
		// table, so "dog" yields "dog - pes".
		langList.setSelection(1);
		shadowOf(getMainLooper()).idle();
		assertEquals("", search.getText().toString());
		assertEquals("dog - pes", type(slovnik, "dog"));
		langList.setSelection(0);
		shadowOf(getMainLooper()).idle();
		assertEquals("", search.getText().toString());
		// A one-letter prefix lands on the first key at or after it.
		assertEquals("slovník - dictionary", type(slovnik, "s"));
	}

	@Test
	public void readsVersionOneAndShowsUndecryptableEntries() throws Exception {
		dictionary("pes", "dog");
		// "dog" and "pes" encrypted by Crypto with KEY_V1
		execute("UPDATE czen SET en = ?", "fb9a33389eb24f95cd3ac4f7c4523831");
		execute("UPDATE encz SET cz = ?", "95b45d1bd01a031543d24a087af21df1");
		Slovnik slovnik = start();
		assertEquals("pes - dog", type(slovnik, "pes"));
		// The value is cut to 24 hex digits, i.e. 12 bytes, which is not a whole AES block, so
		// decryption fails; the headword is still shown, followed by the error text.
		execute("UPDATE czen SET en = ?", "fb9a33389eb24f95cd3ac4f7");
		assertEquals("pes - " + slovnik.getText(R.string.db_access_error), type(slovnik, "pes"));
	}

	@Test
	public void remembersLastWord() throws Exception {
		dictionary("pes", "dog");
		// The first activity is fully destroyed, and the new one built by start() still shows the
		// word, so the word is stored outside the activity instance.
		ActivityController<Slovnik> first = Robolectric.buildActivity(Slovnik.class).setup();
		type(first.get(), "pes");
		first.pause().stop().destroy();
		Slovnik slovnik = start();
		assertEquals("pes", ((TextView) slovnik.findViewById(R.id.search)).getText().toString());
		assertEquals("pes - dog", ((TextView) slovnik.findViewById(R.id.translate)).getText().toString());
	}

	@Test
	public void refusesUnusableDictionaryOrOneOverLiteLimit() throws Exception {
		dictionary("pes", "dog");
		// The recursive CTE adds rows 1..99999 that fill only czen, which brings the table to
		// 100,000 rows; this size is still accepted.
		execute("INSERT INTO czen (czen) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < ?) SELECT i FROM n", 99999);
		assertTrue(start().findViewById(R.id.search).isEnabled());
		// A 100,001st row makes the app disable search and offer the download again.
		execute("INSERT INTO czen (czen) VALUES (?)", "pes");
		Slovnik slovnik = start();
		assertFalse(slovnik.findViewById(R.id.search).isEnabled());
		assertEquals(slovnik.getText(R.string.db_download), shadowOf(latest()).getMessage());
		DATABASE.delete();
		DATABASE.createNewFile(); // an empty file, as a failed extraction leaves it
		assertFalse(start().findViewById(R.id.search).isEnabled());
	}

	@Test
	public void menuOpensMarketAndExits() {
		Slovnik slovnik = start();
		Menu menu = new RoboMenu(slovnik);
		assertTrue(slovnik.onCreateOptionsMenu(menu));
		assertEquals("Market", menu.findItem(R.id.menu_gomarket).getTitle().toString());
		assertTrue(slovnik.onOptionsItemSelected(menu.findItem(R.id.menu_gomarket)));
		Intent market = shadowOf(slovnik).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=YOUR_APP_ID", market.getDataString());
		slovnik.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		assertTrue(slovnik.isFinishing());
	}

	@Test
	public void enterHidesKeyboard() throws Exception {
		dictionary("pes", "dog");
		Slovnik slovnik = start();
		TextView search = slovnik.findViewById(R.id.search);
		InputMethodManager keyboard = (InputMethodManager) slovnik.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(search, 0);
		search.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void closingClosesDatabase() throws Exception {
		dictionary("pes", "dog");
		ActivityController<Slovnik> controller = Robolectric.buildActivity(Slovnik.class).setup();
		// Reads the private field named database by reflection, so renaming that field breaks this
		// test.
		SQLiteDatabase database = ReflectionHelpers.getField(controller.get(), "database");
		assertTrue(database.isOpen());
		controller.pause().stop().destroy();
		assertFalse(database.isOpen());
	}

	private static Slovnik start() {
		// setup() runs create, start and resume; the idle then drains work those steps posted,
		// such as the download prompt.
		Slovnik slovnik = Robolectric.buildActivity(Slovnik.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return slovnik;
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		latest().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Starts the app, accepts the download and returns the title of the error dialog that follows,
	 * relying on the inline executor from setUp.
	 */
	private static String downloadError() {
		start();
		answer(DialogInterface.BUTTON_POSITIVE);
		return shadowOf(latest()).getTitle().toString();
	}

	private static String type(Slovnik slovnik, String word) {
		((TextView) slovnik.findViewById(R.id.search)).setText(word);
		shadowOf(getMainLooper()).idle();
		return ((TextView) slovnik.findViewById(R.id.translate)).getText().toString();
	}

	/** Writes a version 2 dictionary of Czech and English word pairs straight into DATABASE_PATH */
	private static void dictionary(String... pairs) throws Exception {
		// SQLite does not create missing folders, so FOLDER must exist before the file is written.
		FOLDER.mkdirs();
		DictionaryServer.BuildDatabase(DATABASE, pairs);
	}

	private static void execute(String sql, Object... values) {
		// Each call opens and closes its own connection, so every change is on disk before the app
		// reads the file; values are bound as parameters.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, values);
		db.close();
	}
}
