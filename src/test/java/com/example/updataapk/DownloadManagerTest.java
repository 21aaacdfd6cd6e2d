/*
 * Checks the update check that the home tab and the About screen run against the stub server. On
 * the home tab, "updatetime" in prefs gates the check: a check 23 hours ago is kept, and one 25
 * hours ago is replaced and leads to a dialog offering version 1.1. A server version equal to the
 * app's gives no message from the home tab, but About still asks and shows a toast.
 */
package com.example.updataapk;

import android.content.Intent;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.qzqcapp.user.AboutActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerTest extends AppTest {

	private static final long HOUR = 60 * 60 * 1000L;

	@Test
	public void homeAsksAtMostOncePerIntervalAndOffersTheNewerVersion() {
		long now = System.currentTimeMillis();
		prefs().edit().putLong("updatetime", now - 23 * HOUR).commit();
		launch(FirstActivity.class, home());
		assertEquals(now - 23 * HOUR, prefs().getLong("updatetime", 0));

		prefs().edit().putLong("updatetime", now - 25 * HOUR).commit();
		launch(FirstActivity.class, home());
		// After the check, the time is reset to at least the moment the test began.
		assertTrue(prefs().getLong("updatetime", 0) >= now);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("发现新版本 1.1，是否下载更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void sameVersionIsSaidToBeLatestOnlyWhenAskedFromAbout() {
		// Makes the server offer version code 1, which the test treats as the installed version.
		server.data().setVersionCode(1);
		launch(FirstActivity.class, home());
		// Waits 2 s for any answer; the home check must stay silent when there is nothing newer.
		settle(2000);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// About asks even though the home has just asked
		click(launch(AboutActivity.class), R.id.about_upgrade);
		await(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Intent home() {
		return new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "0");
	}
}
