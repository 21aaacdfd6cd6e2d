/*
 * Tests the weekly recipe screen with the same provider and helpers as CourseReleaseActivityTest,
 * adding the camera path. The capture intent's output address comes from the provider's call,
 * which also remembers the file path the app chose. The test writes a picture to that path before
 * returning the camera result. Other tests cover the admin's class choice, a failed upload, and a
 * camera result that arrives after the screen has been rebuilt.
 */
package com.example.qzqcapp.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.edit.CourseReleaseActivityTest.MediaStoreProvider;
import com.example.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.example.qzqcapp.edit.CourseReleaseActivityTest.awaitTitledDialog;
import static com.example.qzqcapp.edit.CourseReleaseActivityTest.awaitReplies;
import static com.example.qzqcapp.edit.CourseReleaseActivityTest.mondayWithPicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeReleaseActivityTest extends AppTest {

	@Test
	public void teacherPublishesFridayWithAPhotoAndAnItemWithout() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("13800000002", "teacher123");
		RecipeReleaseActivity a = launch(RecipeReleaseActivity.class);
		click(a, R.id.public_friday);
		// Adding gives two items: the first with a photo, the second without.
		click(a, R.id.btn_add);
		LinearLayout items = (LinearLayout) a.findViewById(R.id.LinearLayout1);
		String[][] texts = { { "午餐", "米饭" }, { "点心", "苹果" } };
		for (int i = 0; i < 2; i++) {
			((EditText) items.getChildAt(i).findViewById(R.id.public_title)).setText(texts[i][0]);
			((EditText) items.getChildAt(i).findViewById(R.id.public_body)).setText(texts[i][1]);
		}

		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		items.getChildAt(0).findViewById(R.id.photo1).performClick();
		// Chooser item 1 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The output address is the one the provider's call returned, which shows the app obtained
		// it through the media store.
		assertEquals("content://media/external/images/media/8", shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// The path was set by call to the file the app named, and the test writes the photo there
		// as the camera would.
		File photo = picture(new File(MediaStoreProvider.path), 64, 48);
		// The camera returns no data intent, so the app must read back the file it named itself.
		shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
		// The shrunk copy keeps the photo's name with ".jpg" replaced by ".JPEG".
		File shrunk = new File(Environment.getExternalStorageDirectory(), "formats/"
				+ photo.getName().replace(".jpg", ".JPEG"));
		assertTrue(shrunk.exists());
		assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.photo2).getVisibility());
		byte[] sent = Files.readAllBytes(shrunk.toPath());

		click(a, R.id.transform);
		awaitTitledDialog("食谱发布成功");
		String html = server.data().release("recipe", "100101", "friday");
		// This screen writes the img tag without a space before "/>", unlike the course screen.
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\"/>").matcher(html);
		assertTrue(html, img.find());
		assertArrayEquals(sent, server.data().file(img.group(1)).getBytes());
		// The second item has no picture, so its third li holds an empty p.
		assertEquals("<ul class=\"publishtext\"><li><h5>午餐</h5></li><li><p>米饭</p></li><li><p>" + img.group()
				+ "</p></li><li><h5>点心</h5></li><li><p>苹果</p></li><li><p></p></li></ul>", html);
		assertFalse(shrunk.exists());
	}

	@Test
	public void anAdminMustPickAClass() {
		logIn("13800000001", "admin123");
		RecipeReleaseActivity a = launch(RecipeReleaseActivity.class);
		awaitReplies();
		click(a, R.id.public_wednesday);
		assertEquals("您为学校管理员，请选择要要发布的班级", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.pubilc_add).getVisibility());

		((Spinner) a.findViewById(R.id.public_classsid)).setSelection(1);
		ShadowLooper.idleMainLooper();
		click(a, R.id.public_wednesday);
		((EditText) a.findViewById(R.id.public_title)).setText("午餐");
		click(a, R.id.transform);
		awaitTitledDialog("食谱发布成功");
		assertTrue(server.data().release("recipe", "100101", "wednesday").contains("<h5>午餐</h5>"));
	}

	@Test(timeout = 60000)
	public void aFailedUploadEndsInAFailureSaid() throws Exception {
		RecipeReleaseActivity a = mondayWithPicture(RecipeReleaseActivity.class);
		server.stop();
		click(a, R.id.transform);
		// The recipe screen uses its own failure toast text.
		await(() -> "食谱发布失败！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(a.findViewById(R.id.transform).isClickable());
		server = StubServer.start();
	}

	@Test
	public void aPhotoTakenWhileTheScreenWasRebuiltLandsInItsItem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No login is done here: setup takes the activity straight through its start-up lifecycle.
		ActivityController<RecipeReleaseActivity> c = Robolectric.buildActivity(RecipeReleaseActivity.class).setup();
		click(c.get(), R.id.public_friday);
		click(c.get(), R.id.btn_add);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		((LinearLayout) c.get().findViewById(R.id.LinearLayout1)).getChildAt(1).findViewById(R.id.photo1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		picture(new File(MediaStoreProvider.path), 64, 48);
		// recreate replaces the activity, and the result with request code 1 goes to the new
		// instance. That instance must still have both items and show the photo on the second.
		shadowOf(c.recreate().get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		LinearLayout items = (LinearLayout) c.get().findViewById(R.id.LinearLayout1);
		assertEquals(2, items.getChildCount());
		assertEquals(View.VISIBLE, items.getChildAt(1).findViewById(R.id.photo2).getVisibility());
	}
}
