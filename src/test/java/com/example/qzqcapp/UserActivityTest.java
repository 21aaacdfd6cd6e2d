/*
 * Tests the user screen. Its header shows a name and a class line that depend on the user type.
 * Each entry starts its own screen, with extras for password reset and prepaid time. An avatar can
 * be picked, cropped, saved to external storage and uploaded to the stub server. The avatar is
 * deleted on logout and restored from the server on the next login. A failed upload must not keep
 * the screen waiting, and the flow still moves on to the home's tab 4.
 */
package com.example.qzqcapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.login.RegisterInfoActivity;
import com.example.qzqcapp.login.RegisterSchoolActivity;
import com.example.qzqcapp.user.AboutActivity;
import com.example.qzqcapp.user.PasswordResetActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UserActivityTest extends AppTest {

	@Test
	public void headerByUserTypeAndEachEntryOpensItsScreen() {
		// Without a login the header shows 未登录.
		assertEquals("未登录", text(launch(UserActivity.class), R.id.username));
		// Each row holds a phone, a password, the expected name and the expected class line; a
		// parent's header shows the child's name and class.
		String[][] users = { { "13800000003", "parent123", "张小明", "大一班学生" },
				{ "13800000002", "teacher123", "李静", "大一班老师" }, { "13800000001", "admin123", "王芳", "阳光幼儿园管理员" } };
		UserActivity a = null;
		for (String[] u : users) {
			// Clears the preferences before each login so the previous user's state does not carry
			// over.
			prefs().edit().clear().commit();
			logIn(u[0], u[1]);
			a = launch(UserActivity.class);
			assertEquals(u[2], text(a, R.id.username));
			assertEquals(u[3], text(a, R.id.classname));
		}

		// Each entry's view id is paired with the activity it must start; a is the admin's screen
		// left over from the loop.
		Object[][] entries = { { R.id.user_info, RegisterInfoActivity.class }, { R.id.user_school, RegisterSchoolActivity.class },
				{ R.id.user_passwordreset, PasswordResetActivity.class }, { R.id.user_about, AboutActivity.class },
				{ R.id.user_prepaid, OtherWebViewActivity.class }, { R.id.user_exit, LoginActivity.class } };
		for (Object[] e : entries) {
			click(a, (Integer) e[0]);
			if (e[1] == LoginActivity.class) {
				// Exit asks for confirmation first, and the neutral button confirms it.
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			}
			Intent next = nextStarted(1000);
			assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
			if (e[1] == PasswordResetActivity.class) {
				assertEquals("UserActivity", next.getStringExtra("toavtivity"));
			} else if (e[1] == OtherWebViewActivity.class) {
				// The prepaid URL ends with the admin's openid in single quotes.
				assertEquals(getString(R.string.videofirst) + getString(R.string.video_prepaid_time) + "'oid13800000001'",
						next.getStringExtra("urlStr"));
			}
		}
		click(a, R.id.user_promote);
		// Promote starts no screen; it only shows a dialog with this message.
		assertEquals("正在开发中，请等待……", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static int width(ImageView icon) {
		// Assumes the icon holds a BitmapDrawable; its width identifies the 300-pixel avatar.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth();
	}

	static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void aParentSetsAnAvatarAndSeesItAgainAfterLoggingInAnew() throws Exception {
		// The avatar is written under external storage, so storage must be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("13800000003", "parent123");
		UserActivity a = launch(UserActivity.class);
		click(a, R.id.usericon);
		// Item 0 of the chooser picks from the gallery with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning the picked image leads the screen to request a crop of that image.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		assertEquals(300, crop.getIntExtra("outputX", 0));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 300×300 picture to the crop's output file, as a cropper would.
		picture(new File(out.getPath()), 300, 300);
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		File face = new File(Environment.getExternalStorageDirectory(), "qzqcdown/faceImage.JPEG");
		byte[] saved = Files.readAllBytes(face.toPath());
		// After the crop, the screen starts the home on tab 4.
		assertEquals("4", nextStarted(1000).getStringExtra("CurrentTab"));
		await(() -> server.data().account("13800000003").getDetail("image") != null, 10000);
		String image = server.data().account("13800000003").getDetail("image");
		// The file the server stores for the account's image detail has the same bytes as the
		// locally saved avatar.
		assertArrayEquals(saved, server.data().file(image).getBytes());

		UserActivity again = launch(UserActivity.class);
		assertEquals(300, width((ImageView) again.findViewById(R.id.usericon)));
		click(again, R.id.user_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
		// Logging out deletes the local avatar file.
		assertFalse(face.exists());
		logIn("13800000003", "parent123");
		// Logging in again restores the same bytes from the server.
		assertArrayEquals(saved, Files.readAllBytes(face.toPath()));
		assertEquals(300, width((ImageView) launch(UserActivity.class).findViewById(R.id.usericon)));
	}

	/** The upload fails (the server is down): the screen waits no longer than the upload. */
	@Test
	public void aFailedAvatarUploadStillLetsTheScreenGoOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("13800000003", "parent123");
		UserActivity a = launch(UserActivity.class);
		// The server is stopped before the pick, so the upload after the crop fails.
		server.stop();
		click(a, R.id.usericon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 300);
		// on its own thread, as a wait that never ends could not be timed out on the test's thread
		Thread result = new Thread(() -> shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent()));
		result.setDaemon(true);
		result.start();
		// Waits up to 20 seconds; a thread still alive after that means the screen is blocked on
		// the upload.
		result.join(20000);
		assertFalse("still waiting for the upload", result.isAlive());
		assertEquals("4", nextStarted(1000).getStringExtra("CurrentTab"));
	}
}
