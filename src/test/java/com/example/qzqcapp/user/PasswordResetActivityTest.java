/*
 * Robolectric tests for password reset: asking for a texted code, checking it, and setting a new
 * password against the stub server. The screen has two panels, and a correct code hides the
 * verification panel and shows the new-password panel. A successful change sends the user to
 * LoginActivity. The tests also cover the input checks, the three-minute limit on new codes, the
 * server refusing a wrong code, and a phone with no account.
 */
package com.example.qzqcapp.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PasswordResetActivityTest extends AppTest {

	@Test
	public void passwordChangedFromMyPageThenTheOldFailsAndTheNewLogsIn() {
		logIn("13800000003", "parent123");
		nextStarted(1000);
		UserActivity me = launch(UserActivity.class);
		click(me, R.id.user_passwordreset);
		// Built through a controller so the same instance can be stopped and restarted while the
		// user is away reading the text message.
		ActivityController<PasswordResetActivity> c = Robolectric.buildActivity(PasswordResetActivity.class, nextStarted(1000)).setup();
		PasswordResetActivity reset = c.get();
		// fetchCode types the phone, presses the code button and returns the code the stub server
		// sent, which the test then types back.
		String code = fetchCode(reset, R.id.user_phone, R.id.user_b_auth_code, "13800000003");
		// the user reads the texted code in another app and comes back to the same screen
		c.pause().stop().restart().start().resume();
		assertFalse(reset.isFinishing());
		type(reset, R.id.user_auth_code, code);
		click(reset, R.id.user_verification);
		assertEquals(View.GONE, reset.findViewById(R.id.user_setverification).getVisibility());
		assertEquals(View.VISIBLE, reset.findViewById(R.id.user_setnewpassword).getVisibility());
		type(reset, R.id.user_password, "newpass8");
		type(reset, R.id.user_repeat_password, "newpass8");
		click(reset, R.id.user_change_password);

		Intent next = nextStarted(10000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("密码更新成功，重新登陆！", ShadowToast.getTextOfLatestToast());
		// After a successful change the "firstdialog" preference is false, and the new password is
		// what the server now holds.
		assertFalse(prefs().getBoolean("firstdialog", true));
		assertEquals("newpass8", server.data().account("13800000003").getPassword());

		// the login screen offers the remembered old password, which now fails
		LoginActivity login = launch(LoginActivity.class, next);
		// The login screen still fills in the old remembered password, so the first login attempt
		// must fail with "密码错误!".
		assertEquals("parent123", ((EditText) login.findViewById(R.id.et_qqPwd)).getText().toString());
		click(login, R.id.btn_login);
		await(() -> "密码错误!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		logIn("13800000003", "newpass8");
		// Logging in with the new password stores the account's openid, which is "oid" followed by
		// the phone number.
		assertEquals("oid13800000003", prefs().getString("openid", ""));
		assertEquals(FirstActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
	}

	@Test
	public void badPhoneWrongCodeEarlyRequestAndMismatchedPasswordsAreRefused() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.forgot_password);
		PasswordResetActivity reset = launch(PasswordResetActivity.class, nextStarted(1000));
		// The code button checks its input in this order: an empty phone is refused, then a
		// 10-digit number is refused as malformed.
		click(reset, R.id.user_b_auth_code);
		assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.user_phone, "1380000000");
		click(reset, R.id.user_b_auth_code);
		assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());

		String code = fetchCode(reset, R.id.user_phone, R.id.user_b_auth_code, "13800000003");
		// An empty code gets its own message; a wrong code (the real one with an extra 9) keeps
		// the new-password panel hidden.
		click(reset, R.id.user_verification);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.user_auth_code, code + "9");
		click(reset, R.id.user_verification);
		assertEquals("验证码填写不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, reset.findViewById(R.id.user_setnewpassword).getVisibility());

		// within the three minutes no new code is sent and the old one is not shown; then the button is back
		click(reset, R.id.user_b_auth_code);
		// The repeat request is refused, and the server still holds the first code, so no new code
		// was sent.
		assertEquals("距离上次申请还没有超过3分钟，请使用之前的验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(code, server.data().code("13800000003"));
		// 181 seconds is just past the three-minute wait, after which the button text returns to
		// "重新验证".
		ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
		assertEquals("重新验证", ((Button) reset.findViewById(R.id.user_b_auth_code)).getText().toString());

		type(reset, R.id.user_auth_code, code);
		click(reset, R.id.user_verification);
		type(reset, R.id.user_password, "newpass8");
		type(reset, R.id.user_repeat_password, "newpass9");
		click(reset, R.id.user_change_password);
		assertEquals("两次输入密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// A mismatch clears both password fields, so the user has to type both again.
		assertEquals("", text(reset, R.id.user_password));
		assertEquals("", text(reset, R.id.user_repeat_password));
		// Settling first gives any request that might have been sent time to land, so the
		// unchanged password below shows that none changed it.
		settle(300);
		assertEquals("parent123", server.data().account("13800000003").getPassword());
		// the server itself changes no password without the code it sent
		assertEquals("{\"msg\":\"error\"}", HttpURLTools.HttpPostServer(reset.getString(R.string.centerfirst)
				+ reset.getString(R.string.update_password), "json",
				"{\"mobilephone\":\"13800000003\",\"password\":\"newpass8\",\"auth_code\":\"" + code + "9\"}"));
		assertEquals("parent123", server.data().account("13800000003").getPassword());
	}

	@Test
	public void changeForAPhoneWithoutAnAccountIsRefused() {
		// The "toavtivity" extra names LoginActivity as the screen this reset was opened from.
		PasswordResetActivity reset = launch(PasswordResetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PasswordResetActivity.class)
						.putExtra("toavtivity", "LoginActivity"));
		// 13900000003 has no account on the stub server, yet a code is still sent and accepted for
		// it; only the password change is refused.
		type(reset, R.id.user_auth_code, fetchCode(reset, R.id.user_phone, R.id.user_b_auth_code, "13900000003"));
		click(reset, R.id.user_verification);
		type(reset, R.id.user_password, "newpass8");
		type(reset, R.id.user_repeat_password, "newpass8");
		click(reset, R.id.user_change_password);
		await(() -> "密码出错，请重试！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The refusal leaves the screen open so the user can try again.
		assertFalse(reset.isFinishing());
	}
}
