/*
 * Shows a web page from the "urlStr" extra below a title bar whose title comes from the "title"
 * extra. Links open inside the same WebView. The back button and the back key step back through
 * the page history. When there is no history, they start FirstActivity on tab "0" and finish.
 * Subclasses change the look by setting layout before onCreate and may replace the WebViewClient
 * after calling super.onCreate.
 */
package com.example.qzqcapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.tabhost.FirstActivity;

/**
 * 网页界面：标题栏下的WebView显示extra "urlStr"，标题为extra "title"。
 * 返回先在网页历史中后退，没有历史时回到首页。
 */
public class OtherWebViewActivity extends ActivitySupport {
	protected TextView p_back, p_title, p_transform;
	protected WebView webView;
	// 界面布局，视频网页用自己的布局
	protected int layout = R.layout.qzqc_other_webview;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// layout is read here. A subclass that assigns it in an instance initializer has already
		// done so, because initializers run at construction, before onCreate.
		setContentView(layout);
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		// INVISIBLE rather than GONE keeps the space, so the title stays in the same place.
		// Subclasses that use this button make it visible again.
		p_transform.setVisibility(View.INVISIBLE);
		String title = getIntent().getStringExtra("title");
		p_title.setText(title == null ? "" : title);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本WebView中打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("urlStr"));
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	/**
	 * 网页能后退就后退，否则回到首页
	 */
	private void back() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			Intent intent = new Intent(context, FirstActivity.class);
			intent.putExtra("CurrentTab", "0");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 作为TAB页时没有历史的返回键交给默认处理
		if (keyCode == KeyEvent.KEYCODE_BACK && (webView.canGoBack() || getParent() == null)) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
