/*
 * Tests the web-page activities. These are the news tab and the home tab, whose intents are taken
 * from the home's TabHost by tab(). They also include the help page opened from About. The tests
 * check the URL each page loads and how back behaves with and without web history. They also check
 * that links into the video site on the home page go to VideoWebViewActivity while other URLs stay
 * in the WebView.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.webkit.WebView;

import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.qzqcapp.user.AboutActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherWebViewActivityTest extends AppTest {

	@Test
	public void newsTabShowsItsPageUnderTheTitleAndBackGoesBackThenHome() {
		// The tab's tag is 通知, but the screen's title is 资讯.
		OtherWebViewActivity news = launch(OtherWebViewActivity.class, tab("通知"));
		assertEquals("资讯", title(news));
		ShadowWebView web = shadowOf((WebView) news.findViewById(R.id.webView));
		assertEquals(news.getString(R.string.centerfirst) + news.getString(R.string.information), web.getLastLoadedUrl());

		// While the WebView can go back, back calls goBack once and the activity stays open.
		web.setCanGoBack(true);
		click(news, R.id.back);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(news.isFinishing());
		web.setCanGoBack(false);
		// With no web history left, back starts the home at tab 0 and finishes.
		click(news, R.id.back);
		Intent home = shadowOf(news).getNextStartedActivity();
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("0", home.getStringExtra("CurrentTab"));
		assertTrue(news.isFinishing());
	}

	@Test
	public void homePageOpensVideoLinksInTheVideoPage() throws Exception {
		QzqcFirstActivity first = launch(QzqcFirstActivity.class, tab("首页"));
		assertEquals("首页", title(first));
		WebView webView = (WebView) first.findViewById(R.id.webView);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals(first.getString(R.string.centerfirst) + first.getString(R.string.login), url);
		// Finds the first href in the served page that starts with the video site's base URL;
		// quote keeps that base literal inside the pattern.
		Matcher link = Pattern.compile("href=\"(" + Pattern.quote(first.getString(R.string.videofirst)) + "[^\"]+)\"").matcher(page(url));
		assertTrue(link.find());
		// The href comes from HTML, so &amp; is turned back into &.
		String video = link.group(1).replace("&amp;", "&");

		// True means the client handled the link itself by starting the video page.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
		Intent opened = shadowOf(first).getNextStartedActivity();
		assertEquals(VideoWebViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(video, opened.getStringExtra("urlStr"));
		String news = first.getString(R.string.centerfirst) + first.getString(R.string.information);
		// A non-video URL returns false, so the WebView loads it in place.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, news));
	}

	@Test
	public void aboutHelpOpensInTheWebPage() {
		AboutActivity about = launch(AboutActivity.class);
		click(about, R.id.about_help);
		// Launches the intent that About started, so its extras are the ones About sets.
		OtherWebViewActivity help = launch(OtherWebViewActivity.class, shadowOf(about).getNextStartedActivity());
		assertEquals("帮助与说明", title(help));
		assertEquals("file:///android_asset/Help.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The intent of a home tab (by its tag), as the home builds it. */
	private static Intent tab(String tag) {
		// Each call launches a new home on tab 0 and returns the content intent of the spec with
		// the given tag, so the tests use the same extras as the home.
		FirstActivity first = launch(FirstActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FirstActivity.class).putExtra("CurrentTab", "0"));
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(((ShadowTabHost) Shadow.extract(first.getTabHost())).getSpecByTag(tag)))
				.getContentAsIntent();
	}
}
