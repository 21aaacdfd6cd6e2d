/*
 * Robolectric tests of UserActivity against StubServer: logging out, leaving the app, and pruning
 * a cache folder by age. The logout test first builds state (push channel registered on the
 * server, friend rows and prefs from login, three pushed messages, a downloaded file), then checks
 * each is gone after the exit is confirmed.
 */
package com.example.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.baidu.android.pushservice.PushManager;
import com.example.database.DBManager;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.user.AboutActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivitySupportTest extends AppTest {

	/** Clicks a button of the latest dialog, which must have the title. */
	private static void answer(String title, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		// Idling the main looper lets the click's handlers run before the caller asserts.
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static File file(File dir, String name, long lastModified) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		// The set modification time drives the age-based cleanup tested below.
		f.setLastModified(lastModified);
		return f;
	}

	@Test
	public void logOutUnbindsTheDeviceAndClearsPrefsTablesAndDownloads() throws IOException {
		logIn("13800000003", "parent123");
		nextStarted(1000);
		String channel = prefs().getString("bpush_channelid", "");
		// Waits until the server holds the app's push channel id as this account's device.
		await(() -> channel.equals(server.data().account("13800000003").getDevice()), 10000);
		// Friend rows and both sms prefs show the login's background loads finished, so logout has
		// data to clear.
		await(() -> count("t_friends") > 0 && prefs().contains("school_inform_sms")
				&& prefs().contains("class_inform_sms"), 10000);
		// One message each of types class, school and system, expected in their own tables (sum
		// 3).
		PushManager.deliver(RuntimeEnvironment.getApplication(),
				"{\"type\":\"class\",\"msgid\":\"15\",\"title\":\"家长会\",\"text\":\"周五下午\",\"time\":\"2024-09-02 16:30:00\"}");
		PushManager.deliver(RuntimeEnvironment.getApplication(),
				"{\"type\":\"school\",\"msgid\":\"17\",\"title\":\"放假\",\"text\":\"国庆放假\",\"time\":\"2024-09-02 16:32:00\"}");
		PushManager.deliver(RuntimeEnvironment.getApplication(),
				"{\"type\":\"system\",\"msgid\":\"16\",\"title\":\"欢迎\",\"text\":\"欢迎使用\",\"time\":\"2024-09-02 16:31:00\"}");
		await(() -> count("t_classmessage") + count("t_schoolmessage") + count("t_systemmessage") == 3, 10000);
		// A file in qzqcdown made now, expected deleted by logout.
		File download = file(new File(Environment.getExternalStorageDirectory(), "qzqcdown"), "notice.jpg",
				System.currentTimeMillis());

		UserActivity me = launch(UserActivity.class);
		click(me, R.id.user_exit);
		// BUTTON_NEUTRAL confirms the dialog; the exit test shows BUTTON_NEGATIVE cancelling.
		answer("确定退出登陆?", DialogInterface.BUTTON_NEUTRAL);

		assertEquals(LoginActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
		assertTrue(me.isFinishing());
		// Every userdata preference is cleared, not just login keys.
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(0, count("t_friends") + count("t_classmessage") + count("t_schoolmessage") + count("t_systemmessage"));
		assertFalse(download.exists());
		// The server's device record is cleared in the background, so it is awaited.
		await(() -> server.data().account("13800000003").getDevice() == null, 10000);
	}

	@Test
	public void exitFinishesEveryOpenActivity() {
		UserActivity me = launch(UserActivity.class);
		AboutActivity about = launch(AboutActivity.class);
		me.onBackPressed();
		answer("确定退出程序?", DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps the activity open.
		assertFalse(me.isFinishing());
		me.onBackPressed();
		answer("确定退出程序?", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(me.isFinishing());
		// AboutActivity was launched separately, so exit reaches every open activity, not only the
		// one with the dialog.
		assertTrue(about.isFinishing());
	}

	@Test
	public void clearCacheFolderRemovesWhatChangedBeforeTheGivenTimeSubFoldersToo() throws IOException {
		UserActivity me = launch(UserActivity.class);
		long now = System.currentTimeMillis();
		long day = 24L * 60 * 60 * 1000;
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "web");
		File oldFile = file(dir, "a.html", now - 3 * day);
		File newFile = file(dir, "b.html", now);
		File oldInSub = file(dir, "img/c.png", now - 3 * day);
		File newInSub = file(dir, "img/d.png", now);
		File oldSub = new File(dir, "old");
		oldSub.mkdirs();
		oldSub.setLastModified(now - 3 * day);

		// With a one-day cutoff, 3 counts a.html, img/c.png and the empty folder "old"; img itself
		// is newer and stays.
		assertEquals(3, me.clearCacheFolder(dir, now - day));
		assertFalse(oldFile.exists());
		assertFalse(oldInSub.exists());
		assertFalse(oldSub.exists());
		assertTrue(newFile.exists());
		assertTrue(newInSub.exists());
	}
}
