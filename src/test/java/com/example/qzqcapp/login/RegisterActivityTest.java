/*
 * Tests registration: fetchCode asks the server to send a code for a phone and returns the code
 * used below as the correct one. Registration goes through a chain of local checks before the
 * server is asked, and it is followed by a prompt to complete the profile. Declining the prompt
 * returns to a login screen filled with the new account, whose login reports an account with no
 * school. Other tests cover refused input, a phone that already has an account, and the
 * three-minute wait between code requests.
 */
package com.example.qzqcapp.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.Data;
import com.example.util.HttpURLTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {

	@Test
	public void newPhoneRegistersSkipsTheSchoolAndLogsInUnbound() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.btn_login_regist);
		// The screen is built from the intent the login screen started, and the controller is kept
		// so the lifecycle can be driven below.
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, nextStarted(1000)).setup();
		RegisterActivity reg = c.get();
		String code = fetchCode(reg, R.id.newUser_input, R.id.b_auth_code, "13900000001");
		// the server itself makes no account without the code it sent
		assertEquals("{\"msg\":\"error\"}", HttpURLTools.HttpPostServer(reg.getString(R.string.centerfirst)
				+ reg.getString(R.string.register), "json", "{\"mobilephone\":\"13900000001\",\"password\":\"abc123\",\"auth_code\":\"" + code + "9\"}"));
		assertNull(server.data().account("13900000001"));
		// the user reads the texted code in another app and comes back to the same screen
		c.pause().stop().restart().start().resume();
		assertFalse(reg.isFinishing());
		type(reg, R.id.newPassword_input, "abc123");
		type(reg, R.id.Confirm_input, "abc123");
		type(reg, R.id.auth_code, code);
		click(reg, R.id.registerbtn);

		AlertDialog prompt = awaitDialog("注册成功，请完善更多信息");
		Data.Account a = server.data().account("13900000001");
		assertEquals("abc123", a.getPassword());
		// The new account's openid is saved as soon as registration succeeds.
		assertEquals(a.getOpenid(), prefs().getString("openid", ""));

		// 取消: no school; the login screen follows with the new account filled in, and it logs in
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = nextStarted(1000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity again = launch(LoginActivity.class, next);
		assertEquals("13900000001", ((EditText) again.findViewById(R.id.et_qqNum)).getText().toString());
		assertEquals("abc123", ((EditText) again.findViewById(R.id.et_qqPwd)).getText().toString());
		click(again, R.id.btn_login);
		await(() -> prefs().getBoolean("firstdialog", false), 10000);
		assertEquals("账号登录成功，未绑定学校！", ShadowToast.getTextOfLatestToast());
		assertEquals(a.getOpenid(), prefs().getString("openid", ""));
		// An account bound to no school gets its phone number as nickname.
		assertEquals("13900000001", prefs().getString("nikename", ""));
		assertEquals("", prefs().getString("schoolid", ""));
		assertEquals(FirstActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void badPhoneMissingOrWrongCodeMismatchedPasswordsAndATakenPhoneAreRefused() {
		RegisterActivity reg = launch(RegisterActivity.class);
		click(reg, R.id.b_auth_code);
		assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
		// A ten-digit number starting with 2 is refused as a phone, and no code is stored for it.
		type(reg, R.id.newUser_input, "2380000000");
		click(reg, R.id.b_auth_code);
		assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(server.data().code("2380000000"));

		// With no fields filled, registration is refused before any code check.
		click(reg, R.id.registerbtn);
		assertEquals("帐号或密码没有输入，请输入完整", ShadowToast.getTextOfLatestToast());
		String code = fetchCode(reg, R.id.newUser_input, R.id.b_auth_code, "13800000001");
		type(reg, R.id.newPassword_input, "abc123");
		type(reg, R.id.Confirm_input, "abc124");
		click(reg, R.id.registerbtn);
		// The checks run in order: code present, code correct, then both passwords equal.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.auth_code, code + "9");
		click(reg, R.id.registerbtn);
		assertEquals("验证码填写不正确", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.auth_code, code);
		click(reg, R.id.registerbtn);
		assertEquals("两次输入密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// A password mismatch clears both password fields.
		assertEquals("", ((EditText) reg.findViewById(R.id.newPassword_input)).getText().toString());
		assertEquals("", ((EditText) reg.findViewById(R.id.Confirm_input)).getText().toString());

		// the phone already has an account: the server refuses, the account is untouched
		type(reg, R.id.newPassword_input, "abc123");
		type(reg, R.id.Confirm_input, "abc123");
		click(reg, R.id.registerbtn);
		await(() -> "注册失败！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The existing account's password is unchanged.
		assertEquals("admin123", server.data().account("13800000001").getPassword());
		// The progress message shows that the request was in fact sent.
		assertEquals("正在提交注册信息，请稍等……",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void codeAskedWithinThreeMinutesOfTheLastIsNotSentAgain() {
		fetchCode(launch(RegisterActivity.class), R.id.newUser_input, R.id.b_auth_code, "13900000002");
		// a new screen, its button not counting down: the three minutes still hold
		RegisterActivity reg = launch(RegisterActivity.class);
		type(reg, R.id.newUser_input, "13900000003");
		// The wait holds for a different phone on a new screen.
		click(reg, R.id.b_auth_code);
		assertEquals("距离上次申请还没有超过3分钟，请使用之前的验证码", ShadowToast.getTextOfLatestToast());
		// settle gives any request time to go through, and still no code is stored for the second
		// phone.
		settle(300);
		assertNull(server.data().code("13900000003"));
	}
}
