/*
 * Drives the class-notice screen under Robolectric against the HTTP server held in the inherited
 * server field. fill waits until login has stored the class_inform_sms templates and the class
 * spinner has an adapter, then launches the screen and types the time and content that go into the
 * template's gaps. The tests check the label texts cut from a template, the notice the server
 * stores, refusal of empty fields, and the failure toast when the server's reply is not a success.
 * labels and dialogTitle are reused by SchoolReleaseActivityTest.
 */
package com.example.qzqcapp.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.stubserver.Data;
import com.example.stubserver.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ClassReleaseActivityTest extends AppTest {

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Picks a spinner entry as the user does. */
	static void pick(ClassReleaseActivity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		// Idling the main looper runs the queued selection callback, so the activity has reacted
		// to the pick before the caller reads any view.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen with the templates login fetched, waits for the class list and fills in the first template. */
	public static ClassReleaseActivity fill(String time, String content) {
		// The templates reach the preferences asynchronously after login, so launching earlier
		// would leave the template spinner with nothing to show.
		await(() -> prefs().getString("class_inform_sms", "").length() > 0, 10000);
		ClassReleaseActivity a = launch(ClassReleaseActivity.class);
		// The class list comes from a separate request, and a set adapter shows that its reply has
		// been handled.
		await(() -> ((Spinner) a.findViewById(R.id.public_classsid)).getAdapter() != null, 10000);
		((EditText) a.findViewById(R.id.public_time_title)).setText(time);
		((EditText) a.findViewById(R.id.public_body)).setText(content);
		return a;
	}

	@Test
	public void aTeacherPublishesAClassNoticeFromATemplate() {
		logIn("13800000002", "teacher123");
		ClassReleaseActivity a = fill("9月6日", "新学期安排");
		// A teacher's class comes from the login profile, so the class picker stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.public_spinner).getVisibility());
		assertEquals("各位家长：本班将于", text(a.findViewById(R.id.public_text1)));
		assertEquals("召开家长会，内容为", text(a.findViewById(R.id.public_text2)));
		assertEquals("，请准时到场。", text(a.findViewById(R.id.public_text3)));
		click(a, R.id.transform);
		await(() -> "发布成功，再发一条？".equals(dialogTitle()), 10000);
		List<Data.Notice> notices = server.data().notices();
		Data.Notice n = notices.get(notices.size() - 1);
		// The stored text is the three labels with the time inserted after the first and the
		// content after the second.
		assertEquals("class 100101 家长会 各位家长：本班将于9月6日召开家长会，内容为新学期安排，请准时到场。",
				n.getKind() + " " + n.getClassid() + " " + n.getTitle() + " " + n.getText());
	}

	@Test
	public void anAdminPicksTheClassAndThePlaceholderIsRefusedByTheServer() throws Exception {
		logIn("13800000001", "admin123");
		ClassReleaseActivity a = fill("9月6日", "新学期安排");
		assertEquals(View.VISIBLE, a.findViewById(R.id.public_spinner).getVisibility());
		click(a, R.id.transform);
		// With no class chosen, the admin's spinner still sends its first entry, and the server
		// refuses it.
		await(() -> "班级通知发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The server already holds two notices, so a count of 2 shows that the refused send added
		// nothing.
		assertEquals(2, server.data().notices().size());

		// Position 2 is the class checked by name on the next line, and its id 100102 is what the
		// server stores.
		pick(a, R.id.public_classsid, 2);
		assertEquals("小一班", text(((Spinner) a.findViewById(R.id.public_classsid)).getSelectedView()));
		click(a, R.id.transform);
		await(() -> "发布成功，再发一条？".equals(dialogTitle()), 10000);
		assertEquals("100102", server.data().notices().get(2).getClassid());

		// 服务器答了成功、超时、error以外的内容
		server.stop();
		SchoolReleaseActivityTest.answering("{\"msg\":\"busy\"}", () -> {
			// The earlier failure toast is cleared, otherwise the await below would pass on it at
			// once.
			ShadowToast.reset();
			click(a, R.id.transform);
			await(() -> "班级通知发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
		});
		server = StubServer.start();
	}

	/** The three label texts shown once the template at the position is picked. */
	static List<String> labels(Activity a, int position) {
		((Spinner) a.findViewById(R.id.public_smsid)).setSelection(position);
		// Idling lets the selection listener split the picked template into the three labels
		// before they are read.
		ShadowLooper.idleMainLooper();
		return Arrays.asList(text(a, R.id.public_text1), text(a, R.id.public_text2), text(a, R.id.public_text3));
	}

	@Test
	public void templatesWithoutBothMarkersOrEndingWithOneShowTheirTexts() {
		// The first template has no marker, so its whole text goes to the first label. The second
		// has context before datetime, so it splits into the text before context, the text between
		// the markers, and an empty third label because it ends with datetime.
		prefs().edit().putString("class_inform_sms", "[{id:1,type:停水,sms:明天停水},"
				+ "{id:2,type:提醒,sms:'请带水杯：context，时间：datetime'}]").commit();
		ClassReleaseActivity a = launch(ClassReleaseActivity.class);
		assertEquals(Arrays.asList("明天停水", "", ""), labels(a, 0));
		assertEquals(Arrays.asList("请带水杯：", "，时间：", ""), labels(a, 1));
	}

	@Test
	public void emptyFieldsAreRefused() {
		logIn("13800000002", "teacher123");
		ClassReleaseActivity a = fill("", "");
		// 第二个模板以context开头：内容填在public_time_body
		pick(a, R.id.public_smsid, 1);
		// Here the content field is public_time_body, and the text between the markers lands in
		// the second label.
		assertEquals(View.VISIBLE, a.findViewById(R.id.public_time_body).getVisibility());
		assertEquals("，时间：", text(a.findViewById(R.id.public_text2)));
		((EditText) a.findViewById(R.id.public_time_title)).setText("明天");
		click(a, R.id.transform);
		assertEquals("请讲您要发布的信息填写完整", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.data().notices().size());
	}

	/** The title of the latest dialog shown, or null. */
	public static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null title into the text "null", so only a missing dialog gives
		// null.
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}
}
