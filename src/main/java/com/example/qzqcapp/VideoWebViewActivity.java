/*
 * Shows the video site in a WebView with its own layout. Each finished page whose URL starts with
 * "http" and is not the video home page is recorded in t_videolog. Each URL keeps one row, whose
 * title and time are refreshed on later visits. The right-hand button, relabelled "历史", opens
 * History and closes this screen.
 */
package com.example.qzqcapp;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.util.DbUtil;
import com.example.util.TimestampTool;

/**
 * 视频网页：显示extra "urlStr"，每个打开的视频页（视频首页除外）记入t_videolog，"历史"按钮打开播放记录。
 */
public class VideoWebViewActivity extends OtherWebViewActivity {

	{
		// Runs at construction, so OtherWebViewActivity.onCreate inflates the video layout instead
		// of the default one.
		layout = R.layout.qzqc_videowebview;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra("title") == null) {
			p_title.setText("在线视频");
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String home = getString(R.string.videofirst) + getString(R.string.video_home);
				// The home address is the video prefix plus the video_home string. Any URL
				// starting with it is not logged, and neither is a non-http URL such as
				// about:blank.
				if (url != null && url.startsWith("http") && !url.startsWith(home)) {
					savelog(view.getTitle(), url);
				}
			}
		});
		// 播放记录
		p_transform.setVisibility(View.VISIBLE);
		p_transform.setText("历史");
		p_transform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(VideoWebViewActivity.this, History.class);
				startActivity(in);
				finish();
			}
		});
	}

	/**
	 * 记录播放的视频：同一地址只留一条，更新其标题和时间
	 */
	private void savelog(String videotitle, String url) {
		// A page with no title is stored under its URL, so the list always has something to show.
		if (videotitle == null || videotitle.equals("")) {
			videotitle = url;
		}
		ContentValues values = new ContentValues();
		values.put("videotitle", videotitle);
		values.put("videurl", url);
		values.put("createtime", TimestampTool.getCurrentDateTime());
		// ischeck returns true when no row of t_videolog has the URL in column index 2, the
		// table's third column. The URL is then inserted with the current milliseconds as videoid;
		// otherwise the existing row is updated in place.
		if (DbUtil.ischeck(this, "select * from t_videolog", 2, url)) {
			values.put("videoid", String.valueOf(System.currentTimeMillis()));
			DbUtil.Insert(this, "t_videolog", values);
		} else {
			DbUtil.update(this, "t_videolog", values, "videurl=?", new String[] { url });
		}
	}
}
