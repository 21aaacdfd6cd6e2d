package com.example.baidupush;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.Info;
import com.example.qzqcapp.InfoTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.edit.ClassReleaseActivity;
import com.example.qzqcapp.edit.ClassReleaseActivityTest;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.login.WelcomeActivity;
import com.example.stubserver.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageReceiverTest extends AppTest {

	/**
	 * Builds the JSON from the fields without escaping, so they must not contain quotes. It then
	 * runs what the receiver posted.
	 */
	public static void push(String type, String msgid, String title, String text, String time) {
		PushManager.deliver(RuntimeEnvironment.getApplication(), "{\"type\":\"" + type + "\",\"msgid\":\"" + msgid
				+ "\",\"title\":\"" + title + "\",\"text\":\"" + text + "\",\"time\":\"" + time + "\"}");
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bindIdsAreStored() {
		logIn("13800000003", "parent123");
		assertFalse(prefs().getString("bpush_channelid", "").isEmpty());
		assertFalse(prefs().getString("bpush_appid", "").isEmpty());
		assertFalse(prefs().getString("bpush_userid", "").isEmpty());
		assertEquals("3", prefs().getString("bpush_drive", ""));
		assertFalse(prefs().getBoolean("baduerror", false));
	}

	@Test
	public void aFailedBindSetsTheErrorFlagAndStoresNoIds() {
		// Only the next bind fails.
		PushManager.failNextBind = true;
		launch(LoginActivity.class);
		assertTrue(prefs().getBoolean("baduerror", false));
		assertEquals("", prefs().getString("bpush_channelid", ""));
		// 之后的界面不再绑定
		launch(LoginActivity.class);
		// Still empty: no later screen retries the bind.
		assertEquals("", prefs().getString("bpush_channelid", ""));
	}

	@Test
	public void aClassNoticeTheTeacherPublishesReachesTheParentsPhone() throws Exception {
		logIn("13800000003", "parent123");
		// The parent's device must reach the server before the teacher publishes, or the notice
		// has no phone to go to.
		await(() -> server.data().account("13800000003").getDevice() != null, 10000);
		// The teacher uses a separate phone, so the parent's prefs and database are put aside
		// meanwhile.
		otherPhone("teacher");
		logIn("13800000002", "teacher123");
		ClassReleaseActivity release = ClassReleaseActivityTest.fill("9月6日", "新学期安排");
		click(release, R.id.transform);
		await(() -> "发布成功，再发一条？".equals(ClassReleaseActivityTest.dialogTitle()), 10000);
		// The notice just published is the last one the server holds.
		Data.Notice n = server.data().notices().get(server.data().notices().size() - 1);

		// 家长的手机：应用启动后收到该通知，存为未读、列出并提醒
		otherPhone("first");
		launch(WelcomeActivity.class);
		await(() -> messages("t_classmessage").size() == 1, 10000);
		// Stored with the server's id and title and status 0, unread.
		assertEquals("[" + n.getId() + "|" + n.getTitle() + "|0]", messages("t_classmessage").toString());
		assertEquals("[" + n.getTitle() + "]", InfoTest.titles(InfoTest.list(InfoTest.open("t_classmessage", "班级通知"))));
		Application app = RuntimeEnvironment.getApplication();
		// The only notification; its title is the table heading followed by the notice title.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("班级通知：" + n.getTitle(), shadowOf(shown).getContentTitle().toString());
	}

	@Test
	public void pushedMessagesAreStoredUnreadAndTheirNotificationsOpenInfo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		push("system", "15", "版本更新", "新版本已发布", "2024-09-02 16:30:00");
		push("school", "16", "开学通知", "9月1日开学", "2024-08-25 09:00:00");
		// Each type goes to its own table.
		assertEquals("[15|版本更新|0]", messages("t_systemmessage").toString());
		assertEquals("[16|开学通知|0]", messages("t_schoolmessage").toString());

		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(2, shown.size());
		// 通知打开Info，显示其表与标题
		List<String> opened = new ArrayList<String>();
		for (Notification n : shown) {
			// Cleared so that nextStarted returns what this notification starts, not an earlier
			// activity.
			shadowOf(app).clearNextStartedActivities();
			n.contentIntent.send();
			Intent open = nextStarted(1000);
			assertEquals(Info.class.getName(), open.getComponent().getClassName());
			Info info = launch(Info.class, open);
			opened.add(open.getStringExtra("tablename") + " " + open.getStringExtra("title") + " "
					+ ((TextView) info.findViewById(R.id.mText)).getText());
		}
		// The order of the notifications is not fixed, so the results are compared sorted.
		Collections.sort(opened);
		// Each table opens under its own heading.
		assertEquals("[t_schoolmessage 园所公告 开学通知, t_systemmessage 系统消息 版本更新]", opened.toString());
	}
}
