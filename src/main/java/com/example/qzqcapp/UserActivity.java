/*
 * Runs the personal-center screen: it shows the user's name and role from shared preferences,
 * opens other screens from the menu rows, and replaces the avatar. Tapping the avatar offers the
 * gallery or the camera, and either result is sent to a square crop request. The crop result is
 * resized and saved, then getImageToView submits an upload to a two-thread pool and waits on its
 * Future until the shared Url[0] slot is filled. It posts the returned address with the user's
 * openid and reopens the tab host. The upload Future and Url slot are shared between the pool task
 * and the waiting caller.
 */
package com.example.qzqcapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.mode.FormFile;
import com.example.qzqcapp.login.RegisterInfoActivity;
import com.example.qzqcapp.login.RegisterSchoolActivity;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.qzqcapp.user.AboutActivity;
import com.example.qzqcapp.user.PasswordResetActivity;
import com.example.util.FileUtils;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SDCardUtils;
import com.example.util.SocketHttpRequester;
import com.example.util.edit.pic.Bimp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class UserActivity extends ActivitySupport implements View.OnClickListener {	
	private static final String DEBUG_TAG = null;
	//"个人中心" 界面组件
	private TextView b_return, first_title;
	/**
	 * Set from the same preferences in both initSettings and onResume.
	 */
	private TextView username, classname; 
	/**
	 * Each row is routed by view id through onClick.
	 */
	private LinearLayout user_exit, user_prepaid, user_promote, user_info, user_school, user_passwordreset, user_about;
	private ImageView faceImage;
	//"选择本地图片","拍照"操作提示框数据
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/* 头像名称 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	/* 请求码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * The three request codes tell onActivityResult which stage of the avatar flow returned.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	//线程池
	private ExecutorService service = Executors.newFixedThreadPool(2);
	/**
	 * Null until the first upload; each call to loadImagesByExecutors replaces it, so only the
	 * latest task is awaited.
	 */
	private Future<?> upload;// 最近提交的上传，getImageToView等它结束
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化
		try {
			initSettings();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() throws IOException {
		// Must come before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qzqc_user);

		b_return = (TextView)findViewById(R.id.back);
		first_title = (TextView)findViewById(R.id.title);
		first_title.setText("个人中心");
		b_return.setVisibility(View.INVISIBLE);
		username = (TextView)findViewById(R.id.username);
		classname = (TextView)findViewById(R.id.classname);
		// "firstdialog" picks the logged-in layout. usertype "1" shows the child's name and class,
		// "2" a teacher's class, "3" an admin's school. Any other value, including "" when the key
		// is missing, shows the nickname as unbound. When the flag is false, classname keeps its
		// layout text.
		if (sp.getBoolean("firstdialog", false)) {
			if ((sp.getString("usertype", "")).equals("1")) {
				username.setText(sp.getString("childname", ""));
				classname.setText(sp.getString("class", "") + "学生");
			} else if ((sp.getString("usertype", "")).equals("2")) {
				username.setText(sp.getString("realname", ""));
				classname.setText(sp.getString("class", "") + "老师");
			} else if ((sp.getString("usertype", "")).equals("3")) {
				username.setText(sp.getString("realname", ""));
				classname.setText(sp.getString("school", "") + "管理员");
			} else {
				username.setText(sp.getString("nikename", ""));
				classname.setText("未绑定幼儿园");
			}
		} else {
			username.setText("未登录");
		}

		user_exit = (LinearLayout)findViewById(R.id.user_exit);
		user_prepaid = (LinearLayout)findViewById(R.id.user_prepaid);
		user_promote = (LinearLayout)findViewById(R.id.user_promote);
		user_info = (LinearLayout)findViewById(R.id.user_info);
		user_school = (LinearLayout)findViewById(R.id.user_school);
		user_passwordreset = (LinearLayout)findViewById(R.id.user_passwordreset);
		user_about = (LinearLayout)findViewById(R.id.user_about);
		user_exit.setOnClickListener(this);
		user_prepaid.setOnClickListener(this);
		user_promote.setOnClickListener(this);
		user_info.setOnClickListener(this);
		user_school.setOnClickListener(this);
		user_passwordreset.setOnClickListener(this);
		user_about.setOnClickListener(this);

		faceImage = (ImageView)findViewById(R.id.usericon);
		// Same path that onActivityResult hands to getImageToView after saving, so a previous
		// avatar shows on start.
		File tempFile = new File(Environment.getExternalStorageDirectory() + "/qzqcdown/faceImage.JPEG");
		if (tempFile.exists()) {
			Drawable d = Drawable.createFromPath(Uri.fromFile(tempFile).getPath());
			faceImage.setImageDrawable(d);
		}
		faceImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Shared by the branches that only set a target class; the prepaid branch builds its own
		// intent.
		Intent intent = new Intent();
		switch(v.getId()) {
		case R.id.usericon:
			showDialog();
			break;
		case R.id.user_prepaid:
			// 充值,创建新webview,进行充值
			Intent in = new Intent();
			// The openid is appended inside single quotes, e.g. abc gives …'abc'. With no openid
			// stored it ends in ''.
			String url = getString(R.string.videofirst) + getString(R.string.video_prepaid_time) + "'" + sp.getString("openid", "") + "'";
			in.setClass(context, OtherWebViewActivity.class);
			in.putExtra("urlStr", url);
			in.putExtra("title", "在线商城");
			startActivity(in);
			// Each navigating branch finishes this screen, so it leaves the back stack once the
			// target starts.
			finish();
			break;
		case R.id.user_promote:
			// 推广
			showDialog("正在开发中，请等待……");
			break;
		case R.id.user_info: 
			// 个人信息
			intent.setClass(context, RegisterInfoActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.user_school: 
			// 绑定幼儿园
			intent.setClass(context, RegisterSchoolActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.user_passwordreset:
			// 修改密码界面
			intent.setClass(context, PasswordResetActivity.class);
			// The key is kept exactly as spelled here; a receiver must look it up with this
			// spelling.
			intent.putExtra("toavtivity", "UserActivity");
			startActivity(intent);
			finish();
			break;
		case R.id.user_about:
			// 关于界面
			intent.setClass(context, AboutActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.user_exit: 
			// 退出登录
			isunlogin();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Overrides without calling super, so the default finish on back does not run.
		isExit();
	}
	
	/**
	 * 弹出提示信息
	 * @param str 提示内容
	 */
	private void showDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(str);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
		.setTitle("设置头像")
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery,IMAGE_REQUEST_CODE);
					break;
				case 1:
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The directory choice is repeated verbatim in onActivityResult and
					// startPhotoZoom so all three agree on the file path.
					StringBuffer sDir = new StringBuffer();
					if (SDCardUtils.isSDCardEnable()) {
						sDir.append(Environment.getExternalStorageDirectory() + "/MyPicture/");
					} else {
						String dataPath = Environment.getRootDirectory().getPath();
						sDir.append(dataPath + "/MyPicture/");
					}
					File fileDir = new File(sDir.toString());
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					File file = new File(fileDir,IMAGE_FILE_NAME);
					Uri imageUri = Uri.fromFile(file);
					// With EXTRA_OUTPUT the camera writes to this file, which is why the camera
					// result reads the file rather than the returned intent.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
					startActivityForResult(intentFromCapture,CAMERA_REQUEST_CODE);
					break;
				default:
					break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED is skipped; super is called on every path.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery's content URI is cropped to 300 by 300.
				startPhotoZoom(data.getData(), 300);
				break;
			case CAMERA_REQUEST_CODE: 
				StringBuffer sDir = new StringBuffer();
				if (SDCardUtils.isSDCardEnable()) {
					sDir.append(Environment.getExternalStorageDirectory() + "/MyPicture/");
				} else {
					String dataPath = Environment.getRootDirectory().getPath();
					sDir.append(dataPath + "/MyPicture/");
				}
				File fileDir = new File(sDir.toString());
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File tempFile = new File(fileDir, IMAGE_FILE_NAME);
				// Ignores `data` and crops the file the camera wrote through EXTRA_OUTPUT.
				startPhotoZoom(Uri.fromFile(tempFile), 300);
				break;
			case RESULT_REQUEST_CODE:
				// Same file the crop request was told to write through EXTRA_OUTPUT.
				String cropPath = "";
				if (SDCardUtils.isSDCardEnable()) {
					cropPath = Environment.getExternalStorageDirectory() + "/MyPicture/" + IMAGE_FILE_NAME;
				} else {
					cropPath = Environment.getRootDirectory().getPath() + "/MyPicture/" + IMAGE_FILE_NAME;
				}
				try {
					Bitmap bitmap = Bimp.revitionImageSize(cropPath);
					FileUtils.saveBitmap(bitmap, "faceImage");
				} catch (IOException e) {
					e.printStackTrace();
					// An unreadable crop uploads nothing rather than an old avatar file.
					break;
				}
				// Always under external storage, unlike cropPath.
				String path = Environment.getExternalStorageDirectory() + "/qzqcdown/" + "faceImage.JPEG";
				// With a null result intent nothing is uploaded and this screen stays open.
				if (data != null) {
					getImageToView(path);
				} 
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests a 1:1 crop scaled to size by size, e.g. 300 gives 300 by 300. The output goes to
	 * MyPicture/faceImage.jpg, which the RESULT_REQUEST_CODE branch reads.
	 */
	public void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		StringBuffer sDir = new StringBuffer();
		if (SDCardUtils.isSDCardEnable()) {
			sDir.append(Environment.getExternalStorageDirectory() + "/MyPicture/");
		} else {
			String dataPath = Environment.getRootDirectory().getPath();
			sDir.append(dataPath + "/MyPicture/");
		}
		File fileDir = new File(sDir.toString());
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(fileDir, IMAGE_FILE_NAME);
		Uri imageUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	//创建服务器交互的线程
	private void loadImagesByExecutors(Map<String, String> params,FormFile formfile, final int i) {
		// Runs on the pool; its only result for the caller is what it writes into Url[0].
		upload = service.submit(new Runnable() {
			@Override
			public void run() {
				// Upload endpoint built from two string resources.
				String urlPath = getString(R.string.resourcefirst) + getString(R.string.update_image);
				try {
					String responseMsg = SocketHttpRequester.post(urlPath,params, formfile);
					// getImageToView waits on this task's Future and then reads the slot. If post
					// throws, the slot gets "" so the wait ends too.
					Url[0] = responseMsg;
				} catch (Exception e) {
					e.printStackTrace();
					Url[0] = "";
				}
			}
		});
	}

	/**
	 * True exactly when Url[0] is still null; Url[1] is not examined.
	 */
	private boolean ifempty() {
		boolean t = false;
		for (int i = 0; i < 2; i++) {
			if (Url[0] == null) {
				t = true;
				break;
			}
		}
		return t;
	}

	/**
	 * Only index 0 is used: null while an upload is pending, "" after a failure, otherwise the
	 * server's response.
	 */
	String[] Url = new String[2];
	private void posting(String body) {
		try {
			// The profile update URL is built from two string resources.
			String url = getString(R.string.centerfirst) + getString(R.string.user_best);
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("openid", sp.getString("openid", ""));
			ClientKey.put("invitecode", "");
			// The uploaded address goes in as "image" alongside the openid and an empty invite
			// code.
			ClientKey.put("image", body);
			String content = String.valueOf(ClientKey);
			L.i(url + "&json=" + content);
			HttpURLTools httppost = new HttpURLTools(this);
			// The JSON is sent as the single form field "json".
			httppost.HttpPost(url, "json", content, new HttpURLTools.HttpPostCallback() {
				@Override
				public void HttpPost(String responseMsg) {
					// Strips every bracket so a one-element array parses as an object, e.g.
					// [{"msg":"success"}] becomes {"msg":"success"}. Brackets inside values are
					// removed too.
					String r = JSONUtils.getString(responseMsg.replace("[", "").replace("]", ""), "msg", "");
					if (r.equals("success")) {
					} 
				}
			});
		} catch (Exception e1) {
			// Failures are logged and swallowed, so getImageToView still goes on to navigate.
			Log.e("", e1.toString());
		}
	}
	
	/**
	 * Uploads the cropped avatar, forwards the returned address to the user endpoint, and then
	 * reopens the tab host on tab "4". Navigation still happens if building the JSON or the upload
	 * fails.
	 */
	private void getImageToView(String path) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("typecode", "USER_IMAGE");
			String content = String.valueOf(ClientKey);
			// The upload form carries one "json" field tagged USER_IMAGE, plus the file part.
			params.put("json", content);
			// FormFile格式为Resource
			File uploadFile = new File(path);
			L.i("chengong " + uploadFile);
			FormFile formfile = new FormFile(IMAGE_FILE_NAME, uploadFile,"Resource", null);
			loadImagesByExecutors(params, formfile,0);
			// 等待上传线程返回图片地址
			while (ifempty()) {
				// An exception thrown by the task surfaces here and is caught below, skipping the
				// post.
				upload.get();
			}
			// "" means the upload failed: nothing to save to the profile
			if (!Url[0].equals("")) {
				posting(Url[0]);
			}
			// Cleared so the next upload waits again instead of reading this response.
			Url[0] = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setClass(context, FirstActivity.class);
		// Passed as the string "4", not an int.
		intent.putExtra("CurrentTab", "4");
		startActivity(intent);
		finish();
	}
	
	//重载生命周期七个要素
	/*
	 * onCreate()	  onStart()   onResume()	Running   onPause()    onStop()	   onDestroy()
	 * 
	 *     创建       可见		运行中状态    不可见	   销毁
	  Resumed<------------------------------------------>Stopped
	 * 
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Repeats initSettings' label logic so preferences changed elsewhere show when this screen
		// returns.
		if (sp.getBoolean("firstdialog", false)) {
			if ((sp.getString("usertype", "")).equals("1")) {
				username.setText(sp.getString("childname", ""));
				classname.setText(sp.getString("class", "") + "学生");
			} else if ((sp.getString("usertype", "")).equals("2")) {
				username.setText(sp.getString("realname", ""));
				classname.setText(sp.getString("class", "") + "老师");
			} else if ((sp.getString("usertype", "")).equals("3")) {
				username.setText(sp.getString("realname", ""));
				classname.setText(sp.getString("school", "") + "管理员");
			} else {
				username.setText(sp.getString("nikename", ""));
				classname.setText("未绑定幼儿园");
			}
		} else {
			username.setText("未登录");
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops new tasks; an upload already running still finishes.
		service.shutdown();
		super.onDestroy();
	}

}
