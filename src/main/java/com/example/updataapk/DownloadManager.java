/*
 * Checks the server for a newer app version and installs it on request. checkDownload posts the
 * installed versionCode. Unless isAbout is set, it does so at most once per
 * Constant.defaultMinUpdateDay days. If the reply's versionCode is higher, showUpdate offers the
 * update. Accepting runs download, which streams the APK on a worker thread, reports progress to a
 * main-looper Handler, and launches the package installer when done. With isAbout set, "up to
 * date" and failure toasts are shown as well.
 */
package com.example.updataapk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.comm.Constant;
import com.example.qzqcapp.R;
import com.example.util.HttpURLTools;
import com.example.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 升级管理：向服务器询问版本（不是从"关于"进入时每 Constant.defaultMinUpdateDay 天最多一次），
 * 有新版本时提示下载到 Constant.apkSavepath 并安装。
 * 服务器回复：{"versionCode":2,"versionName":"1.1","url":"http://.../qzqcapp.apk"}
 */
public class DownloadManager {
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;

	private Context context;
	/**
	 * isAbout bypasses the time limit and turns on the toasts for the no-update and error cases.
	 */
	private boolean isAbout;
	private AlertDialog progressDialog;
	private ProgressBar progressbar;
	private TextView progressCount_text;

	public DownloadManager(Context context, boolean isAbout) {
		this.context = context;
		this.isAbout = isAbout;
	}

	/**
	 * 检查更新
	 */
	public void checkDownload() {
		SharedPreferences sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// 24L makes the product a long, avoiding int overflow. With a value of 7 the window is
		// 604,800,000 ms, and a check 6 days after the last one returns here.
		if (!isAbout && now - sp.getLong("updatetime", 0) < Constant.defaultMinUpdateDay * 24L * 60 * 60 * 1000) {
			return;
		}
		// The time is saved before the request. A check whose request fails still counts, and the
		// next automatic check waits a full period.
		sp.edit().putLong("updatetime", now).commit();
		try {
			final int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("versionCode", versionCode);
			HttpURLTools httppost = new HttpURLTools(context);
			httppost.HttpPost(Constant.apkCheckUpdateUrl, "json", String.valueOf(ClientKey), new HttpURLTools.HttpPostCallback() {
				@Override
				public void HttpPost(String responseMsg) {
					L.i(responseMsg);
					try {
						JSONObject version = new JSONObject(responseMsg);
						// Only a strictly higher code offers an update; an equal or lower one is
						// treated as current.
						if (version.getInt("versionCode") > versionCode) {
							showUpdate(version.getString("versionName"), version.getString("url"));
						} else if (isAbout) {
							Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						L.e(e.toString());
						if (isAbout) {
							Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} catch (Exception e) {
			L.e(e.toString());
		}
	}

	/**
	 * 提示有新版本
	 */
	private void showUpdate(String versionName, final String url) {
		new AlertDialog.Builder(context).setTitle("软件更新")
				.setMessage("发现新版本 " + versionName + "，是否下载更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						download(url);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * 后台下载，进度显示在对话框中，完成后安装
	 */
	private void download(final String url) {
		View view = LayoutInflater.from(context).inflate(R.layout.updateprogressbar, null);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		progressCount_text = (TextView) view.findViewById(R.id.progressCount_text);
		// setCancelable(false) keeps the back key from dismissing the progress dialog while the
		// download runs.
		progressDialog = new AlertDialog.Builder(context).setTitle("正在下载").setView(view).setCancelable(false).show();
		// The Handler is bound to the main looper, so progress, dismissal and the installer start
		// run on the UI thread, even though the messages come from the download thread.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWNLOADING:
					progressbar.setProgress(msg.arg1);
					progressCount_text.setText(msg.arg1 + "%");
					break;
				case DOWNLOAD_FINISH:
					progressDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The file is handed to the installer as a file URI with the APK MIME type.
					// NEW_TASK is set because context need not be an activity.
					intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					break;
				case DOWNLOAD_FAIL:
					progressDialog.dismiss();
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {
					File dir = new File(Constant.apkSavepath);
					dir.mkdirs();
					// The saved name is the text after the last '/', so ".../qzqcapp.apk" becomes
					// apkSavepath/qzqcapp.apk.
					File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int count = 0, n;
					while ((n = is.read(buf)) > 0) {
						fos.write(buf, 0, n);
						count += n;
						// A length of -1 means the server sent no length. No progress is then
						// reported and the bar stays where it started.
						if (length > 0) {
							// 100L keeps the product a long. For example, 1,048,576 of 4,194,304
							// bytes gives 25.
							handler.obtainMessage(DOWNLOADING, (int) (count * 100L / length), 0).sendToTarget();
						}
					}
					fos.close();
					is.close();
					handler.obtainMessage(DOWNLOAD_FINISH, file).sendToTarget();
				} catch (Exception e) {
					L.e(e.toString());
					handler.sendEmptyMessage(DOWNLOAD_FAIL);
				}
			}
		}.start();
	}
}
