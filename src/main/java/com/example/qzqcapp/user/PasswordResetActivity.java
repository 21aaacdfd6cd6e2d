/*
 * Changes a password in two steps. It first asks a server to send an SMS code for the phone number
 * and stores the returned rand_code in the "userdata" preferences. It then compares the typed code
 * with that stored value before showing the new-password panel. The password update posts the
 * phone, the new password and the code, and on "success" sends the user to LoginActivity.
 * TimeCount locks the code button during a countdown, and TimestampTool gates new requests. The
 * "toavtivity" extra decides whether back leads to LoginActivity or to FirstActivity tab "4".
 */
package com.example.qzqcapp.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.R;
import com.example.qzqcapp.login.LoginActivity;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.ClassPathResource;
import com.example.util.HttpURLTools;
import com.example.util.HttpURLTools.HttpPostCallback;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;
import com.example.util.T;
import com.example.util.TimestampTool;

import org.json.JSONObject;

/**
 * 修改密码或找回密码
 */
public class PasswordResetActivity extends ActivitySupport implements
		OnClickListener {

	private TextView p_back;
	private TextView p_title;
	private TextView p_transform;
	private EditText user_phone;
	private EditText user_auth_code;
	private EditText user_password;
	private EditText user_repeat_password;
	private Button user_b_auth_code;
	private Button user_verification;
	private Button user_change_password;
	private LinearLayout user_setverification;
	private LinearLayout user_setnewpassword;

	private TimeCount time;

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉程序的标题栏
		setContentView(R.layout.user_passwordreset);
		initSettings();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if ((System.currentTimeMillis() - mExitTime) > 2000L) {
				Intent intent = new Intent();
				// Only the values "LoginActivity" and "UserActivity" navigate. Any other value
				// still updates mExitTime and consumes the key.
				if (getIntent().getStringExtra("toavtivity").equals("LoginActivity")) {
					intent.setClass(PasswordResetActivity.this, LoginActivity.class);
					startActivity(intent);
					this.finish();
					
				} else if (getIntent().getStringExtra("toavtivity").equals("UserActivity")) {
					intent.setClass(PasswordResetActivity.this,
							FirstActivity.class);
					intent.putExtra("CurrentTab", "4");
					startActivity(intent);
					this.finish();
				}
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

		// Counts down from 180 s in 1 s ticks, the same three minutes the request gate at
		// ispasstime checks.
		time = new TimeCount(180000, 1000);

		user_setverification = (LinearLayout) findViewById(R.id.user_setverification);
		user_phone = (EditText) findViewById(R.id.user_phone);
		user_auth_code = (EditText) findViewById(R.id.user_auth_code);
		user_b_auth_code = (Button) findViewById(R.id.user_b_auth_code);
		user_verification = (Button) findViewById(R.id.user_verification);
		user_setnewpassword = (LinearLayout) findViewById(R.id.user_setnewpassword);
		user_password = (EditText) findViewById(R.id.user_password);
		user_repeat_password = (EditText) findViewById(R.id.user_repeat_password);
		user_change_password = (Button) findViewById(R.id.user_change_password);

		user_b_auth_code.setOnClickListener(this);
		user_verification.setOnClickListener(this);
		user_change_password.setOnClickListener(this);

		p_title.setText("修改密码");

		// 返回按键
		p_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					p_back.setClickable(false);
					Intent intent = new Intent();
					if (getIntent().getStringExtra("toavtivity").equals("LoginActivity")) {
						intent.setClass(PasswordResetActivity.this,
								LoginActivity.class);
						startActivity(intent);
						PasswordResetActivity.this.finish();
					} else if (getIntent().getStringExtra("toavtivity").equals("UserActivity")) {
						intent.setClass(PasswordResetActivity.this,
								FirstActivity.class);
						intent.putExtra("CurrentTab", "4");
						startActivity(intent);
						PasswordResetActivity.this.finish();
					}
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_b_auth_code:
			// The phone must be non-empty and pass ClassPathResource.isMobileNO before any request
			// is made.
			if (TextUtils.isEmpty(user_phone.getText().toString())) {
				DisplayToast("请填写手机号");
			} else if (!ClassPathResource.isMobileNO(user_phone.getText()
					.toString()))
				DisplayToast("请输入正确手机号码");
			else {
				// A new code is requested only when ispasstime(context, 3) returns true. Otherwise
				// the user is told to reuse the previous code.
				if (TimestampTool.ispasstime(context, 3)) {
					try {
						String url = getString(R.string.centerfirst)
								+ getString(R.string.phone_message);
						JSONObject ClientKey = new JSONObject();
						ClientKey.put("appcode", "YOUR_APP_CODE");
						ClientKey.put("appsecret", "YOUR_APP_SECRET");
						ClientKey.put("phone", user_phone.getText()
								.toString());
						final String content = String.valueOf(ClientKey);
						L.i(url, content);
						@SuppressWarnings("deprecation")
						HttpURLTools httppost = new HttpURLTools(this);
						httppost.HttpPost(url, "json", content,
								new HttpPostCallback() {
									@Override
									public void HttpPost(String responseMsg) {
										// Every "[" and "]" is removed so that an array-wrapped
										// reply reads as one object. rand_code is then read from
										// inside the "msg" value, with "" when it is absent.
										String tmp_msg = responseMsg.replace("[",
												"").replace("]", "");
										String msg = JSONUtils.getString(
												tmp_msg, "msg", "");
										String rand_code = JSONUtils.getString(
												msg, "rand_code", "");
										L.i("rand_code", rand_code);
										// The request time and the code are stored together. The
										// time feeds the next ispasstime check, and the code is
										// read back in the verification step.
										SPUtils.put("userdata", context, "time",
												TimestampTool.getCurrentDateTime());
										SPUtils.put("userdata", context, "rand_code",
												rand_code);
									}
								});
						// The countdown starts as soon as the request is issued, whether or not
						// the callback has run.
						time.start();
					} catch (Exception e) {
						L.e(e.toString());
					}
				} else {
					DisplayToast("距离上次申请还没有超过3分钟，请使用之前的验证码");
				}

			}
			break;
		case R.id.user_verification:
			// Empty input is rejected first, so a missing stored code, which defaults to "", can
			// never be matched.
			if (TextUtils.isEmpty(user_auth_code.getText().toString())) {
				T.showShort(context, "请输入验证码");
			} else if (user_auth_code.getText().toString()
					.equals(SPUtils.get("userdata", PasswordResetActivity.this,"rand_code", ""))) {
				// 验证通过，隐藏验证码输入窗，设置新密码
				user_setverification.setVisibility(View.GONE);
				user_setnewpassword.setVisibility(View.VISIBLE);
			}else{
				T.showShort(context, "验证码填写不正确");
			}
			break;
		case R.id.user_change_password:
			if (TextUtils.isEmpty(user_password.getText().toString())) {
				DisplayToast("请输入新密码");
			} else if (user_password.getText().toString()
					.equals(user_repeat_password.getText().toString())) {
				try {
					String url = getString(R.string.centerfirst)
							+ getString(R.string.update_password);
					JSONObject ClientKey = new JSONObject();
					ClientKey.put("appcode", "YOUR_APP_CODE");
					ClientKey.put("appsecret", "YOUR_APP_SECRET");
					ClientKey.put("mobilephone", user_phone.getText()
							.toString());
					ClientKey.put("password", user_password.getText()
							.toString());
					ClientKey.put("auth_code", user_auth_code.getText()
							.toString());
					final String content = String.valueOf(ClientKey);
					// 请求体含密码，只记录地址
					L.i(url);
					@SuppressWarnings("deprecation")
					HttpURLTools httppost = new HttpURLTools(this);
					httppost.HttpPost(url, "json", content,
							new HttpPostCallback() {
								@Override
								public void HttpPost(String responseMsg) {
									L.i(responseMsg);
									String tmp_msg = responseMsg.replace("[",
											"").replace("]", "");
									String msg = JSONUtils.getString(tmp_msg,
											"msg", "");
									// Only an exact "success" in msg counts. The code then clears
									// firstdialog in the inherited preferences and returns to
									// login. Any other reply leaves the user here to retry.
									if(msg.equals("success")){
										sp.edit().putBoolean("firstdialog", false)
										.commit();
										DisplayToast("密码更新成功，重新登陆！");
										Intent intent = new Intent();
										intent.setClass(context,
												LoginActivity.class);
										startActivity(intent);
										PasswordResetActivity.this.finish();
									}else{
										DisplayToast("密码出错，请重试！");
									}
								}
							});
				} catch (Exception e) {
					L.e(e.toString());
				}
			} else {
				user_password.setText("");
				user_repeat_password.setText("");
				DisplayToast("两次输入密码不一致，请重新输入");
			}
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching the button after the activity is
		// gone.
		time.cancel();
		super.onDestroy();
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			user_b_auth_code.setText("重新验证");
			user_b_auth_code.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Keeps the button disabled and shows the whole seconds left. For example, 65400 ms
			// becomes 65 seconds.
			user_b_auth_code.setClickable(false);
			user_b_auth_code.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
