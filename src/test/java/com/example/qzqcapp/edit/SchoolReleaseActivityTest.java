/*
 * Tests the school-notice screen, which uses the school_inform_sms templates and has no class.
 * fill waits for the templates from login and then types the time and content. One test checks the
 * stored notice and another checks the refusals and failure toasts. answering runs steps while
 * another HTTP server answers on the stopped server's address with a fixed body, and
 * ClassReleaseActivityTest reuses it.
 */
package com.example.qzqcapp.edit;

import android.widget.EditText;
import android.widget.TextView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.stubserver.Data;
import com.example.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.example.qzqcapp.edit.ClassReleaseActivityTest.dialogTitle;
import static com.example.qzqcapp.edit.ClassReleaseActivityTest.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SchoolReleaseActivityTest extends AppTest {

	static SchoolReleaseActivity fill(String time, String content) {
		// The templates reach the preferences asynchronously after login.
		await(() -> prefs().getString("school_inform_sms", "").length() > 0, 10000);
		SchoolReleaseActivity a = launch(SchoolReleaseActivity.class);
		((EditText) a.findViewById(R.id.public_time_title)).setText(time);
		((EditText) a.findViewById(R.id.public_body)).setText(content);
		return a;
	}

	@Test
	public void anAdminPublishesASchoolNoticeFromATemplate() {
		logIn("13800000001", "admin123");
		SchoolReleaseActivity a = fill("10月1日", "国庆联欢会");
		assertEquals("发布园所公告", title(a));
		assertEquals("举行", ((TextView) a.findViewById(R.id.public_text2)).getText().toString());
		click(a, R.id.transform);
		await(() -> "发布成功，再发一条？".equals(dialogTitle()), 10000);
		// Index 2 is the first notice after the two the server already holds.
		Data.Notice n = server.data().notices().get(2);
		assertEquals("school 活动通知 各位家长：本园将于10月1日举行国庆联欢会，欢迎参加。",
				n.getKind() + " " + n.getTitle() + " " + n.getText());
	}

	@Test
	public void emptyFieldsAreRefusedAndAFailedSendIsSaid() throws Exception {
		logIn("13800000001", "admin123");
		SchoolReleaseActivity a = fill("10月1日", "");
		click(a, R.id.transform);
		assertEquals("请将您要发布的信息填写完整", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.public_body)).setText("国庆联欢会");
		// With the server stopped the send fails, and the button must be clickable again
		// afterwards.
		server.stop();
		click(a, R.id.transform);
		await(() -> "园所公告发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(a.findViewById(R.id.transform).isClickable());

		// 服务器答了成功、超时、error以外的内容
		answering("{\"msg\":\"busy\"}", () -> {
			ShadowToast.reset();
			click(a, R.id.transform);
			await(() -> "园所公告发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
			assertTrue(a.findViewById(R.id.transform).isClickable());
		});
		server = StubServer.start();
	}

	/** Runs the steps with a server in the stopped stand-in's place that answers every request with the body. */
	static void answering(String body, Runnable steps) throws Exception {
		// It binds the same host and port as StubServer, so it can only start after server.stop().
		// The app's requests reach it unchanged.
		HttpServer other = HttpServer.create(new InetSocketAddress(StubServer.HOST, StubServer.PORT), 0);
		other.createContext("/", ex -> {
			// body.length() counts chars, which equals the byte count only for ASCII bodies such
			// as the one passed here.
			ex.sendResponseHeaders(200, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		other.start();
		try {
			steps.run();
		} finally {
			// Stopping in finally frees the port even if an assertion fails, so the caller can
			// start its server there again.
			other.stop(0);
		}
	}

	@Test
	public void templatesWithoutBothMarkersOrEndingWithOneShowTheirTexts() {
		prefs().edit().putString("school_inform_sms", "[{id:1,type:停水,sms:明天停水},"
				+ "{id:2,type:提醒,sms:'8-9点：datetime，context'}]").commit();
		SchoolReleaseActivity a = launch(SchoolReleaseActivity.class);
		assertEquals(Arrays.asList("明天停水", "", ""), labels(a, 0));
		assertEquals(Arrays.asList("8-9点：", "，", ""), labels(a, 1));
	}
}
