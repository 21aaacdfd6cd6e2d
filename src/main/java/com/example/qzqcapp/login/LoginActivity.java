/*
 * Runs the login screen: it checks the typed or remembered account against the central server,
 * then loads the user's school and profile data before opening FirstActivity on tab "0". onCreate
 * wires the widgets and calls LoadUserdata, which may start login() at once when both "save info"
 * and "auto login" were stored as true. login() shows mDialog and starts LoginThread on a new
 * thread; LoginThread calls loginServer, checks the school URL and sends a result code to handler.
 * The handler, which runs on the main thread, either clears the stored credentials or saves them
 * with the "openid" and requests the school profile, whose callback writes many keys into sp and
 * the "userdata" store. responseMsg and mDialog are shared across these steps: loginServer writes
 * responseMsg, and the handler cancels the dialog that login() created.
 */
package com.example.qzqcapp.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.qzqcapp.user.PasswordResetActivity;
import com.example.service.SchoolService;
import com.example.service.UserService;
import com.example.service.dwonload.DownloadMore;
import com.example.util.HttpURLTools;
import com.example.util.HttpURLTools.HttpPostCallback;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.NetUtils;
import com.example.util.SPUtils;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One onClick switch serves all four tappable views, because the activity registers itself as
 * their listener.
 */
public class LoginActivity extends ActivitySupport implements
		android.view.View.OnClickListener {

	private Button btn_login, btn_login_regist;
	private EditText inputUsername, inputPassword;
	private CheckBox saveInfoItem, AutoLogin, showPasswordBox;
	/**
	 * login() creates a new dialog for each attempt; handler cases 1, 2 and 3 cancel it directly,
	 * while case 0 leaves it open until the school-info callback cancels it.
	 */
	private ProgressDialog mDialog;
	/**
	 * isRemembered fills these from the stored "username" and "password" keys; LoginThread
	 * declares locals with the same names that shadow them.
	 */
	private String realUsername, realPassword;
	private TextView p_back, forgot_password;

	private static final String DEBUG_TAG = null;
	/**
	 * loginServer writes this on the background thread; LoginThread compares it with "error" to
	 * choose the message code, and handler cases 0 and 3 store it as "openid".
	 */
	private String responseMsg = "";
	/**
	 * Handler message code for a rejected password; the other codes 0, 2 and 3 are written as
	 * literals in LoginThread and handler.
	 */
	private static final int LOGIN_ERROR = 1;

	/**
	 * Read once in LoadUserdata from the "saveInfoItem" and "AutoLogin" keys to decide whether to
	 * fill the fields and log in at once.
	 */
	private boolean saveInfoStatus;
	private boolean autoLoginStatus;

	// 标题
	private TextView p_title;
	/**
	 * Consecutive ids starting at Menu.FIRST, which is 1, so these three are 1, 2 and 3.
	 */
	public static final int MENU_PWD_BACK = Menu.FIRST;
	public static final int MENU_HELP = Menu.FIRST + 1;
	public static final int MENU_EXIT = Menu.FIRST + 2;

	int REQUEST_CODE = 0;

	/**
	 * Both timeouts are in milliseconds: 5 * 1000 gives 5000 ms to connect and 10 * 1000 gives
	 * 10000 ms to wait for data. SO_TIMEOUT also limits the wait for the avatar file.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;// 设置请求超时5秒钟
	private static final int SO_TIMEOUT = 10 * 1000; // 设置等待数据超时10秒钟

	/**
	 * Builds the screen, restores saved login state and then attaches the checkbox listeners. The
	 * order matters: LoadUserdata calls setChecked before any listener exists, so restoring the
	 * boxes does not trigger the listeners' writes to sp.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_login);

		// 如果第一次登陆进行判断
		if (sp.getBoolean("firstdialog", false)) {
			// A true "firstdialog" flag means a login has already succeeded, so this goes straight
			// to FirstActivity. finish() does not return from onCreate, so the setup below still
			// runs.
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, FirstActivity.class);
			intent.putExtra("CurrentTab", "0");
			startActivity(intent);
			finish();
		}

		// 上一步按钮
		p_back = (TextView) findViewById(R.id.back);
		p_back.setOnClickListener(LoginActivity.this);

		// 忘记密码按钮
		forgot_password = (TextView) findViewById(R.id.forgot_password);
		forgot_password.setOnClickListener(LoginActivity.this);

		// 标题名
		p_title = (TextView) findViewById(R.id.title);
		p_title.setText("用户登陆");

		// 注册button
		btn_login_regist = (Button) findViewById(R.id.btn_login_regist);
		btn_login_regist.setOnClickListener(LoginActivity.this);

		// 登陆button
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(LoginActivity.this);

		// 用户名密码输入框
		inputUsername = (EditText) findViewById(R.id.et_qqNum);
		inputPassword = (EditText) findViewById(R.id.et_qqPwd);

		saveInfoItem = (CheckBox) findViewById(R.id.check1);
		AutoLogin = (CheckBox) findViewById(R.id.check2);
		showPasswordBox = (CheckBox) findViewById(R.id.checkBox1);

		// Must come after every findViewById above, because it sets the checkboxes and text fields
		// and may call login().
		LoadUserdata();
		// 判断网络状态
		CheckNetworkState();

		// 保存信息
		saveInfoItem
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// When checked, stores the current field text as the remembered
						// credentials and reads it back into the fields. When unchecked, also
						// clears AutoLogin, because auto-login depends on saved credentials.
						SharedPreferences.Editor editor = sp.edit();
						if (saveInfoItem.isChecked()) {
							editor.putString("username", inputUsername.getText()
									.toString());
							editor.putString("password", inputPassword.getText()
									.toString());
							editor.commit();

							inputUsername.setText(sp.getString("username", ""));
							inputPassword.setText(sp.getString("password", ""));

							sp.edit()
									.putBoolean("saveInfoItem", isChecked)
									.commit();
						} else {
							sp.edit()
									.putBoolean("saveInfoItem", isChecked)
									.commit();
							AutoLogin.setChecked(false);
						}
					}
				});

		// 自动登陆
		AutoLogin
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Auto-login may stay checked only while saveInfoItem is checked;
						// otherwise this unchecks the box again.
						if (saveInfoItem.isChecked()) {
								sp.edit()
										.putBoolean("AutoLogin", isChecked)
										.commit();
						} else {
							AutoLogin.setChecked(false);
							sp.edit().putBoolean("AutoLogin", isChecked)
									.commit();
						}
					}
				});

		// 明文密码按钮
		showPasswordBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// HideReturnsTransformationMethod shows the password as plain text and
						// PasswordTransformationMethod masks it; the box label switches to say
						// which action a tap will take next.
						if (isChecked) {
							// 设置明文显示
							inputPassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());

							showPasswordBox.setText("隐藏密码");

						} else {
							// 设置隐藏密码显示
							inputPassword
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());

							showPasswordBox.setText("显示密码");
						}
					}
				});

	}

	/**
	 * Fills the input fields from the stored "username" and "password" only when both are
	 * non-empty. If either is empty, the fields keep whatever they held. An exception is printed
	 * and otherwise ignored.
	 */
	private boolean isRemembered() {
		try {

			realUsername = sp.getString("username", "");
			realPassword = sp.getString("password", "");

			if (!realUsername.equals("") && realUsername != null) {
				if (!realPassword.equals("") && realPassword != null) {
					inputUsername.setText("");
					inputPassword.setText("");

					inputUsername.setText(realUsername);
					inputPassword.setText(realPassword);
					
					Log.i("inputUsername", realUsername.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/*
	 * 加载用户自动登录信息
	 */
	private void LoadUserdata() {

		// 登录信息
		saveInfoStatus = sp.getBoolean("saveInfoItem", false);
		// Three outcomes: save and auto-login both true fills the fields and calls login(); save
		// only fills the fields; save false unchecks both boxes and empties the fields whatever
		// AutoLogin holds. For example, stored values true/false leave auto-login unchecked and
		// wait for the user to tap login.
		autoLoginStatus = sp.getBoolean("AutoLogin", false);

		if (saveInfoStatus) {
			if (autoLoginStatus) {
				saveInfoItem.setChecked(true);
				AutoLogin.setChecked(true);

				isRemembered();

				// 进行服务器验证
				login();

			} else {
				saveInfoItem.setChecked(true);
				AutoLogin.setChecked(false);
				isRemembered();
			}

		} else {
			saveInfoItem.setChecked(false);
			AutoLogin.setChecked(false);

			inputUsername.setText("");
			inputPassword.setText("");
		}
	}

	@Override
	public void onBackPressed() {
		// The back key calls isExit() instead of the default handling, which would finish the
		// activity.
		isExit();
	}

	/**
	 * Created in a field initializer of the activity, so it is bound to the main thread;
	 * LoginThread posts its result here so UI work and dialog handling run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The server returned "error". The password field is emptied, and both stored
			// credentials and both checkbox flags are reset, so the next launch neither fills the
			// fields nor logs in automatically.
			case LOGIN_ERROR:
				mDialog.cancel();

				DisplayToast("密码错误!");
				inputUsername.setText(inputUsername.getText().toString());
				inputPassword.setText("");

				sp.edit().putString("username", "").commit();
				sp.edit().putString("password", "").commit();
				sp.edit().putBoolean("saveInfoItem", false).commit();
				sp.edit().putBoolean("AutoLogin", false).commit();

				break;
			case 0:

				// openid must be stored first, because the school request below reads it back from
				// sp to build its JSON body.
				sp.edit().putString("openid", responseMsg).commit();
				sp.edit()
						.putString("username", inputUsername.getText()
								.toString()).commit();
				sp.edit()
						.putString("password", inputPassword.getText()
								.toString()).commit();
				sp.edit().putBoolean("saveInfoItem", true).commit();

				// 提交设备与用户信息
				String adddeviceurl = getString(R.string.centerfirst)
						+ getString(R.string.add_device);
				String deviceuserurl = getString(R.string.centerfirst)
						+ getString(R.string.drive_user);
				// Registers this device and user with the central server; both URLs combine the
				// centerfirst base with a path resource.
				UserService.addDeviceAndUser(context, adddeviceurl,
						deviceuserurl);

				// 获取学校年级班级信息
				try {
					String url = getString(R.string.schoolfirst)
							+ getString(R.string.get_user_school);

					// Request body for the school lookup: the app credentials plus the openid
					// saved just above, sent under the name "json".
					JSONObject ClientKey = new JSONObject();
					ClientKey.put("appcode", "YOUR_APP_CODE");
					ClientKey.put("appsecret", "YOUR_APP_SECRET");
					ClientKey.put("openid", sp.getString("openid", ""));

					String content = String.valueOf(ClientKey);
					// 开启HttpPost线程
					HttpURLTools httppost = new HttpURLTools(
							LoginActivity.this);
					httppost.HttpPost(url, "json", content,
							new HttpPostCallback() {

								@Override
								public void HttpPost(String responseMsg) {
									// The literal text "null" means no school is bound to the
									// account, which leads to the else branch below.
									if (!responseMsg.equals("null")) {
										// 去除[ ]
										responseMsg = responseMsg.replace("[",
												"");
										responseMsg = responseMsg.replace("]",
												"");

										// The profile is nested as a JSON string under "msg";
										// every later lookup reads fields from this inner text.
										String msg = JSONUtils.getString(
												responseMsg, "msg", "");
										L.i(msg);

										// 保存个人信息
										if (!JSONUtils.getString(msg,
												"provincecode", "").equals(
												"NULL")) {

											// 学校学生信息
											SPUtils.put(
													"userdata",
													LoginActivity.this,
													"provincecode",
													JSONUtils.getString(msg,
															"provincecode", ""));
											SPUtils.put(
													"userdata",
													LoginActivity.this,
													"province",
													JSONUtils.getString(msg,
															"province", ""));
											SPUtils.put(
													"userdata",
													LoginActivity.this,
													"citycode",
													JSONUtils.getString(msg,
															"citycode", ""));
											SPUtils.put("userdata",
													LoginActivity.this, "city",
													JSONUtils.getString(msg,
															"city", ""));
											SPUtils.put("userdata",
													LoginActivity.this, "area",
													JSONUtils.getString(msg,
															"area", ""));
											SPUtils.put(
													"userdata",
													LoginActivity.this,
													"areaid",
													JSONUtils.getString(msg,
															"areaid", ""));
											SPUtils.put(
													"userdata",
													LoginActivity.this,
													"streetcode",
													JSONUtils.getString(msg,
															"streetcode", ""));
											SPUtils.put("userdata",
													LoginActivity.this,
													"street",
													JSONUtils.getString(msg,
															"street", ""));
											SPUtils.put("userdata",
													LoginActivity.this,
													"class",
													JSONUtils.getString(msg,
															"classname", ""));
											SPUtils.put("userdata",
													LoginActivity.this,
													"classid",
													JSONUtils.getString(msg,
															"classid", ""));
											SPUtils.put("userdata",
													LoginActivity.this,
													"schoolid",
													JSONUtils.getString(msg,
															"schoolid", ""));
											SPUtils.put("userdata",
													LoginActivity.this,
													"school",
													JSONUtils.getString(msg,
															"schoolname", ""));

											SPUtils.put("userdata",
													LoginActivity.this,
													"usertype",
													JSONUtils.getString(msg,
															"usertype", ""));
											// "status" is kept in sp because the certification
											// flag and the friend-list request below both read it
											// back from there.
											sp.edit()
													.putString(
															"status",
															JSONUtils
																	.getString(
																			msg,
																			"status",
																			""))
													.commit();

											// 通过usertype判断所在身份
											if (JSONUtils.getString(msg,
													"usertype", "").equals("1")) {
												// usertype "1" stores the account's name as
												// "childname" in "userdata"; any other value stores
												// it as "realname" in sp.
												SPUtils.put(
														"userdata",
														LoginActivity.this,
														"childname",
														JSONUtils.getString(
																msg, "name", ""));
											} else {
												sp.edit()
														.putString(
																"realname",
																JSONUtils
																		.getString(
																				msg,
																				"name",
																				""))
														.commit();
											}

										}

										// 个人详细信息
										if (!JSONUtils.getString(msg,
												"nikename", "").equals("NULL")) {

											// The personal details block runs only when "nikename"
											// is not "NULL". The server's reside* fields are saved
											// under home_* keys, e.g. "residecitycode" becomes
											// "home_citycode".
											sp.edit()
													.putString(
															"birth",
															JSONUtils.getString(
																	msg,
																	"birthday",
																	""))
													.commit();
											sp.edit()
													.putBoolean(
															"ifextend",
															JSONUtils
																	.getBoolean(
																			msg,
																			"ifextend",
																			false))
													.commit();
											sp.edit()
													.putString(
															"email",
															JSONUtils.getString(
																	msg,
																	"email", ""))
													.commit();
											sp.edit()
													.putString(
															"home_province",
															JSONUtils.getString(
																	msg,
																	"resideprovince",
																	"")).commit();
											sp.edit()
													.putString(
															"home_city",
															JSONUtils.getString(
																	msg,
																	"residecity",
																	"")).commit();
											sp.edit()
													.putString(
															"home_area",
															JSONUtils.getString(
																	msg,
																	"residedist",
																	"")).commit();
											sp.edit()
													.putString(
															"home_street",
															JSONUtils.getString(
																	msg,
																	"residestreet",
																	"")).commit();

											sp.edit()
													.putString(
															"home_provincecode",
															JSONUtils.getString(
																	msg,
																	"resideprovincecode",
																	"")).commit();
											sp.edit()
													.putString(
															"home_citycode",
															JSONUtils.getString(
																	msg,
																	"residecitycode",
																	"")).commit();
											sp.edit()
													.putString(
															"home_areaid",
															JSONUtils.getString(
																	msg,
																	"residedistcode",
																	"")).commit();
											sp.edit()
													.putString(
															"home_streetcode",
															JSONUtils.getString(
																	msg,
																	"residestreetcode",
																	"")).commit();
											sp.edit()
													.putString(
															"address",
															JSONUtils.getString(
																	msg,
																	"address",
																	"")).commit();
											sp.edit()
													.putString(
															"QQ",
															JSONUtils.getString(
																	msg,
																	"userqq", ""))
													.commit();
											sp.edit()
													.putString(
															"code",
															JSONUtils.getString(
																	msg,
																	"postcode",
																	"")).commit();
										}

										// 保存用户名
										if (JSONUtils.getString(msg, "nikename",
												"").equals("NULL")) {

											// Nickname choice: server "NULL" means use the typed
											// username. Otherwise an empty "usertype" in sp also
											// falls back to the username, and only then is the
											// server's "nikename" used.
											sp.edit()
													.putString(
															"nikename",
															inputUsername
																	.getText()
																	.toString())
													.commit();

										} else {
											if (sp.getString("usertype", "")
													.equals("")
													|| sp.getString("usertype",
															"") == null) {
												sp.edit()
														.putString(
																"nikename",
																inputUsername
																		.getText()
																		.toString())
														.commit();
											} else {
												sp.edit()
														.putString(
																"nikename",
																JSONUtils
																		.getString(
																				msg,
																				"nikename",
																				""))
														.commit();
											}
										}

										// 保存头像
										if (!JSONUtils.getString(msg, "image",
												"").equals("NULL")) {

											// Downloads the avatar from the URL in "image" into
											// the qzqcdown folder on external storage as
											// faceImage.JPEG.
											DownloadMore download = new DownloadMore();
											download.downloadmore(
													Environment
															.getExternalStorageDirectory()
															+ "/qzqcdown/",
													JSONUtils.getString(msg,
															"image", ""),
													"faceImage.JPEG", 1);
											File tempFile = new File(
													Environment
															.getExternalStorageDirectory()
															+ "/qzqcdown/faceImage.JPEG");

											// 等待下载完成，最多等SO_TIMEOUT（下载失败时文件不会出现）
											long waitEnd = System.currentTimeMillis() + SO_TIMEOUT;
											while (true) {
												if (tempFile.exists()
														|| System.currentTimeMillis() > waitEnd) {
													break;
												}
												try {
													Thread.sleep(50);
												} catch (InterruptedException e) {
													break;
												}
											}

										}

										// Status "2" marks the account as certified; any other
										// value, including an empty one, stores false.
										if (sp.getString("status", "").equals("2")) {
											sp.edit()
													.putBoolean(
															"certification",
															true).commit();
										} else {
											sp.edit()
													.putBoolean(
															"certification",
															false).commit();
										}
										
										if (sp.getString("status", "").equals("2")) {
											// 获取班级好友列表	
											String getfriendurl = getString(R.string.schoolfirst) + getString(R.string.get_friend);
											// The class friend list is requested only for
											// certified accounts, status "2".
											UserService.getfriend(context, getfriendurl);
										}

										mDialog.cancel();
										// Setting "firstdialog" true makes the next onCreate skip
										// this screen and open FirstActivity at once.
										sp.edit().putBoolean("firstdialog",
												true).commit();
										DisplayToast("登录成功！");

										// 转到第一个tabactivity
										Intent intent = new Intent();
										intent.setClass(LoginActivity.this,
												FirstActivity.class);
										intent.putExtra("CurrentTab", "0");
										startActivity(intent);
										// 关闭当前activity
										finish();
									} else {

										// Account without a school binding: login still counts as
										// successful, and the typed username becomes the nickname.
										mDialog.cancel();
										sp.edit().putBoolean("firstdialog",
												true).commit();
										// 昵称保存为用户名
										sp.edit()
												.putString(
														"nikename",
														inputUsername.getText()
																.toString())
												.commit();

										DisplayToast("账号登录成功，未绑定学校！");

										// 转到第一个tabactivity
										Intent intent = new Intent();
										intent.setClass(
												LoginActivity.this,
												FirstActivity.class);
										intent.putExtra("CurrentTab",
												"0");
										startActivity(intent);
										// 关闭当前activity
										finish();
									}
								}
							});

				} catch (Exception e) {
					// Errors while building the JSON or starting the request are only logged here.
					Log.e(DEBUG_TAG, e.toString());
				}

				break;

			case 2:
				// Code 2 means loginServer returned false: a non-200 status or an exception during
				// the request.
				mDialog.cancel();

				Toast.makeText(getApplicationContext(), "URL验证失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 3:
				// Code 3 means the login request succeeded but the school URL check failed. The
				// credentials and openid are saved and the typed username becomes the nickname;
				// the school profile is not fetched.
				mDialog.cancel();
				sp.edit().putString("openid", responseMsg).commit();
				sp.edit()
						.putString("nikename", inputUsername.getText()
								.toString()).commit();
				// 如果昵称为空，默认为用户名
				sp.edit()
						.putString("username", inputUsername.getText()
								.toString()).commit();
				sp.edit()
						.putString("password", inputPassword.getText()
								.toString()).commit();
				sp.edit().putBoolean("saveInfoItem", true).commit();
				sp.edit().putBoolean("firstdialog", true).commit();
				// 友情提示
				DisplayToast("账号登录成功，账号信息更新失败,下次启动将尝试为您更新信息");

				// 转到第一个tabactivity
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, FirstActivity.class);
				intent.putExtra("CurrentTab", "0");
				startActivity(intent);
				// 关闭当前activity
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {

		// Shared by the forgot-password and back cases; the register case builds its own intent.
		Intent intent = new Intent();

		switch (v.getId()) {

		case R.id.forgot_password:

			intent.setClass(LoginActivity.this, PasswordResetActivity.class);
			// Tells PasswordResetActivity which screen opened it, under the key "toavtivity" as
			// spelled.
			intent.putExtra("toavtivity", "LoginActivity");
			startActivity(intent);

			break;

		case R.id.btn_login:

			// 请求班级通知函
			String url_school_inform_sms = getString(R.string.schoolfirst)
					+ getString(R.string.get_school_inform_sms);
			String url_class_inform_sms = getString(R.string.schoolfirst)
					+ getString(R.string.get_class_inform_sms);
			// Fetches school and class notices on every login tap, before the login result is
			// known.
			SchoolService.getinform_sms(context, url_school_inform_sms,
					url_class_inform_sms);

			login();

			break;

		case R.id.btn_login_regist:

			Intent intent1 = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(intent1);

			break;

		case R.id.back:

			try {
				// Disables the back view first so repeated taps cannot start FirstActivity more
				// than once.
				p_back.setClickable(false);
				
				intent.setClass(LoginActivity.this,
						FirstActivity.class);
				intent.putExtra("CurrentTab", "0");
				startActivity(intent);
				finish();
			} catch (Exception e) {
				Log.e(DEBUG_TAG, e.toString());
			}

			break;

		}
	}

	/**
	 * 登陆统一函数
	 */
	public void login() {
		// Requires both fields to be non-empty. The network work runs on its own thread because
		// loginServer blocks for up to the client timeouts.
		if (TextUtils.isEmpty(inputUsername.getText())
				|| TextUtils.isEmpty(inputPassword.getText())) {
			// 弹出Toast提示
			DisplayToast("帐号或密码没有输入，请输入完整");
		} else {
			// 进度条窗口
			mDialog = new ProgressDialog(this);
			mDialog.setTitle("登陆");
			mDialog.setMessage("正在登陆服务器，请稍后...");
			mDialog.show();
			// 开启LoginThread线程
			Thread loginThread = new Thread(new LoginThread());
			loginThread.start();
		}
	}

	class LoginThread implements Runnable {
		public void run() {

			// Reads the field text at the moment the thread starts; these values are what
			// loginServer sends.
			String username = inputUsername.getText().toString();
			String password = inputPassword.getText().toString();

			// 获取检测信息状态
			boolean checkstatus = sp.getBoolean("checkstatus", false);

			// 判断是否选择记住密码
			if (checkstatus) {
				// 重新获取登录信息
				String realUsername = sp.getString("username", "");
				String realPassword = sp.getString("password", "");

				if (realUsername.equals("") && realUsername == null
						&& realPassword.equals("") && realPassword == null) {
				} else {
					// 登录信息对比
					if (username.equals(realUsername)) {
						if (password.equals(realPassword)) {
							// 信息填写完整
							username = inputUsername.getText().toString();
							password = inputPassword.getText().toString();
						}
					}

				}
			}

			// Result codes: loginServer false gives 2; true with a reachable school URL gives 1
			// when responseMsg is "error" and 0 otherwise; true with an unreachable school URL
			// gives 3.
			boolean loginValidate = loginServer(username, password);
			// obtainMessage reuses a pooled Message bound to handler; what is set in each branch
			// before sending.
			Message msg = handler.obtainMessage();
			if (loginValidate) {
				if (NetUtils
						.checkURL(getString(R.string.schoolfirst)
								+ getString(R.string.get_user_school))) {
					if (responseMsg.equals("error")) {
						msg.what = LOGIN_ERROR;
					} else {
						msg.what = 0;
					}
					handler.sendMessage(msg);
				} else {
					msg.what = 3;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 
	 * 服务器验证
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	private boolean loginServer(String username, String password) {
		// Posts the credentials to the central login URL. The typed username is sent as both
		// "mobilephone" and "username", beside the app code and secret. Returns true on HTTP 200
		// whatever the body says, so LoginThread checks responseMsg for "error" separately.
		boolean loginValidate = false;
		String urlStr = getString(R.string.centerfirst)
				+ getString(R.string.login);
		HttpPost request = new HttpPost(urlStr);
		Log.i("urlStr", urlStr);
		// post的参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("password", password);
			ClientKey.put("mobilephone", username);
			ClientKey.put("username", username);
			String content = String.valueOf(ClientKey);

			// The JSON text travels as a URL-encoded form field named "json", encoded as UTF-8.
			params.add(new BasicNameValuePair("json", content));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// 发出请求
			HttpClient client = getHttpClient();
			// 得到responce对象
			HttpResponse response = client.execute(request);
			// 判断是否请求成功
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// Strips brackets, takes the "msg" value, then removes double quotes and any
				// "msg:" prefix. For example, an extracted value of "abc" with quotes ends up as
				// abc, which the handler stores as the openid.
				responseMsg = EntityUtils.toString(response.getEntity());
				// 去除[ ]
				responseMsg = responseMsg.replace("[", "");
				responseMsg = responseMsg.replace("]", "");
				responseMsg = JSONUtils.getString(responseMsg, "msg", "");
				StringBuffer result = new StringBuffer();
				// Copies every character except double quotes, so quoted tokens become bare text
				// before the "msg:" prefix is removed.
				for (int i = 0; i < responseMsg.length(); i++) {
					char ch = responseMsg.charAt(i); // get char at index i
					if (ch != '\"') { // drop double quotes
						result.append(ch);
					}
				}
				responseMsg = result.toString();
				responseMsg = responseMsg.replace("msg:", "");
				loginValidate = true;
			}
		} catch (Exception e) {
			// An exception leaves loginValidate false, which LoginThread reports as code 2.
			e.printStackTrace();
		}
		return loginValidate;
	}

	@Override
	public void onPause() {
		// Closes this screen whenever it is paused, including when the register or password-reset
		// screen opens, so coming back needs a new instance.
		finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	public HttpClient getHttpClient() {
		// Each call builds a new client with a 5000 ms connect timeout and a 10000 ms read
		// timeout, so one login request waits at most about 15 seconds before loginServer's catch
		// returns false.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}
}
