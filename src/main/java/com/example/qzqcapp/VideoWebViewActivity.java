package com.example.qzqcapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.database.DBManager;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频网页：显示extra "urlStr"，每个打开的视频页（视频首页除外）记入t_videolog，"历史"按钮打开播放记录。
 */
public class VideoWebViewActivity extends ActivitySupport {
	private TextView p_back, p_title, p_transform;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qzqc_videowebview);
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		String title = getIntent().getStringExtra("title");
		p_title.setText(title == null ? "在线视频" : title);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String home = getString(R.string.videofirst) + getString(R.string.video_home);
				if (url != null && url.startsWith("http") && !url.startsWith(home)) {
					savelog(view.getTitle(), url);
				}
			}
		});
		webView.loadUrl(getIntent().getStringExtra("urlStr"));
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// 播放记录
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
		if (videotitle == null || videotitle.equals("")) {
			videotitle = url;
		}
		String createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		DBManager dbm = new DBManager(this);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("videotitle", videotitle);
			values.put("videurl", url);
			values.put("createtime", createtime);
			Cursor cursor = db.rawQuery("select videoid from t_videolog where videurl=?", new String[] { url });
			boolean exist = cursor.getCount() > 0;
			cursor.close();
			if (exist) {
				db.update("t_videolog", values, "videurl=?", new String[] { url });
			} else {
				values.put("videoid", String.valueOf(System.currentTimeMillis()));
				db.insert("t_videolog", null, values);
			}
		} catch (Exception e) {
			L.e(e.toString());
		}
		dbm.closeDatabase();
	}

	/**
	 * 网页能后退就后退，否则回到首页
	 */
	private void back() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			Intent intent = new Intent(this, FirstActivity.class);
			intent.putExtra("CurrentTab", "0");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
