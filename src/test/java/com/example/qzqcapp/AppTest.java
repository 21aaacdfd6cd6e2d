package com.example.qzqcapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.qzqcapp.login.LoginActivity;

import com.example.stubserver.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app's data folder made empty as at install (DBManager.DB_PATH), the
 * server stand-in started fresh, and helpers that let the main looper and background threads run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Emptied before each test, so the app starts with no database, as if just installed.
		File data = new File(com.example.database.DBManager.DB_PATH);
		delete(data);
		data.mkdirs();
		// A fresh server per test, so accounts and notices never leak into the next test.
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Depth first, because File.delete fails on a folder that is not empty. Missing files are
	 * ignored.
	 */
	protected static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/**
	 * Saved prefs of the phones not in use, by name; every test starts on "first".
	 */
	private final Map<String, Map<String, ?>> phones = new HashMap<String, Map<String, ?>>();
	private String phone = "first";

	/**
	 * Another phone takes over, once this one's background work has ended: this one's prefs, data
	 * folder and files are put aside and the named one's put back (fresh from install the first time).
	 */
	protected void otherPhone(String name) {
		// The old phone's background requests must end first, or they would write into the new
		// phone's prefs and files.
		settle(1500);
		for (File dir : new File[] { new File(com.example.database.DBManager.DB_PATH),
				RuntimeEnvironment.getApplication().getFilesDir() }) {
			// back holds the named phone's saved folder; aside receives this one's.
			File back = new File(dir + "." + name), aside = new File(dir + "." + phone);
			if (!phones.containsKey(name)) {
				delete(back); // left by an earlier run
			}
			delete(aside);
			// Must succeed, or the two phones' files would mix.
			assertTrue(dir.renameTo(aside));
			// No saved folder means a new phone, which starts with an empty folder.
			if (!back.renameTo(dir)) {
				dir.mkdirs();
			}
		}
		// Copied, because clear() below empties the live prefs.
		phones.put(phone, new HashMap<String, Object>(prefs().getAll()));
		SharedPreferences.Editor e = prefs().edit().clear();
		for (Map.Entry<String, ?> v : phones.getOrDefault(name, new HashMap<String, Object>()).entrySet()) {
			// Booleans, longs and ints keep their type; anything else comes back as a String.
			if (v.getValue() instanceof Boolean) {
				e.putBoolean(v.getKey(), (Boolean) v.getValue());
			} else if (v.getValue() instanceof Long) {
				e.putLong(v.getKey(), (Long) v.getValue());
			} else if (v.getValue() instanceof Integer) {
				e.putInt(v.getKey(), (Integer) v.getValue());
			} else {
				e.putString(v.getKey(), String.valueOf(v.getValue()));
			}
		}
		e.commit();
		phone = name;
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	protected static void await(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs posted main-thread work before each check, so callbacks from background threads
			// get delivered.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test if time is up and the condition is still false.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Short sleeps give background threads time to run between checks.
			sleep(20);
		}
	}

	/** Runs the main looper and background threads for the given time. */
	protected static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			sleep(20);
		}
		// A last run catches work posted during the final sleep.
		ShadowLooper.idleMainLooper();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup takes the screen through create, start, resume and visible, as when it opens.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The next activity the app asked to start, waiting for it up to the given time. */
	protected static Intent nextStarted(long timeoutMs) {
		Intent[] next = new Intent[1];
		// Each call takes an intent off the queue, so a later call sees the next one.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** The rows a query of the app's database gives, each row's columns joined by "|". */
	protected static List<String> rows(String sql, String... args) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				com.example.database.DBManager.DB_PATH + "/" + com.example.database.DBManager.DB_NAME, null, 0);
		List<String> out = new ArrayList<String>();
		android.database.Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getString(i));
			}
			// A row 15, 版本更新, 0 becomes "15|版本更新|0". A null column shows as "null".
			out.add(String.join("|", row));
		}
		c.close();
		db.close();
		return out;
	}

	/** A message table's rows as "msgid|msgtitle|status". */
	protected static List<String> messages(String table) {
		return rows("select msgid, msgtitle, status from " + table);
	}

	/** The rows of an app table; none while the app has not made its database yet. */
	protected static long count(String table) {
		File file = new File(com.example.database.DBManager.DB_PATH, com.example.database.DBManager.DB_NAME);
		// Checked first so that no query runs against a file that does not exist yet.
		return file.exists() ? Long.parseLong(rows("select count(*) from " + table).get(0)) : 0;
	}

	protected static SharedPreferences prefs() {
		// The file the app uses, "userdata"; 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userdata", 0);
	}

	/** Logs in through the login screen as a user does, and waits until the app holds the login. */
	protected static LoginActivity logIn(String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_qqNum, phone);
		type(login, R.id.et_qqPwd, password);
		click(login, R.id.btn_login);
		// firstdialog is set once the app holds the login.
		await(() -> prefs().getBoolean("firstdialog", false), 10000);
		return login;
	}

	/** A new account, made on the server as the register screen makes it (a code asked, then the account); its openid. */
	protected static String newAccount(String phone, String password) {
		String center = RuntimeEnvironment.getApplication().getString(R.string.centerfirst);
		// The code is nested: the answer's msg field is itself JSON holding rand_code.
		String code = com.example.util.JSONUtils.getString(com.example.util.JSONUtils.getString(com.example.util.HttpURLTools.HttpPostServer(
				center + "user!phone_message.do?", "json", "{\"phone\":\"" + phone + "\"}"), "msg", ""), "rand_code", "");
		return com.example.util.JSONUtils.getString(com.example.util.HttpURLTools.HttpPostServer(center + "user!register.do?", "json",
				"{\"mobilephone\":\"" + phone + "\",\"password\":\"" + password + "\",\"auth_code\":\"" + code + "\"}"), "msg", "");
	}

	/** Asks a screen for a code for the phone and waits until the app holds the one the server sent. */
	protected String fetchCode(Activity activity, int phoneField, int button, String phone) {
		type(activity, phoneField, phone);
		click(activity, button);
		// Waits for both: the server made a code and the app saved that same code.
		await(() -> server.data().code(phone) != null
				&& server.data().code(phone).equals(prefs().getString("rand_code", "")), 10000);
		return server.data().code(phone);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The dialog showing the message, once it shows. */
	protected static AlertDialog awaitDialog(String message) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	/** The text of a screen's title bar. */
	protected static String title(Activity activity) {
		return text(activity, R.id.title);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Drags across the row at the given position from x0 to x1. */
	protected static void swipe(android.widget.ListView list, int position, float x0, float x1) {
		View row = list.getChildAt(position);
		// The middle of the row, so that every event hits the same row.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y, 0));
		// The halfway move lets the list see a drag rather than a tap.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x1, y, 0));
		// Moves the main looper clock 100 ms ahead, so delayed work from the gesture runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** An expandable list's groups ("group") and their children ("child"), as "group[child, ...]". */
	protected static List<String> groups(ExpandableListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> children = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				children.add(String.valueOf(((Map<?, ?>) adapter.getChild(g, c)).get("child")));
			}
			out.add(((Map<?, ?>) adapter.getGroup(g)).get("group") + children.toString());
		}
		return out;
	}

	/** Opens a group of an expandable list and taps one of its children. */
	protected static void openChild(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		// Lets the list lay out the opened children before their position is read.
		settle(50);
		// getChildAt takes the flat position as a view index, which holds only while the list is
		// scrolled to its top.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat), flat, 0);
		settle(50);
	}

	/** The texts of the visible text views under a view, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Hidden or gone views are left out, along with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * External storage: one folder for the whole run, emptied before each test (the app keeps paths
	 * made from it in static fields; a device's storage stays put while the app runs).
	 */
	@Before
	public void emptyExternalStorage() {
		// Relative to the working directory, and the same folder for every test of the run.
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		delete(sdcard);
		sdcard.mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
	}

	/** Writes a w×h JPEG picture to the file, as a gallery or camera holds it. */
	protected static File picture(File file, int w, int h) throws java.io.IOException {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.BLUE);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		// A JPEG at quality 90; it decodes back to w×h.
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The body the address answers to a GET (what a WebView showing it loads). */
	protected static String page(String url) throws java.io.IOException {
		// The try block closes the stream even if reading fails.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}
}
