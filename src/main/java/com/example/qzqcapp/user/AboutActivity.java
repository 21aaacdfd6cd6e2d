/*
 * Shows the app name and version name, offers an upgrade check through DownloadManager and a
 * bundled help page in OtherWebViewActivity, and leads back to FirstActivity on tab "4". Because
 * onPause calls finish, leaving the screen in any way ends it, so returning from the help page
 * does not come back here.
 */
package com.example.qzqcapp.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.OtherWebViewActivity;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.updataapk.DownloadManager;
import com.example.util.AppUtils;
import com.example.util.L;

public class AboutActivity extends ActivitySupport {
	private TextView p_back;
	private TextView p_title;
	private TextView p_transform;
	private Button about_help,about_upgrade;
	private TextView appname, version_name;
	
	@Override
	public void onPause() {
	    finish();
		super.onPause();		
		System.out.println("55555555555___onPause");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉程序的标题栏
		setContentView(R.layout.user_about);
		initSettings();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// mExitTime and isExit come from ActivitySupport. A back press more than 2000 ms after
			// the stored time returns to FirstActivity and records the time. A press inside that
			// window goes to isExit instead. For example, with mExitTime 0 the first press always
			// navigates.
			if ((System.currentTimeMillis() - mExitTime) > 2000L) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, FirstActivity.class);
				intent.putExtra("CurrentTab", "4");
				startActivity(intent);
				this.finish();
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void initSettings() {
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		p_title.setText("关于");
		appname = (TextView) findViewById(R.id.appname);
		version_name = (TextView) findViewById(R.id.version_name);
		// context is a field inherited from ActivitySupport.
		appname.setText(AppUtils.getAppName(context));
		version_name.setText(AppUtils.getVersionName(context));
		about_help = (Button) findViewById(R.id.about_help);
		about_upgrade = (Button) findViewById(R.id.about_upgrade);
		about_upgrade.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// The boolean flag is passed to DownloadManager as it stands. Any exception
					// from building it or checking is only logged.
					DownloadManager downManger = new DownloadManager(
							AboutActivity.this, true);
					downManger.checkDownload();
				} catch (Exception e) {
					L.e(e.toString());
				}				
			}});
		about_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(context,
							OtherWebViewActivity.class);
					// Opens the help page from the app's assets, then finishes this screen.
					intent.putExtra("urlStr", "file:///android_asset/Help.html");
					intent.putExtra("title", "帮助与说明");
					startActivity(intent);
					AboutActivity.this.finish();
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});

		// 返回按键
		p_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Disabling the back view stops a second tap from launching FirstActivity
					// again before finish takes effect.
					p_back.setClickable(false);
					Intent intent = new Intent();
					intent.setClass(context, FirstActivity.class);
					intent.putExtra("CurrentTab", "4");
					startActivity(intent);
					AboutActivity.this.finish();
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});

	}

}
