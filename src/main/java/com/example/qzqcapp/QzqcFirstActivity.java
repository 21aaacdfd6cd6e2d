/*
 * Shows the home tab's web page and routes links by their prefix. Links under the video site
 * prefix open VideoWebViewActivity, and links under the school site prefix open SchoolActivity.
 * All other links load in place.
 */
package com.example.qzqcapp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.qzqcapp.tabhost.SchoolActivity;

/**
 * 首页TAB的网页（extra "title" 为 "onlinePlay"）；视频站点的链接在视频网页界面中打开，园所的链接打开园所界面。
 */
public class QzqcFirstActivity extends OtherWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a "title" extra of "onlinePlay" is replaced, with "首页". Other titles keep what
		// super.onCreate set.
		if ("onlinePlay".equals(getIntent().getStringExtra("title"))) {
			p_title.setText("首页");
		}
		// This client replaces the plain one that super.onCreate installed. Returning false lets
		// the WebView load the URL itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(getString(R.string.videofirst))) {
					Intent in = new Intent(QzqcFirstActivity.this, VideoWebViewActivity.class);
					in.putExtra("urlStr", url);
					startActivity(in);
					return true;
				}
				if (url.startsWith(getString(R.string.schoolfirst))) {
					startActivity(new Intent(QzqcFirstActivity.this, SchoolActivity.class));
					return true;
				}
				return false;
			}
		});
	}
}
