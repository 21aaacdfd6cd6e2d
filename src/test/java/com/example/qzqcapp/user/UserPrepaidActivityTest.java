package com.example.qzqcapp.user;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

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
	public void eachButtonOpensItsPurchasePageWhichAnswersUnpaid() throws Exception {
		logIn("13800000003", "parent123");
		int[] buttons = { R.id.prepaid_time, R.id.prepaid_card, R.id.prepaid_money };
		List<String> titles = Arrays.asList("包时服务购买", "点卡兑换", "账户余额充值");
		for (int k = 0; k < buttons.length; k++) {
			UserPrepaidActivity prepaid = launch(UserPrepaidActivity.class);
			assertEquals("账户充值", ((TextView) prepaid.findViewById(R.id.title)).getText().toString());
			click(prepaid, buttons[k]);
			Intent opened = shadowOf(prepaid).getNextStartedActivity();
			assertTrue(prepaid.isFinishing());
			OtherWebViewActivity page = launch(OtherWebViewActivity.class, opened);
			assertEquals(titles.get(k), ((TextView) page.findViewById(R.id.title)).getText().toString());
			String body = page(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
			assertTrue(body, body.contains("<title>" + titles.get(k) + "</title>") && body.contains("13800000003")
					&& body.contains("未付费"));
		}
	}
}
