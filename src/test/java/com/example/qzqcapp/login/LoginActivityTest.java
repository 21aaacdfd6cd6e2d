/*
 * Tests the login screen and what a login leaves behind: the profile saved to preferences, the
 * push channel bound to the account, the class contacts table filled, and FirstActivity opened on
 * tab "0". Other tests cover local refusal of empty fields, a wrong password clearing the saved
 * credentials, the remember and auto-login boxes across new launches of the screen, the
 * show-password box, and a login that must not be held up by an avatar that cannot be fetched.
 */
package com.example.qzqcapp.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.StubServer;
import com.example.util.HttpURLTools;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

	@Test
	public void verifiedParentLogsInWithSchoolProfileDeviceAndContacts() {
		logIn("13800000003", "parent123");
		// The next started activity must be the home screen.
		Intent home = nextStarted(1000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("0", home.getStringExtra("CurrentTab"));
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());

		SharedPreferences sp = prefs();
		assertEquals("oid13800000003", sp.getString("openid", ""));
		assertEquals("parent123", sp.getString("password", ""));
		assertEquals("阳光幼儿园", sp.getString("school", ""));
		assertEquals("100101", sp.getString("classid", ""));
		assertEquals("大一班", sp.getString("class", ""));
		assertEquals("1", sp.getString("usertype", ""));
		assertEquals("张小明", sp.getString("childname", ""));
		assertEquals("东华门街道", sp.getString("street", ""));
		assertEquals("小明妈妈", sp.getString("nikename", ""));
		assertTrue(sp.getBoolean("certification", false));
		// add_device then drive_user bind the push channel to the account; the class's contacts are loaded
		await(() -> sp.getString("bpush_channelid", "x")
				.equals(server.data().account("13800000003").getDevice()), 10000);
		// At least two contact rows show that the class's contacts have been written.
		await(() -> count("t_friends") >= 2, 10000);
	}

	@Test
	public void anAvatarThatCannotBeFetchedDoesNotHoldUpTheLogin() throws Exception {
		// The request goes through the app's own HTTP helper and points the account's avatar at a
		// file the server does not have.
		HttpURLTools.HttpPostServer(StubServer.BASE + "/qzqceducenter/Oauth2/user!user_best.do?", "json",
				"{\"openid\":\"oid13800000003\",\"image\":\"" + StubServer.BASE + "/qzqceduresource/files/gone.JPEG\"}");
		File face = new File(Environment.getExternalStorageDirectory(), "qzqcdown/faceImage.JPEG");
		// The latch is released once logIn returns.
		CountDownLatch done = new CountDownLatch(1);
		// were the login to wait for the picture for good, the file is put there after 30 s so that the test ends
		new Thread(() -> {
			try {
				// If the login returns within 30 s the file is never made, so its absence below
				// shows that the failed download created nothing.
				if (!done.await(30, TimeUnit.SECONDS)) {
					face.getParentFile().mkdirs();
					face.createNewFile();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		logIn("13800000003", "parent123");
		done.countDown();
		assertFalse(face.exists());
		assertEquals(FirstActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefusedAndTheSavedPasswordCleared() {
		LoginActivity login = launch(LoginActivity.class);
		// Empty fields are refused before any request, so no progress dialog appears.
		click(login, R.id.btn_login);
		assertEquals("帐号或密码没有输入，请输入完整", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.et_qqNum, "13800000003");
		type(login, R.id.et_qqPwd, "parent12");
		// Ticking remember saves the typed password at once.
		click(login, R.id.check1);
		assertEquals("parent12", prefs().getString("password", ""));
		click(login, R.id.btn_login);
		await(() -> "密码错误!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A wrong password clears the field and every saved login value, including the openid.
		assertEquals("", ((EditText) login.findViewById(R.id.et_qqPwd)).getText().toString());
		assertEquals("", prefs().getString("username", "x"));
		assertEquals("", prefs().getString("password", "x"));
		assertFalse(prefs().getBoolean("saveInfoItem", true));
		assertFalse(prefs().getBoolean("firstdialog", false));
		assertEquals("", prefs().getString("openid", ""));
	}

	@Test
	public void rememberFillsTheFormAutoLoginLogsInAndThePasswordCanBeShown() {
		LoginActivity first = launch(LoginActivity.class);
		type(first, R.id.et_qqNum, "13800000002");
		type(first, R.id.et_qqPwd, "teacher123");
		CheckBox show = (CheckBox) first.findViewById(R.id.checkBox1);
		EditText pwd = (EditText) first.findViewById(R.id.et_qqPwd);
		// The first click shows the password and relabels the box, and the second click hides it
		// again.
		click(first, R.id.checkBox1);
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		assertEquals("隐藏密码", show.getText().toString());
		click(first, R.id.checkBox1);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("显示密码", show.getText().toString());
		// Ticking remember stores the account for the next launch.
		click(first, R.id.check1);

		// remembered only: the form is filled, nothing is sent
		LoginActivity second = launch(LoginActivity.class);
		assertEquals("13800000002", ((EditText) second.findViewById(R.id.et_qqNum)).getText().toString());
		assertEquals("teacher123", ((EditText) second.findViewById(R.id.et_qqPwd)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(prefs().getBoolean("AutoLogin", false));
		// Ticking auto-login makes the next launch of the screen log in by itself.
		click(second, R.id.check2);

		// remembered with auto login: opening the screen logs in
		LoginActivity third = launch(LoginActivity.class);
		await(() -> prefs().getBoolean("firstdialog", false), 10000);
		assertEquals("oid13800000002", prefs().getString("openid", ""));
		assertEquals("李静", prefs().getString("realname", ""));
		assertEquals(FirstActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
		// After the auto-login the login screen finishes itself.
		assertTrue(third.isFinishing());
		// auto login unticked, the password still remembered: the next start does not log in
		click(third, R.id.check2);
		assertFalse(prefs().getBoolean("AutoLogin", true));
	}
}
