/*
 * Tests the video page. Each page opened is recorded in t_videolog once, and the transform button
 * starts History and finishes the page. The helpers home(), open() and urls() are also used by
 * HistoryTest: home() builds the guest video-home intent, open() drives taps on the page's links,
 * and urls() reads the logged addresses in insertion order.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoWebViewActivityTest extends AppTest {

	@Test
	public void videoPagesOpenedAreRecordedOnceAndHistoryOpens() throws Exception {
		VideoWebViewActivity video = launch(VideoWebViewActivity.class, home());
		assertEquals("在线视频", title(video));
		// Opens link 0, then 1, then 0 again; the log holds only the first two, so the repeat adds
		// no row.
		List<String> links = open(video, 0, 1, 0);
		assertEquals(links.subList(0, 2), urls());

		click(video, R.id.transform);
		Intent history = shadowOf(video).getNextStartedActivity();
		assertEquals(History.class.getName(), history.getComponent().getClassName());
		assertTrue(video.isFinishing());
	}

	/** The video home as History's back opens it (guest: empty openid). */
	static Intent home() {
		// With no openid appended, the URL is the guest form of the video home.
		return new Intent(RuntimeEnvironment.getApplication(), VideoWebViewActivity.class).putExtra("urlStr",
				RuntimeEnvironment.getApplication().getString(R.string.videofirst)
						+ RuntimeEnvironment.getApplication().getString(R.string.video_home));
	}

	/** Shows the video home, then follows its video links (by index) as taps in the page do. */
	static List<String> open(VideoWebViewActivity video, int... picks) throws Exception {
		WebView webView = (WebView) video.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The URL the activity loaded when it started.
		String home = shadowOf(webView).getLastLoadedUrl();
		// Robolectric's WebView neither loads pages nor calls its client, so the test calls
		// onPageFinished itself.
		client.onPageFinished(webView, home);
		List<String> links = new ArrayList<String>();
		// Collects every href in the home page's HTML, with &amp; turned back into &.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page(home));
		while (m.find()) {
			links.add(m.group(1).replace("&amp;", "&"));
		}
		List<String> opened = new ArrayList<String>();
		// Each pick indexes links and is loaded and finished in turn; repeats are loaded and
		// returned again.
		for (int i : picks) {
			webView.loadUrl(links.get(i));
			client.onPageFinished(webView, links.get(i));
			opened.add(links.get(i));
		}
		return opened;
	}

	/** The addresses of the rows of t_videolog that have one. */
	static List<String> urls() {
		// Skips rows with an empty videurl; rowid gives the order in which rows were inserted.
		return rows("select videurl from t_videolog where videurl<>'' order by rowid");
	}
}
