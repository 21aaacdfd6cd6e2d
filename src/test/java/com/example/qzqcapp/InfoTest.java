/*
 * Tests the Info screen, which lists the notices of one local message table. The helpers launch
 * Info with a table name and a title, read and tap the rows of its slideCutListView, and look up a
 * notice on the stub server by id. Notices arrive through PushMessageReceiverTest.push. The tests
 * then check the list order and unread markers, the details and comment sending, that staff can
 * open the read list only after the contacts are loaded, and that swipes remove rows.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.stubserver.Data;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.example.baidupush.PushMessageReceiverTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTest {

	/**
	 * The tablename extra, such as t_classmessage, names the local table that the screen lists.
	 */
	public static Info open(String tablename, String title) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), Info.class);
		in.putExtra("tablename", tablename);
		in.putExtra("title", title);
		return launch(Info.class, in);
	}

	public static ListView list(Info info) {
		return (ListView) info.findViewById(R.id.slideCutListView);
	}

	/** Taps the row at the given position. */
	static void tap(Info info, int position) {
		// Uses getChildAt, so only rows that are laid out can be tapped; the position also serves
		// as the id.
		ListView list = list(info);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The titles of the listed notices, top first. */
	public static String titles(ListView list) {
		// Reads the laid-out child views only, so rows scrolled out of view are not included.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.mText)).getText().toString());
		}
		return out.toString();
	}

	Data.Notice notice(String id) {
		// A linear scan over the server's notices; it returns null when no notice has the id.
		for (Data.Notice n : server.data().notices()) {
			if (n.getId().equals(id)) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void aParentOpensAClassNoticeWhichIsMarkedReadAndCommentsOnIt() {
		logIn("13800000003", "parent123");
		push("class", "9", "旧通知", "早先的通知", "2024-08-01 08:00:00");
		// Id 2 is lower than 9 but has the later time, so it lists first: the order follows the
		// time, not the id.
		push("class", "2", "家长会", "本班将于9月6日召开家长会", "2024-09-02 16:30:00");
		Info info = open("t_classmessage", "班级通知");
		// 新的在前，都未读
		assertEquals("[家长会, 旧通知]", titles(list(info)));
		// image_state is the unread marker on a row.
		assertEquals(View.VISIBLE, list(info).getChildAt(0).findViewById(R.id.image_state).getVisibility());

		tap(info, 0);
		assertEquals("家长会", ((TextView) info.findViewById(R.id.datails_title)).getText().toString());
		assertEquals("本班将于9月6日召开家长会", ((TextView) info.findViewById(R.id.datails_body)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.adapter_details).getVisibility());
		// For a parent the read-list button has no text; the teacher in the next test sees 查看已阅
		// there.
		assertEquals("", ((TextView) info.findViewById(R.id.transform)).getText().toString());
		// The local row for notice 2 ends in 1 once it has been opened.
		assertTrue(messages("t_classmessage").contains("2|家长会|1"));
		// The server also records the parent as a reader.
		await(() -> notice("2").getReaders().contains("oid13800000003"), 10000);

		((EditText) info.findViewById(R.id.comments_edit)).setText("收到，准时参加");
		assertEquals(View.VISIBLE, info.findViewById(R.id.comments).getVisibility());
		click(info, R.id.comments_send);
		// The 回帖成功！ toast signals that the comment reached the server.
		await(() -> "回帖成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("收到，准时参加", notice("2").getComments().get(0).getContent());

		click(info, R.id.back);
		assertEquals(View.VISIBLE, info.findViewById(R.id.adapter_list).getVisibility());
		// After back, the unread marker of the opened notice is gone.
		assertEquals(View.GONE, list(info).getChildAt(0).findViewById(R.id.image_state).getVisibility());
	}

	@Test
	public void staffGetTheReadListOnlyWithContactsLoaded() {
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		push("class", "2", "家长会", "本班将于9月6日召开家长会", "2024-09-02 16:30:00");
		// Clears the flag after login, so the screen behaves as if the contacts had never been
		// loaded.
		prefs().edit().putBoolean("firstloadfirend", false).commit();
		Info info = open("t_classmessage", "班级通知");
		tap(info, 0);
		await(() -> notice("2").getReaders().contains("oid13800000002"), 10000);
		assertEquals("查看已阅", ((TextView) info.findViewById(R.id.transform)).getText().toString());
		click(info, R.id.transform);
		// Without contacts, the read list is refused with a toast and no activity starts.
		assertEquals("您还没有获取好友列表，请获取后在进入", ShadowToast.getTextOfLatestToast());

		prefs().edit().putBoolean("firstloadfirend", true).commit();
		click(info, R.id.back);
		// Back returns to the list, and a tap reopens the details with the flag now set.
		tap(info, 0);
		// Drops earlier started activities, so nextStarted returns the read-list intent.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(info, R.id.transform);
		Intent readed = nextStarted(10000);
		assertEquals(ReadedActivity.class.getName(), readed.getComponent().getClassName());
		// The messageid is the table name without its t_ prefix plus the notice id: t_classmessage
		// and 2 give classmessage2.
		assertEquals("classmessage2", readed.getStringExtra("messageid"));
		assertEquals("班级通知", readed.getStringExtra("title"));
		// 服务器的已阅名单（老师打开时已记为已阅）存于该键下
		assertEquals("{\"msg\":[{\"useropenid\":\"oid13800000002\"}]}", prefs().getString("classmessage2", ""));
	}

	@Test
	public void aSwipeEitherWayRemovesTheRow() {
		push("school", "1", "开学通知", "9月1日开学", "2024-08-25 09:00:00");
		push("school", "5", "放假通知", "国庆放假", "2024-09-28 09:00:00");
		Info info = open("t_schoolmessage", "园所公告");
		ListView list = list(info);
		// The width is read once; each swipe spans from 10% to 90% of it.
		int w = list.getWidth();
		swipe(list, 0, w * 0.1f, w * 0.9f);
		// The first swipe removes row 0, the later notice 放假通知, which leaves 开学通知.
		assertEquals("[开学通知]", titles(list));
		swipe(list, 0, w * 0.9f, w * 0.1f);
		assertEquals(0, list.getCount());
		// Two entries remain in the table, each with all three fields empty.
		assertEquals("[||, ||]", messages("t_schoolmessage").toString());
	}
}
