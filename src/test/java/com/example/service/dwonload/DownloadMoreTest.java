/*
 * Sets up a user whose profile holds an uploaded avatar but who kept no user type. It then checks
 * that launching the welcome screen saves the avatar to external storage byte for byte and stores
 * user type "1".
 */
package com.example.service.dwonload;

import android.content.Context;
import android.os.Environment;

import com.example.mode.FormFile;
import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.R;
import com.example.qzqcapp.login.WelcomeActivity;
import com.example.util.HttpURLTools;
import com.example.util.SocketHttpRequester;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DownloadMoreTest extends AppTest {

	/** A user who logged in before binding a school (no user type kept) and whose profile now has an avatar. */
	@Test
	public void theStartFetchesTheAvatarOfTheProfile() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		File mine = picture(new File(c.getCacheDir(), "mine.jpg"), 40, 40);
		// The upload answers with the address of the stored picture, and that address becomes the
		// profile's image below.
		String image = SocketHttpRequester.post(c.getString(R.string.resourcefirst) + c.getString(R.string.update_image),
				null, new FormFile("mine.jpg", mine, "Resource", null));
		HttpURLTools.HttpPostServer(c.getString(R.string.centerfirst) + c.getString(R.string.user_best), "json",
				new JSONObject().put("openid", "oid13800000003").put("image", image).toString());
		prefs().edit().putBoolean("firstdialog", true).putString("openid", "oid13800000003").commit();

		launch(WelcomeActivity.class);
		File face = new File(Environment.getExternalStorageDirectory(), "qzqcdown/faceImage.JPEG");
		// The download runs in the background, so the test polls for up to 10 s for the file
		// before comparing bytes.
		await(face::exists, 10000);
		assertArrayEquals(Files.readAllBytes(mine.toPath()), Files.readAllBytes(face.toPath()));
		assertEquals("1", prefs().getString("usertype", ""));
	}
}
