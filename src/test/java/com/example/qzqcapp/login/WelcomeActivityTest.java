/*
 * Robolectric tests for the start screen. On launch it copies the bundled database to the device,
 * starts MessageService, fetches message templates into the "userdata" preferences, and then opens
 * the home screen on tab "0". With no network at all it shows a no-network dialog instead. For a
 * logged-in account that has no school it fetches the profile again on start.
 */
package com.example.qzqcapp.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.example.database.DBManager;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.service.MessageService;
import com.example.util.HttpURLTools;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void startCopiesTheDatabaseFetchesTemplatesAndOpensTheHomeOnTabZero() {
		launch(WelcomeActivity.class);
		// The database file must exist and be non-empty, which shows the copy ran and did not just
		// create an empty file.
		assertTrue(new File(DBManager.DB_PATH, DBManager.DB_NAME).length() > 0);
		assertEquals(MessageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		Intent home = nextStarted(6000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("0", home.getStringExtra("CurrentTab"));
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userdata", 0);
		// The school and class notice templates are stored as strings, and the assertions only
		// look for the key names "context" and "datetime" inside them.
		assertTrue(sp.getString("school_inform_sms", "").contains("context"));
		assertTrue(sp.getString("class_inform_sms", "").contains("datetime"));
	}

	@Test
	public void offlineOnATabletWithNoMobileRadioShowsTheNoNetworkTip() {
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null active network together with no mobile network info stands for a device with no
		// mobile radio that is offline.
		net.setActiveNetworkInfo(null);
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		launch(WelcomeActivity.class);
		assertEquals("没有可用网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aRestartFetchesTheProfileOfAnAccountWithNoSchoolAndKeepsNoNullName() {
		String center = RuntimeEnvironment.getApplication().getString(R.string.centerfirst);
		String openid = newAccount("13900000001", "pw123456");
		// The real name is posted straight to the stub server before login, so the profile that
		// WelcomeActivity later fetches carries it.
		HttpURLTools.HttpPostServer(center + "user!user_detailed.do?", "json",
				"{\"openid\":\"" + openid + "\",\"realname\":\"陈明\"}");
		logIn("13900000001", "pw123456");
		// Right after login no user type is stored; the await below then waits for the profile
		// fetch to write the literal string "NULL", which an account without a school gets.
		assertEquals("", prefs().getString("usertype", ""));
		launch(WelcomeActivity.class);
		await(() -> "NULL".equals(prefs().getString("usertype", "")), 10000);
		// The nickname preference falls back to the phone number instead of any null value.
		assertEquals("13900000001", prefs().getString("nikename", ""));
	}
}
