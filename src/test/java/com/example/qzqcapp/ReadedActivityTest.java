package com.example.qzqcapp;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.database.DBManager;
import com.example.qzqcapp.edit.ClassReleaseActivity;
import com.example.qzqcapp.edit.ClassReleaseActivityTest;
import com.example.stubserver.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.example.baidupush.PushMessageReceiverTest.push;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadedActivityTest extends AppTest {

	static ReadedActivity readList(String messageid) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ReadedActivity.class);
		in.putExtra("title", "班级通知");
		in.putExtra("messageid", messageid);
		return launch(ReadedActivity.class, in);
	}

	/** The names in group 0 (已阅) and group 1 (未阅). */
	static String groups(ReadedActivity a) {
		ExpandableListAdapter adapter = a.getExpandableListAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			List<String> names = new ArrayList<String>();
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				names.add(((Map<?, ?>) adapter.getChild(g, c)).get("child").toString());
			}
			out.add(names);
		}
		return ((Map<?, ?>) adapter.getGroup(0)).get("group") + "" + out.get(0) + ((Map<?, ?>) adapter.getGroup(1)).get("group") + out.get(1);
	}

	@Test
	public void readAndUnreadMembersAndAMembersDetails() {
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		prefs().edit().putString("classmessage2", "{\"msg\":[{\"useropenid\":\"oid13800000003\"}]}")
				.putString("classmessage7", "{\"msg\":[]}").commit();
		ReadedActivity a = readList("classmessage2");
		assertEquals("班级通知阅览表", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("已阅[家长:张小明]未阅[老师:王芳]", groups(a));

		ExpandableListView elv = a.getExpandableListView();
		elv.expandGroup(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		elv.performItemClick(elv.getChildAt(flat), flat, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.adapter_details).getVisibility());
		assertEquals("张小明", ((TextView) a.findViewById(R.id.datails_childname)).getText().toString());
		assertEquals("学生", ((TextView) a.findViewById(R.id.datails_usertype)).getText().toString());
		assertEquals("13800000003", ((TextView) a.findViewById(R.id.datails_mobilephone)).getText().toString());

		// 无人已阅：全部未阅
		assertEquals("已阅[]未阅[老师:王芳, 家长:张小明]", groups(readList("classmessage7")));
	}

	/** Another phone: the app's data as after a fresh install (once this phone's background work has ended). */
	static void otherPhone() {
		settle(1500);
		prefs().edit().clear().commit();
		new File(DBManager.DB_PATH, DBManager.DB_NAME).delete();
	}

	@Test
	public void aClassNoticeGoesFromTheTeacherToTheParentAndBackAsRead() {
		logIn("13800000002", "teacher123");
		ClassReleaseActivity release = ClassReleaseActivityTest.fill("9月6日", "新学期安排");
		click(release, R.id.transform);
		await(() -> "发布成功，再发一条？".equals(ClassReleaseActivityTest.dialogTitle()), 10000);
		Data.Notice n = server.data().notices().get(2);

		// 家长的手机：推送服务送来该通知，列为未读，打开并回帖
		otherPhone();
		logIn("13800000003", "parent123");
		push("class", n.getId(), n.getTitle(), n.getText(), n.getCreatetime());
		Info info = InfoTest.open("t_classmessage", "班级通知");
		assertEquals(View.VISIBLE, info.findViewById(R.id.image_state).getVisibility());
		InfoTest.tap(info, 0);
		assertEquals(n.getText(), ((TextView) info.findViewById(R.id.datails_body)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.comments).getVisibility());
		((EditText) info.findViewById(R.id.comments_edit)).setText("收到");
		click(info, R.id.comments_send);
		await(() -> "回帖成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// 老师的手机：已阅名单中有该家长
		otherPhone();
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		push("class", n.getId(), n.getTitle(), n.getText(), n.getCreatetime());
		info = InfoTest.open("t_classmessage", "班级通知");
		InfoTest.tap(info, 0);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(info, R.id.transform);
		ReadedActivity readed = launch(ReadedActivity.class, nextStarted(10000));
		assertEquals("已阅[家长:张小明]未阅[老师:王芳]", groups(readed));
		assertEquals("收到", n.getComments().get(0).getContent());
	}
}
