/*
 * Base activity that the app's screens extend: on creation it loads or creates a local XML root,
 * starts the push service unless a stored flag disables it, and registers itself with the
 * application object. iflogin gates features on stored login and school-certification flags,
 * showing a login/register dialog or starting a background school check. That check runs in
 * LoginThread, which calls loginServer, reduces the reply to a status word in responseMsg and
 * posts a code to handler on the UI thread. Further helpers cover the network-state prompt, exit
 * and logout dialogs, cache cleanup and toasts.
 */
package com.example.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.example.baidupush.Utils;
import com.example.database.DBManager;
import com.example.qzqcapp.R;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.login.RegisterActivity;
import com.example.qzqcapp.login.RegisterSchoolActivity;
import com.example.util.DbUtil;
import com.example.util.FileUtils;
import com.example.util.HttpURLTools;
import com.example.util.L;
import com.example.util.SPUtils;
import com.example.util.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Activity支持类-用于获取用户偏好设置,监控网络状态等
 */
public class ActivitySupport extends Activity implements IActivitySupport {

	/**
	 * 请求连接超时 5秒
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;
	/**
	 * SO连接超时 10秒
	 */
	private static final int SO_TIMEOUT = 10 * 1000;
	/**
	 * 上下文对象
	 */
	protected Context context = null;

	/**
	 * 手机登录用户SharedPreferences
	 */
	protected SharedPreferences sp;
	/**
	 * XML对象
	 */
	protected Element root;
	/**
	 * 系统变量
	 */
	protected EimApplication eimApplication;

	/**
	 * Reduced status word from the last loginServer call, written and read on the LoginThread
	 * worker before a code is posted to handler.
	 */
	private String responseMsg = "";
	/**
	 * Progress dialog opened by enterschool; each handler case that receives a status code cancels
	 * it.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// The "userdata" preferences hold the login flags, openid and class name that the rest of
		// this class reads and writes.
		this.sp = getSharedPreferences("userdata", MODE_PRIVATE);
		// 获取本地XML对象
		if (FileUtils.isFileExist(getFileStreamPath("vidoe.xml").toString())) {
			// Reuses the saved file when it exists; otherwise a fresh in-memory root named "video"
			// is built.
			root = XmlUtils.getRootElementFromFile(getFileStreamPath("vidoe.xml"));
		} else {
			root = XmlUtils.createRootElement("video");
		}
		// Push registration is skipped once "baduerror" is stored as true; a startup exception is
		// only logged, so creation continues.
		if (!sp.getBoolean("baduerror", false)) {
			try {
				PushManager.startWork(getApplicationContext(), 0,
						Utils.getMetaValue(getApplicationContext(), "api_key"));
			} catch (Exception e) {
				Log.e("", e.toString());
			}
		}
		// Registering every activity with the application object lets eimApplication.exit() in
		// isExit close them together.
		eimApplication = ((EimApplication) getApplication());
		eimApplication.addActivity(this);
	}


	/**
	 * Returns true only when both "firstdialog" and "certification" are already true in
	 * preferences.
	 */
	public boolean iflogin() {
		boolean allowed = true;
		// Without the "firstdialog" flag the user is treated as not logged in and gets the
		// login/register prompt.
		if (!sp.getBoolean("firstdialog", false)) {
			nologin();
			allowed = false;

		} else {
			// 检测学校身份是否验证
			if (!sp.getBoolean("certification", false)) {
				// enterschool returns as soon as the worker thread starts, so this second read
				// still sees the old flag and the call returns false; handler case 0 stores true
				// for later calls.
				enterschool();
				// 检测学校是否通过
				if (!sp.getBoolean("certification", false)) {
					allowed = false;
				}
			}
		}
		return allowed;
	}

	protected DBManager dbm;

	protected SQLiteDatabase db;

	/**
	 * Either button cancels the dialog and moves to the chosen screen, finishing this activity.
	 */
	public void nologin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySupport.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("提示");
		builder.setMessage("您还没有登录，请问是否登录？");
		builder.setPositiveButton("登录", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				enterlogin();
			}
		});

		builder.setNegativeButton("注册", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				enterregister();
			}
		});

		builder.create();
		builder.show();

	}

	public void enterregister() {

		Intent intent = new Intent();
		intent.setClass(context, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	public void enterlogin() {
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		startActivity(intent);
		finish();

	}

	/**
	 * The network call runs on a separate thread; its outcome reaches the UI only through handler
	 * messages.
	 */
	public void enterschool() {
		mDialog = new ProgressDialog(context);
		mDialog.setTitle("提示");
		mDialog.setMessage("正在验证学校，请稍等……");
		mDialog.show();

		Thread loginThread = new Thread(new LoginThread());
		loginThread.start();
	}

	/**
	 * Maps the reduced reply to handler codes: "true" gives 0, "false" 1, "check" 2, "refuse" 4,
	 * and any other text, a non-200 status or an exception gives 3.
	 */
	@SuppressWarnings("deprecation")
	class LoginThread implements Runnable {
		@Override
		public void run() {
			// An empty openid is still sent when none is stored; the server reply then decides the
			// code.
			String openid = sp.getString("openid", "");
			boolean loginValidate = loginServer(openid);
			Message msg = handler.obtainMessage();
			if (loginValidate) {
				if (responseMsg.equals("true")) {
					msg.what = 0;
					handler.sendMessage(msg);
				} else if (responseMsg.equals("false")) {
					msg.what = 1;
					handler.sendMessage(msg);
				} else if (responseMsg.equals("check")) {
					msg.what = 2;
					handler.sendMessage(msg);
				} else if (responseMsg.equals("refuse")) {
					msg.what = 4;
					handler.sendMessage(msg);
				} else {
					msg.what = 3;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = 3;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 登录服务器进行验证学校
	 *
	 * @param openid 用户openid
	 * @return 服务器是否返回状态码200
	 */
	public boolean loginServer(String openid) {
		// Stays false on a non-200 status or any exception, and in both cases responseMsg keeps
		// its previous value.
		boolean loginValidate = false;
		// The endpoint is two string resources joined together.
		String urlStr = getString(R.string.schoolfirst) + getString(R.string.school);
		HttpPost request = new HttpPost(urlStr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("openid", openid);
			String content = String.valueOf(ClientKey);
			params.add(new BasicNameValuePair("json", content));
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			// 若状态码为200 ok
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				loginValidate = true;
				// Only a 200 response updates responseMsg.
				responseMsg = EntityUtils.toString(response.getEntity());
				L.i(responseMsg);
				// The reply is flattened to a bare word: for example [{"msg":"true"}] loses its
				// brackets and braces, then its quotes, giving msg:true, and removing "msg:"
				// leaves true.
				responseMsg = responseMsg.replace("[", "");
				responseMsg = responseMsg.replace("]", "");
				responseMsg = responseMsg.replace("{", "");
				responseMsg = responseMsg.replace("}", "");
				StringBuffer result = new StringBuffer();
				for (int i = 0; i < responseMsg.length(); i++) {
					char c = responseMsg.charAt(i);
					if (c == '\"') {
						continue;
					}
					result.append(c);
				}
				responseMsg = result.toString();
				responseMsg = responseMsg.replace("msg:", "");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginValidate;
	}

	/**
	 * 设置请求连接时间和SO连接时间
	 *
	 * @return 设置了超时的HttpClient
	 */
	public HttpClient getHttpClient() {
		// Each call builds a new client with a 5-second connect timeout and a 10-second read
		// timeout.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	/**
	 * 返回当前Activity的上下文对象
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * 获取登录用户SharedPreferences对象
	 *
	 * @return 登录用户的SharedPreferences
	 */
	public SharedPreferences getLoginUserSharedPre() {
		return this.sp;
	}


	// 清除缓存文件夹
	public int clearCacheFolder(File dir, long numDays) {
		// Returns how many files and directories were deleted, counted across all nested levels.
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				// Subdirectories are cleared first so their own delete can succeed afterwards; a
				// delete on a directory that still has entries fails and is not counted.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}
					// lastModified is in epoch milliseconds, so numDays is compared as an absolute
					// millisecond cutoff, not a count of days; for example 0 deletes nothing.
					if (child.lastModified() < numDays) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				// An exception, including a null listing from an unreadable directory, stops the
				// loop but keeps the count so far.
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}


	@Override
	public void CheckNetworkState() {
		//得到连接管理器对象
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

		// A device without a mobile (or Wi-Fi) radio has no NetworkInfo for that type.
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A missing NetworkInfo counts as disconnected.
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.DISCONNECTED : mobileInfo.getState();

		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.DISCONNECTED : wifiInfo.getState();

		// The prompt appears only when neither mobile nor Wi-Fi is connected or connecting.
		if (!(mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) && !(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)) {
			showTips();
		}
	}

	@Override
	public void showTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("没有可用网络");
		builder.setMessage("当前网络不可用，是否设置网络？");
		builder.setPositiveButton("确定", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Opens the system wireless settings screen by its action string.
				Intent mIntent = new Intent("android.settings.WIRELESS_SETTINGS");
				startActivity(mIntent);
			}
		});

		builder.setNegativeButton("取消", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.create();
		builder.show();
	}

	protected long mExitTime = 0;

	// 是否退出应用程序
	public void isExit() {
		// Confirming calls the application's exit, which acts on every activity registered in
		// onCreate.
		new AlertDialog.Builder(context).setTitle("确定退出程序?").setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				eimApplication.exit();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();

	}

	public void isunlogin() {
		// Confirming sends an unbind request, then wipes local preferences, the five message,
		// video log and friend tables, and the download folder before returning to login.
		new AlertDialog.Builder(context).setTitle("确定退出登陆?").setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				try {
					// Failures while building or sending this request are swallowed, so local data
					// is cleared whether or not the server unbinds.
					String url = getString(R.string.centerfirst) + getString(R.string.unbundling_drive_user);
					JSONObject ClientKey = new JSONObject();
					ClientKey.put("appcode", "YOUR_APP_CODE");
					ClientKey.put("appsecret", "YOUR_APP_SECRET");
					ClientKey.put("openid", sp.getString("openid", ""));
					ClientKey.put("bpush_channelid", sp.getString("bpush_channelid", ""));
					String content = String.valueOf(ClientKey);
					L.i(url);
					HttpURLTools httppost = new HttpURLTools(context);
					httppost.HttpPost(url, "json", content, new HttpURLTools.HttpPostCallback() {

						@Override
						public void HttpPost(String string) {
							// The server reply is only logged; it does not affect the local
							// cleanup below.
							L.i(string);

						}
					});
				} catch (Exception e) {
				}
				// 删除所有信息
				sp.edit().clear().commit();
				// 清空各表数据
				dbm = new DBManager(context);
				dbm.openDatabase();
				db = dbm.getDatabase();
				try {
					// Each table is read and its rows deleted one at a time by key through DbUtil;
					// each table has its own try, so a failure skips only that table.
					String sql = "select * from  t_systemmessage  where msgid>\"0\"";
					Cursor c = db.rawQuery(sql, null);
					L.i(String.valueOf(c.getCount()));
					while (c.moveToNext()) {
						String msgid = c.getString(c.getColumnIndex("msgid"));
						DbUtil.delete(context, "t_systemmessage", "msgid=?", new String[]{msgid});
					}
					c.close();
				} catch (Exception e) {
				}

				try {
					String sql = "select * from  t_classmessage  where msgid>\"0\"";
					Cursor c = db.rawQuery(sql, null);
					L.i(String.valueOf(c.getCount()));
					while (c.moveToNext()) {
						String msgid = c.getString(c.getColumnIndex("msgid"));
						DbUtil.delete(context, "t_classmessage", "msgid=?", new String[]{msgid});
					}
					c.close();
				} catch (Exception e) {
				}
				try {
					String sql = "select * from  t_schoolmessage  where msgid>\"0\"";
					Cursor c = db.rawQuery(sql, null);
					L.i(String.valueOf(c.getCount()));
					while (c.moveToNext()) {
						String msgid = c.getString(c.getColumnIndex("msgid"));
						DbUtil.delete(context, "t_schoolmessage", "msgid=?", new String[]{msgid});
					}
					c.close();
				} catch (Exception e) {
				}
				try {
					String sql = "select * from  t_videolog  where videoid>\"0\"";
					Cursor c = db.rawQuery(sql, null);
					L.i(String.valueOf(c.getCount()));
					while (c.moveToNext()) {
						String videoid = c.getString(c.getColumnIndex("videoid"));
						DbUtil.delete(context, "t_videolog", "videoid=?", new String[]{videoid});
					}
					c.close();
				} catch (Exception e) {
				}
				try {
					String sql = "select * from  t_friends  where friendopenid>\"0\"";
					Cursor c = db.rawQuery(sql, null);
					L.i(String.valueOf(c.getCount()));
					while (c.moveToNext()) {
						String friendopenid = c.getString(c.getColumnIndex("friendopenid"));
						DbUtil.delete(context, "t_friends", "friendopenid=?", new String[]{friendopenid});
					}
					c.close();
				} catch (Exception e) {
				}
				// All five tables are processed before the database is closed.
				dbm.closeDatabase();
				db.close();
				// Removes the qzqcdown folder under external storage.
				String path = Environment.getExternalStorageDirectory() + "/qzqcdown/";
				FileUtils.deleteFile(path);
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	// 显示普通吐司
	@Override
	public void DisplayToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

	}

	@Override
	public EimApplication getEimApplication() {
		return eimApplication;
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and can touch dialogs and toasts.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySupport.this.context);
			// Every case cancels mDialog, which enterschool must have opened beforehand.
			switch (msg.what) {
				// 表示学校已验证通过
				case 0:
					mDialog.cancel();
					// On approval the status "2" and the certification flag are stored, which lets
					// later iflogin calls return true.
					sp.edit().putString("status", "2").commit();
					sp.edit().putBoolean("certification", true).commit();
					String classname = sp.getString("class", "");
					// Strips the "正在验证：" prefix from the stored class name.
					SPUtils.put("userdata", context, "class", classname.replace("正在验证：", ""));
					Toast.makeText(getApplicationContext(), "学校验证通过！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					mDialog.cancel();
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("提示");
					builder.setMessage("您还没有绑定学校，请先绑定学校？");
					builder.setPositiveButton("确定", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							Intent intent = new Intent();
							// Code 1 means the server returned "false"; confirming leads to school
							// registration and finishes this activity.
							intent.setClass(context, RegisterSchoolActivity.class);
							startActivity(intent);
							finish();
						}
					});

					builder.setNegativeButton("取消", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

						}
					});

					builder.create();
					builder.show();
					break;
				case 2:
					mDialog.cancel();
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("提示");
					builder.setMessage("您还没有通过验证，请联系验证人？");
					builder.setNegativeButton("确定", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

						}
					});

					builder.create();
					builder.show();
					break;
				case 3:
					mDialog.cancel();
					// Code 3 covers any unrecognised reply, a non-200 status and a request
					// exception.
					Toast.makeText(getApplicationContext(), "URL验证失败！", Toast.LENGTH_SHORT).show();

					break;
				case 4:
					mDialog.cancel();
					// Case 4 runs into default, which only breaks.
					Toast.makeText(getApplicationContext(), "审核被驳回！", Toast.LENGTH_SHORT).show();
				default:
					break;
			}
		}
	};
}
