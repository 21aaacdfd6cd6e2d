package com.example.qzqcapp.edit;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.Data.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PublishedActivityTest extends AppTest {

	@Test
	public void aParentPostsToTheClassRingAndTheSchoolRingFromTheMorePopup() {
		logIn("13800000003", "parent123");
		Intent home = nextStarted(2000);
		String[][] rings = { { "班级圈", "class", "100101" }, { "园所圈", "school", "" } };
		for (int i = 0; i < rings.length; i++) {
			FirstActivity first = launch(FirstActivity.class, home);
			first.getTabWidget().getChildAt(2).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(i == 0 ? R.id.more_class_ring : R.id.more_school_ring).performClick();
			PublishedActivity a = launch(PublishedActivity.class, nextStarted(1000));
			assertEquals(rings[i][0], ((TextView) a.findViewById(R.id.title)).getText().toString());

			click(a, R.id.transform);
			assertEquals("请将您要发布的信息填写完整", ShadowToast.getTextOfLatestToast());
			((EditText) a.findViewById(R.id.posting_title)).setText("春游");
			((EditText) a.findViewById(R.id.posting_content)).setText("周五去公园" + i);
			click(a, R.id.transform);
			String sent = rings[i][0] + "发送成功";
			await(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000);
			Post post = server.data().posts().get(i);
			assertEquals(rings[i][1] + "|1001|" + rings[i][2] + "|oid13800000003|春游|周五去公园" + i,
					String.join("|", post.getKind(), post.getSchoolid(), post.getClassid(), post.getOpenid(),
							post.getTitle(), post.getContent()));
			assertEquals("0", nextStarted(1000).getStringExtra("CurrentTab"));
		}
	}
}
