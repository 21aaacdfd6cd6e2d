/*
 * Robolectric test for the about screen. It shows the app name and version 1.0, and the upgrade
 * button fetches the version on offer, here 1.1, and asks before downloading. Accepting downloads
 * the package to Constant.apkSavepath and starts an install intent for that file.
 */
package com.example.qzqcapp.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.example.comm.Constant;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTest {

	@Test
	public void aboutShowsNameAndVersionAndDownloadsTheNewerVersion() throws Exception {
		AboutActivity about = launch(AboutActivity.class);
		assertEquals("家园助手", ((TextView) about.findViewById(R.id.appname)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());

		click(about, R.id.about_upgrade);
		// The version check answers asynchronously, so the test waits for the dialog instead of
		// reading it at once.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1，是否下载更新？", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the test waits
		// for the install intent.
		ShadowLooper.idleMainLooper();

		Intent install = nextStarted(10000);
		File apk = new File(Constant.apkSavepath, "qzqcapp.apk");
		// The install intent must be ACTION_VIEW on a file Uri with the package-archive MIME type,
		// the form the package installer accepts.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match the stub server's bytes exactly, so a cut-off or re-encoded
		// download fails the test.
		assertArrayEquals(server.data().file("http://127.0.0.1:7070/qzqceducenter/files/qzqcapp.apk").getBytes(),
				Files.readAllBytes(apk.toPath()));
	}
}
