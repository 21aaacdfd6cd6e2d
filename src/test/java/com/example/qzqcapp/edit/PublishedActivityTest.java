/*
 * Tests posting to the class ring or the school ring, where the "title" extra chooses which one.
 * post fills a fixed title and the given content, presses transform, waits for the success toast
 * that starts with the screen's title, checks that the home screen starts on tab "0", and returns
 * the last stored post's fields joined by "|".
 */
package com.example.qzqcapp.edit;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.mode.MyListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.stubserver.Data.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class PublishedActivityTest extends AppTest {

	static PublishedActivity open(String title) {
		return launch(PublishedActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishedActivity.class).putExtra("title", title));
	}

	String post(PublishedActivity a, String content) {
		((EditText) a.findViewById(R.id.posting_title)).setText("春游");
		((EditText) a.findViewById(R.id.posting_content)).setText(content);
		click(a, R.id.transform);
		// The success toast is the screen's title followed by 发送成功, so it differs between the two
		// rings.
		String sent = title(a) + "发送成功";
		await(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000);
		Post post = server.data().posts().get(server.data().posts().size() - 1);
		assertEquals("0", nextStarted(1000).getStringExtra("CurrentTab"));
		return String.join("|", post.getKind(), post.getSchoolid(), post.getClassid(), post.getOpenid(),
				post.getTitle(), post.getContent());
	}

	@Test
	public void aParentPostsToTheClassRingAndTheSchoolRing() {
		logIn("13800000003", "parent123");
		PublishedActivity a = open("班级圈");
		assertEquals(View.GONE, a.findViewById(R.id.public_spinner).getVisibility());
		click(a, R.id.transform);
		// Empty fields are refused locally, before anything is sent.
		assertEquals("请将您要发布的信息填写完整", ShadowToast.getTextOfLatestToast());
		assertEquals("class|1001|100101|oid13800000003|春游|周五去公园", post(a, "周五去公园"));
		// A school ring post has no class id, which leaves the third field empty.
		assertEquals("school|1001||oid13800000003|春游|全园运动会", post(open("园所圈"), "全园运动会"));
	}

	@Test
	public void anAdminPicksTheClassOfAClassRingPost() {
		logIn("13800000001", "admin123");
		PublishedActivity a = open("班级圈");
		assertEquals(View.VISIBLE, a.findViewById(R.id.public_spinner).getVisibility());
		Spinner classes = (Spinner) a.findViewById(R.id.public_classsid);
		// More than two entries are needed for position 2 to exist. The expected id is read from
		// the picked item rather than written in.
		await(() -> classes.getAdapter() != null && classes.getAdapter().getCount() > 2, 10000);
		classes.setSelection(2);
		String classid = ((MyListItem) classes.getSelectedItem()).getPcode();
		assertEquals("class|1001|" + classid + "|oid13800000001|春游|开放日", post(a, "开放日"));
	}
}
