/*
 * Robolectric tests for the screen where a user fills in profile details: each test fills fields
 * and spinners, submits, and then checks the stub server's account record and the app's shared
 * preferences. Two tests start from a logged-in parent and reach the screen through the user page.
 * The third starts from a fresh registration that holds only an openid. The second test drives the
 * activity through an ActivityController so the lifecycle can be paused and resumed while the
 * request is in flight.
 */
package com.example.qzqcapp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.example.mode.MyListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.UserActivity;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class RegisterInfoActivityTest extends AppTest {

	/**
	 * Setting a Spinner selection only posts the item-selected callback to the main looper, so the
	 * looper is idled here to make the screen react before the next step reads or submits the
	 * form.
	 */
	private static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Goes through the user page's info button and launches the screen from the intent that click
	 * started, so the activity gets whatever extras the real navigation adds.
	 */
	private RegisterInfoActivity openFromMyPage() {
		UserActivity me = launch(UserActivity.class);
		click(me, R.id.user_info);
		return launch(RegisterInfoActivity.class, nextStarted(1000));
	}

	@Test
	public void detailsAreSubmittedAndReadBackIntoThePrefs() {
		logIn("13800000003", "parent123");
		// Consumes the activity start that logging in produces, so the next nextStarted call sees
		// the start made by the user page.
		nextStarted(1000);
		RegisterInfoActivity info = openFromMyPage();
		type(info, R.id.info_nikename, "明明妈");
		type(info, R.id.info_birth, "2019-3-8");
		type(info, R.id.info_QQ, "123456");
		type(info, R.id.info_email, "zl@example.com");
		type(info, R.id.info_expand, "INV1");
		type(info, R.id.info_address, "东华门大街1号");
		type(info, R.id.info_code, "100010");
		// Position 1 of the gender spinner is the entry whose name is expected back on the server
		// as "公主", and province position 1 as "北京市".
		select(info, R.id.info_gender, 1);
		select(info, R.id.province, 1);
		click(info, R.id.info_perfect);

		// The success dialog is awaited before the server is read, so the submitted details have
		// reached the stub server by the time they are compared.
		AlertDialog done = awaitDialog("恭喜您，已经完善信息，您将的到我们更好的服务！");
		Data.Account a = server.data().account("13800000003");
		assertEquals("公主", a.getDetail("childgender"));
		assertEquals("明明妈", a.getDetail("nikename"));
		assertEquals("2019-3-8", a.getDetail("birthday"));
		assertEquals("zl@example.com", a.getDetail("email"));
		assertEquals("INV1", a.getDetail("invitecode"));
		assertEquals("北京市", a.getDetail("resideprovince"));

		// Only confirming the dialog moves on: it starts the home screen on tab "4", and the
		// preferences checked below hold the submitted values, read back as the test name says.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent home = nextStarted(10000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("4", home.getStringExtra("CurrentTab"));
		assertEquals("明明妈", prefs().getString("nikename", ""));
		assertEquals("2019-3-8", prefs().getString("birth", ""));
		assertEquals("zl@example.com", prefs().getString("email", ""));
		assertEquals("123456", prefs().getString("QQ", ""));
		assertEquals("100010", prefs().getString("code", ""));
		assertEquals("东华门大街1号", prefs().getString("address", ""));
		assertEquals("北京市", prefs().getString("home_province", ""));

		// opened again, the screen shows what was saved, the chosen gender first, no invite code field
		RegisterInfoActivity again = openFromMyPage();
		assertEquals("明明妈", ((EditText) again.findViewById(R.id.info_nikename)).getText().toString());
		assertEquals("公主", ((MyListItem) ((Spinner) again.findViewById(R.id.info_gender)).getItemAtPosition(0)).getName());
		assertEquals(View.GONE, again.findViewById(R.id.info_if_expand).getVisibility());
	}

	@Test
	public void aBadEmailIsRefusedAndABlankBirthdayStillLetsTheRestBeSaved() {
		logIn("13800000003", "parent123");
		nextStarted(1000);
		click(launch(UserActivity.class), R.id.user_info);
		// Built with a controller instead of launch so that the test can stop and restart this
		// same instance while the save request is pending.
		ActivityController<RegisterInfoActivity> c = Robolectric.buildActivity(RegisterInfoActivity.class, nextStarted(1000)).setup();
		RegisterInfoActivity info = c.get();
		type(info, R.id.info_nikename, "明明妈");
		type(info, R.id.info_birth, "2019-3-8");
		// Both a bare phone number and an address without a dot in the domain get the email toast,
		// and the dialog is not showing after either attempt.
		for (String email : new String[] { "13800000003", "zl@example" }) {
			type(info, R.id.info_email, email);
			click(info, R.id.transform);
			assertEquals("请输入正确email", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}

		type(info, R.id.info_email, "zl@example.com");
		// With the email fixed, the birthday is cleared to show that an empty birthday does not
		// block the submit.
		type(info, R.id.info_birth, "");
		click(info, R.id.transform);
		// the user leaves while it is sent; back on the screen, the answer shows
		c.pause().stop();
		assertFalse(info.isFinishing());
		c.restart().start().resume();
		awaitDialog("恭喜您，已经完善信息，您将的到我们更好的服务！");
		assertEquals("明明妈", server.data().account("13800000003").getDetail("nikename"));
		// A blank birthday leaves no birthday detail on the account at all (null), while the
		// nickname typed next to it is still stored.
		assertNull(server.data().account("13800000003").getDetail("birthday"));
	}

	@Test
	public void newUserSkippingTheSchoolFillsDetailsAndIsSentToLogIn() {
		// registered, the school skipped: the app holds the new openid, no login yet
		prefs().edit().putString("openid", newAccount("13900000004", "abc123")).commit();
		RegisterInfoActivity info = launch(RegisterInfoActivity.class);
		// Without a login the screen hides the login control, and the success message asks the
		// user to log in, so confirming it starts LoginActivity.
		assertEquals(View.GONE, info.findViewById(R.id.info_login).getVisibility());
		type(info, R.id.info_realname, "赵新");
		type(info, R.id.info_birth, "1990-1-2");
		click(info, R.id.info_perfect);
		awaitDialog("恭喜您，已经完善信息，请登陆").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
		assertEquals("赵新", server.data().account("13900000004").getDetail("realname"));
	}
}
