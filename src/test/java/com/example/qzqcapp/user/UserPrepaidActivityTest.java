/*
 * Checks that each of the three prepaid buttons closes the top-up screen and opens the web page
 * for its purchase. For each button it logs in, launches a fresh screen, clicks, and relaunches
 * the captured intent as OtherWebViewActivity. It then asserts that page's title and the URL
 * loaded into its WebView.
 */
package com.example.qzqcapp.user;

import android.content.Intent;
import android.webkit.WebView;

import com.example.qzqcapp.AppTest;
import com.example.qzqcapp.OtherWebViewActivity;
import com.example.qzqcapp.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserPrepaidActivityTest extends AppTest {

	@Test
	public void eachButtonOpensItsPurchasePageForTheUser() {
		logIn("13800000003", "parent123");
		int[] buttons = { R.id.prepaid_time, R.id.prepaid_card, R.id.prepaid_money };
		List<String> titles = Arrays.asList("包时服务购买", "点卡兑换", "账户余额充值");
		// Only the time-purchase address carries the openid in single quotes; the card and money
		// addresses carry it bare.
		List<String> pages = Arrays.asList("page!video_prepaid_time.do?openid='oid13800000003'",
				"page!video_prepaid_card.do?openid=oid13800000003", "page!video_prepaid_money.do?openid=oid13800000003");
		for (int k = 0; k < buttons.length; k++) {
			UserPrepaidActivity prepaid = launch(UserPrepaidActivity.class);
			assertEquals("账户充值", title(prepaid));
			click(prepaid, buttons[k]);
			Intent opened = shadowOf(prepaid).getNextStartedActivity();
			assertTrue(prepaid.isFinishing());
			OtherWebViewActivity page = launch(OtherWebViewActivity.class, opened);
			assertEquals(titles.get(k), title(page));
			// The expected URL is the videofirst string resource followed by the page path, e.g.
			// the videofirst prefix plus "page!video_prepaid_card.do?openid=oid13800000003".
			assertEquals(page.getString(R.string.videofirst) + pages.get(k),
					shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}
}
