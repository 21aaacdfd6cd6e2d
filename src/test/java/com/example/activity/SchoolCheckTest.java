/*
 * Tests UserActivity.iflogin against the school answers of StubServer: pending, approved, not
 * bound, refused and unreachable. Server state is switched by posting to its school_pass_true and
 * school_pass_false endpoints with HttpPostServer, and results are read from dialogs, toasts and
 * the userdata prefs.
 */
package com.example.activity;

import android.content.DialogInterface;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.login.RegisterSchoolActivity;
import com.example.util.HttpURLTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SchoolCheckTest extends AppTest {

	/**
	 * Base address of the school service on the local StubServer, port 7070.
	 */
	static final String SCHOOL = "http://127.0.0.1:7070/qzqceduschool/Oauth2/";

	@Test
	public void pendingParentIsToldToWaitThenPassesOnceApproved() {
		logIn("13800000004", "parent123");
		UserActivity me = launch(UserActivity.class);
		// This account is still pending, so iflogin returns false and the wait dialog follows.
		assertFalse(me.iflogin());
		awaitDialog("您还没有通过验证，请联系验证人？");
		assertFalse(prefs().getBoolean("certification", false));

		// Approves the openid on the server; HttpPostServer blocks on the test thread until
		// answered.
		HttpURLTools.HttpPostServer(SCHOOL + "school!school_pass_true.do?", "openid", "oid13800000004");
		prefs().edit().putString("class", "正在验证：大一班").commit();
		me.iflogin();
		await(() -> prefs().getBoolean("certification", false), 10000);
		assertEquals("学校验证通过！", ShadowToast.getTextOfLatestToast());
		assertEquals("2", prefs().getString("status", ""));
		// The class loses its "正在验证：" prefix once approval arrives.
		assertEquals("大一班", prefs().getString("class", ""));
		assertTrue(me.iflogin());
	}

	@Test
	public void unboundRefusedAndUnreachableAnswers() {
		// firstdialog marks a login, here with an openid the server has no school for.
		prefs().edit().putBoolean("firstdialog", true).putString("openid", "oid-not-bound").commit();
		UserActivity me = launch(UserActivity.class);
		me.iflogin();
		awaitDialog("您还没有绑定学校，请先绑定学校？");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button opens RegisterSchoolActivity.
		assertEquals(RegisterSchoolActivity.class.getName(), nextStarted(2000).getComponent().getClassName());

		HttpURLTools.HttpPostServer(SCHOOL + "school!school_pass_false.do?", "openid", "oid13800000004");
		prefs().edit().putString("openid", "oid13800000004").commit();
		me = launch(UserActivity.class);
		me.iflogin();
		await(() -> "审核被驳回！".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// With the server stopped, the request fails and certification must stay false.
		server.stop();
		me.iflogin();
		await(() -> "URL验证失败！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertFalse(prefs().getBoolean("certification", false));
	}

}
