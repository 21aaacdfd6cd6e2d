/*
 * Tests the read list of a notice, which is built from a JSON reader list stored under the
 * messageid preference key and the loaded contacts. A member whose openid appears in msg is
 * grouped under 已阅, and every other member is grouped under 未阅. An empty list, or no stored key,
 * puts everyone under 未阅. Opening a member shows their details.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ReadedActivityTest extends AppTest {

	/**
	 * The messageid is also the preferences key from which the screen reads the reader list.
	 */
	static ReadedActivity readList(String messageid) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ReadedActivity.class);
		in.putExtra("title", "班级通知");
		in.putExtra("messageid", messageid);
		return launch(ReadedActivity.class, in);
	}

	/** The names in group 0 (已阅) and group 1 (未阅). */
	static String groups(ReadedActivity a) {
		// Joins the two group strings with no separator, for example 已阅[...] followed by 未阅[...].
		return String.join("", groups(a.getExpandableListAdapter()));
	}

	@Test
	public void readAndUnreadMembersAndAMembersDetails() {
		logIn("13800000002", "teacher123");
		await(() -> prefs().getBoolean("firstloadfirend", false), 10000);
		// classmessage2 lists the parent as a reader and classmessage7 lists no one; classmessage9
		// is never stored.
		prefs().edit().putString("classmessage2", "{\"msg\":[{\"useropenid\":\"oid13800000003\"}]}")
				.putString("classmessage7", "{\"msg\":[]}").commit();
		ReadedActivity a = readList("classmessage2");
		assertEquals("班级通知阅览表", title(a));
		// The parent is shown by the child's name; 王芳 is the only other listed member and has not
		// read the notice.
		assertEquals("已阅[家长:张小明]未阅[老师:王芳]", groups(a));

		// Opens the first read member, whose details show the child's name, type and phone.
		openChild(a.getExpandableListView(), 0, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.adapter_details).getVisibility());
		assertEquals("张小明", ((TextView) a.findViewById(R.id.datails_childname)).getText().toString());
		assertEquals("学生", ((TextView) a.findViewById(R.id.datails_usertype)).getText().toString());
		assertEquals("13800000003", ((TextView) a.findViewById(R.id.datails_mobilephone)).getText().toString());

		// 无人已阅：全部未阅
		assertEquals("已阅[]未阅[老师:王芳, 家长:张小明]", groups(readList("classmessage7")));
		// 未存已阅表：同样全部未阅
		assertEquals("已阅[]未阅[老师:王芳, 家长:张小明]", groups(readList("classmessage9")));
	}
}
