package com.example.qzqcapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (not part of the test run): launches the manifest's launcher
 * activity as Android would, lets its wait pass, follows each activity it starts, prints each
 * screen's texts and writes each screen to target/screens/&lt;n&gt;-&lt;Activity&gt;.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Stops after ten screens, so screens that keep starting one another cannot loop forever.
		for (int n = 1; intent != null && n <= 10; n++) {
			// asSubclass throws if the started class is not an Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Lets the splash screen's wait run out before its texts are read.
			settle(1000);
			show(n + "-" + type.getSimpleName(), activity);
			try {
				intent = nextStarted(5000);
			} catch (AssertionError e) {
				intent = null;
			}
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + texts(root));
		// Width and height are held at 1 or more, since createBitmap rejects a zero size before
		// the view is laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
