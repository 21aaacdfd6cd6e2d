/*
 * Robolectric test for the school section. A school link in the home web page is intercepted and
 * starts SchoolActivity. Each of that screen's tabs 1 to 3 hosts a SchoolFirstActivity with its
 * own title, page URL and selected icon, and tab 0 returns to the home screen on tab 0.
 */
package com.example.qzqcapp.tabhost;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.QzqcFirstActivity;
import com.example.qzqcapp.R;
import com.example.qzqcapp.SchoolFirstActivity;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SchoolActivityTest extends AppTest {

	@Test
	public void schoolTabsShowTheSchoolPagesAndReturnGoesHome() throws Exception {
		server.data().setVersionCode(1);
		logIn("13800000003", "parent123");
		nextStarted(5000);
		// 首页网页中园所的链接打开园所界面
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The home page is loaded from the centerfirst base plus the login path, which is the page
		// whose HTML holds the school link.
		QzqcFirstActivity first = launch(QzqcFirstActivity.class, new Intent(app, QzqcFirstActivity.class)
				.putExtra("urlStr", app.getString(R.string.centerfirst) + app.getString(R.string.login)));
		WebView web = (WebView) first.findViewById(R.id.webView);
		// Finds the first href that starts with the schoolfirst base; Pattern.quote keeps any
		// regex characters in the base literal, and group 1 is the full link up to the closing
		// quote.
		Matcher link = Pattern.compile("href=\"(" + Pattern.quote(app.getString(R.string.schoolfirst)) + "[^\"]+)\"")
				.matcher(page(shadowOf(web).getLastLoadedUrl()));
		assertTrue(link.find());
		// A true return means the WebViewClient handles the link itself, and here it does so by
		// starting the activity read on the next line.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		SchoolActivity school = launch(SchoolActivity.class, shadowOf(first).getNextStartedActivity());
		TabHost tabs = school.getTabHost();
		assertEquals(1, tabs.getCurrentTab());
		String base = school.getString(R.string.schoolfirst);
		// The lists are indexed by tab number; index 0 is null or 0 because tab 0 hosts no page
		// and is clicked separately.
		List<String> pages = Arrays.asList(null, base + school.getString(R.string.school_ring),
				base + school.getString(R.string.school_inform), base + school.getString(R.string.class_inform));
		List<String> titles = Arrays.asList(null, "阳光幼儿园", "园所公告", "班级通知");
		int[] icons = { 0, R.drawable.tab_home1, R.drawable.tab_screen1, R.drawable.tab_message1 };
		// Tab 1 is visited last, after leaving it, to check that it still shows the school name
		// and the ring page.
		for (int tab : new int[] { 2, 3, 1 }) {
			school.getTabWidget().getChildAt(tab).performClick();
			assertEquals(tab, tabs.getCurrentTab());
			ImageView icon = (ImageView) school.getTabWidget().getChildAt(tab).findViewById(R.id.tab_imageview_icon);
			assertEquals(icons[tab], shadowOf(icon.getDrawable()).getCreatedFromResId());
			Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(
					((ShadowTabHost) Shadow.extract(tabs)).getCurrentTabSpec())).getContentAsIntent();
			SchoolFirstActivity page = launch(SchoolFirstActivity.class, content);
			assertEquals(titles.get(tab), title(page));
			assertEquals(pages.get(tab), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		}

		// Tab 0 does not switch tabs: it starts FirstActivity and finishes the school screen.
		school.getTabWidget().getChildAt(0).performClick();
		Intent home = shadowOf(school).getNextStartedActivity();
		assertEquals(FirstActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(school.isFinishing());
		assertEquals(0, launch(FirstActivity.class, home).getTabHost().getCurrentTab());
	}
}
