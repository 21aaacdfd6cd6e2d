/*
 * Tests the weekly course screen: picking a day shows the item editor, items can take a picture
 * from the gallery, and transform uploads the shrunk pictures and then posts an HTML list that the
 * server stores by kind, class and day. MediaStoreProvider, registered under the "media"
 * authority, answers picture lookups. call remembers the path it is given and returns a fixed
 * content address, and query returns whatever path was last remembered. awaitTitledDialog,
 * awaitReplies and mondayWithPicture are reused by RecipeReleaseActivityTest.
 */
package com.example.qzqcapp.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.example.mode.MyListItem;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.stubserver.StubServer;
import com.example.util.HttpURLTools;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseReleaseActivityTest extends AppTest {

	/**
	 * Android's media store holding one picture: a picked content:// address is read for its _data
	 * column; a camera's file output is scanned into a content:// address (as Intent does for apps
	 * that target an SDK before 30).
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * It is static because Robolectric creates the provider instance. It is set by the test
		 * before a gallery pick, or by call when a camera output is scanned.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * The method and extras are ignored: the argument becomes the remembered path, and the
		 * reply always holds address media/8, which the recipe test checks on the capture intent.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The result is a single row in the _data column whatever the address, and it holds
			// null if no path has been remembered yet.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	static AlertDialog awaitTitledDialog(String title) {
		// A dialog must exist before its title is read, because getLatestAlertDialog is null until
		// one has been shown. The 15 s allow for both the upload and the post.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void teacherPublishesMondayWithAPictureFromTheGallery() throws Exception {
		// External storage is reported as mounted so that the picture and its shrunk copy can be
		// written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logIn("13800000002", "teacher123");
		CourseReleaseActivity a = launch(CourseReleaseActivity.class);
		click(a, R.id.public_monday);
		assertEquals(View.VISIBLE, a.findViewById(R.id.pubilc_add).getVisibility());
		((EditText) a.findViewById(R.id.public_title)).setText("语言课");
		((EditText) a.findViewById(R.id.public_body)).setText("儿歌<小星星>");

		// A 1200 by 30 picture is written, and the shrunk copy asserted below is 600 wide.
		MediaStoreProvider.path = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/star.jpg"), 1200, 30).getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		click(a, R.id.photo1);
		// Chooser item 0 is the gallery, which starts ACTION_GET_CONTENT. Item 1 is the camera,
		// used in the recipe tests.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The returned address differs from the camera's media/8, but query ignores the address
		// and serves the remembered path.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		File shrunk = new File(Environment.getExternalStorageDirectory(), "formats/star.JPEG");
		assertEquals(600, BitmapFactory.decodeFile(shrunk.getPath()).getWidth());
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo2).getVisibility());
		// The bytes are read now because the shrunk copy is deleted once it has been uploaded, as
		// the check at the end shows.
		byte[] sent = Files.readAllBytes(shrunk.toPath());

		click(a, R.id.transform);
		AlertDialog done = awaitTitledDialog("课程发布成功");
		String html = server.data().release("course", "100101", "monday");
		// The captured src is the uploaded file's path on the server, which is looked up to
		// compare bytes with what was sent.
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\" />").matcher(html);
		assertTrue(html, img.find());
		assertArrayEquals(sent, server.data().file(img.group(1)).getBytes());
		// Body text is HTML-escaped, and each item gives three li elements: the title in h5, the
		// body in p, and the picture in p.
		assertEquals("<ul class=\"publishtext\"><li><h5>语言课</h5></li><li><p>儿歌&lt;小星星&gt;</p></li><li><p>"
				+ img.group() + "</p></li></ul>", html);
		assertFalse(shrunk.exists());

		// The neutral button of the success dialog opens FirstActivity on tab "0".
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent home = nextStarted(1000);
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("0", home.getStringExtra("CurrentTab"));
	}

	/** Waits until no request of the app is under way and its replies have been handled. */
	static void awaitReplies() {
		// A thread is busy while any frame in its stack belongs to HttpURLTools. Once none is,
		// idling the main looper runs the reply handlers those requests posted.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().startsWith(HttpURLTools.class.getName()))), 10000);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anAdminMustPickAClassAndItemsWithoutPicturesGoAsText() {
		logIn("13800000001", "admin123");
		CourseReleaseActivity a = launch(CourseReleaseActivity.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.public_spinner).getVisibility());
		// Waiting for the class list reply ensures the spinner has entries before one is selected.
		awaitReplies();
		click(a, R.id.public_tuesday);
		// Picking a day before a class is refused with a toast, and the item editor stays hidden.
		assertEquals("您为学校管理员，请选择要要发布的班级", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.pubilc_add).getVisibility());

		Spinner classes = (Spinner) a.findViewById(R.id.public_classsid);
		assertEquals("小一班", ((MyListItem) classes.getItemAtPosition(2)).getName());
		classes.setSelection(2);
		ShadowLooper.idleMainLooper();
		click(a, R.id.public_tuesday);
		LinearLayout items = (LinearLayout) a.findViewById(R.id.LinearLayout1);
		String html = "";
		// Each add appends one item, giving eight children. Deleting the untitled first one leaves
		// seven titled 第1节 to 第7节 in order, and items without body or picture give empty p
		// elements.
		for (int i = 1; i <= 7; i++) {
			click(a, R.id.btn_add);
			((EditText) items.getChildAt(i).findViewById(R.id.public_title)).setText("第" + i + "节");
			html += "<li><h5>第" + i + "节</h5></li><li><p></p></li><li><p></p></li>";
		}
		items.getChildAt(0).findViewById(R.id.btn_del).performClick();
		assertEquals(7, items.getChildCount());
		click(a, R.id.transform);
		awaitTitledDialog("课程发布成功");
		assertEquals("<ul class=\"publishtext\">" + html + "</ul>", server.data().release("course", "100102", "tuesday"));
	}

	/** The teacher's screen on Monday, with a gallery picture attached to its first item as the user picks it. */
	static <T extends Activity> T mondayWithPicture(Class<T> type) throws Exception {
		// Logs in as the teacher, opens Monday and attaches an 80 by 60 gallery picture to the
		// first item, for use by the failure and day-switch tests.
		logIn("13800000002", "teacher123");
		T a = launch(type);
		click(a, R.id.public_monday);
		MediaStoreProvider.path = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/sun.jpg"), 80, 60).getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		((LinearLayout) a.findViewById(R.id.LinearLayout1)).getChildAt(0).findViewById(R.id.photo1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		return a;
	}

	@Test(timeout = 60000)
	public void aFailedUploadEndsInAFailureSaid() throws Exception {
		CourseReleaseActivity a = mondayWithPicture(CourseReleaseActivity.class);
		// With the server stopped the upload fails, and the send button must be clickable again so
		// the user can retry.
		server.stop();
		click(a, R.id.transform);
		await(() -> "课程发布失败！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(a.findViewById(R.id.transform).isClickable());
		// A new server is started so that server again refers to a running instance.
		server = StubServer.start();
	}

	@Test(timeout = 60000)
	public void aPictureIsStillSentAfterGoingBackToTheDays() throws Exception {
		CourseReleaseActivity a = mondayWithPicture(CourseReleaseActivity.class);
		// Back returns to the day list. The picture chosen under Monday stays with its item and is
		// uploaded when Friday is published, which shows as an uploaded file path in the stored
		// HTML.
		click(a, R.id.back);
		click(a, R.id.public_friday);
		click(a, R.id.transform);
		awaitTitledDialog("课程发布成功");
		assertTrue(server.data().release("course", "100101", "friday").contains("/qzqceduresource/files/"));
	}
}
