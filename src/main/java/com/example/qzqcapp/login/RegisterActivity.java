/*
 * Runs the phone-number registration screen: it requests an SMS verification code, checks the
 * typed code against the one saved from that request, then posts the account data to the server on
 * a background thread. The code-request callback stores "rand_code" and a "time" stamp in the
 * "userdata" preferences, and the register button compares input against that stored code, so a
 * code request must complete before registering can pass. RegisterThread calls registerServer,
 * which leaves the cleaned reply in the shared responseMsg field, and reports the outcome to
 * handler as message code 0, 1 or 2. On code 0 the reply is saved as "openid" and a dialog offers
 * RegisterSchoolActivity or LoginActivity, while TimeCount keeps the code button locked during a
 * three-minute countdown.
 */
package com.example.qzqcapp.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.activity.ActivitySupport;
import com.example.qzqcapp.R;
import com.example.util.ClassPathResource;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;
import com.example.util.SPUtils;
import com.example.util.TimestampTool;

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

public class RegisterActivity extends ActivitySupport {

		private static final String DEBUG_TAG = null;
		private EditText newUser;
	    private EditText newPassword;
	    private EditText confirmPassword;
	    private EditText newAuthcode;
	    private Button authCodeBtn;
	    private EditText newReferees;
	    private Button registerBtn;
	    private TextView b_return;
	    /**
	     * Countdown started after each code request; while it runs the code button is unclickable.
	     */
	    private TimeCount time;
	    private SharedPreferences sp;
	    /**
	     * Created anew for each register attempt, before RegisterThread starts, because every
	     * handler branch cancels it.
	     */
	    private ProgressDialog mDialog;
	    private static final int LOGIN_OK = 1;
	    private static final int REQUEST_TIMEOUT = 5 * 1000;//设置请求超时5秒钟
	    private static final int SO_TIMEOUT = 10 * 1000;//设置等待数据超时10秒钟
	    /**
	     * Written by registerServer on the worker thread, then read by RegisterThread and by
	     * handler on the main thread; holds the reply with brackets, braces, quotes and "msg:"
	     * removed.
	     */
	    private String responseMsg = "";
	    private TextView p_title;
	    
        @Override
       	public void onPause() {
       		super.onPause();
       		System.out.println("55555555555___onPause");
       	}        
	    
	    @SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch (msg.what) {
	    		case 0:
	    			mDialog.cancel();
	    			// The cleaned reply becomes the openid in "userdata", the same preferences
	    			// file sp opened in onCreate.
	    			sp.edit().putString("openid", responseMsg).commit();
	    			showDialog("注册成功，请完善更多信息");
	    			break;
	    		case 1:
	    			mDialog.cancel();
	    			DisplayToast("注册失败！");
	    			break;
	    		case 2:
	    			mDialog.cancel();
	    			Toast.makeText(getApplicationContext(), "URL验证失败！", Toast.LENGTH_SHORT).show();
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    };

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_register);
			p_title = (TextView) findViewById(R.id.title);
			// 180000 ms in 1000 ms ticks gives a 180-second lock on the code button, in line with
			// the three-minute wait its message mentions.
			time = new TimeCount(180000, 1000);
			p_title.setText("用户注册");
			sp = getSharedPreferences("userdata", MODE_PRIVATE);
			newUser = (EditText) findViewById(R.id.newUser_input);
			newPassword = (EditText) findViewById(R.id.newPassword_input);
			confirmPassword = (EditText) findViewById(R.id.Confirm_input);
			newAuthcode = (EditText) findViewById(R.id.auth_code);
			newReferees = (EditText) findViewById(R.id.referees);
			authCodeBtn = (Button) findViewById(R.id.b_auth_code);
			registerBtn = (Button) findViewById(R.id.registerbtn);
			b_return = (TextView) findViewById(R.id.back);
	    	/*注册*/
	    	registerBtn.setOnClickListener(new View.OnClickListener() {    		
	    		@Override
	    		public void onClick(View v) {
	    			String newusername = newUser.getText().toString();
	    			String newpassword = newPassword.getText().toString();
		    		String confirmpwd = confirmPassword.getText().toString();
		    		// Checks run in order: empty account or password, empty code, code mismatch,
		    		// then password confirmation; the first failing check shows its toast and
		    		// stops.
		    		if (TextUtils.isEmpty(newUser.getText()) || TextUtils.isEmpty(newPassword.getText())) {
		    			DisplayToast("帐号或密码没有输入，请输入完整");
		    		} else if (TextUtils.isEmpty(newAuthcode.getText().toString())) {
		    			DisplayToast("请输入验证码");
		    		} else if (!newAuthcode.getText().toString().equals(SPUtils.get("userdata", RegisterActivity.this, "rand_code",""))) {
		    			DisplayToast("验证码填写不正确");
		    		} else if (newpassword.equals(confirmpwd)) {
		    			// Account, password and saveInfoItem are saved before the server call, so
		    			// they stay stored even if registration then fails.
		    			SharedPreferences.Editor editor = sp.edit();
		    			editor.putString("username", newusername);
		    			editor.putString("password", newpassword);
		    			editor.commit();
		    			sp.edit().putBoolean("saveInfoItem", true).commit();
		    			mDialog = new ProgressDialog(RegisterActivity.this);
		    			mDialog.setTitle("提示");
		    			mDialog.setMessage("正在提交注册信息，请稍等……");
		    			mDialog.show(); 
		    			// The network call runs off the main thread; its result returns only
		    			// through handler.
		    			Thread registerThread = new Thread(new RegisterThread());
		    			registerThread.start();
		    		} else {
		    			// Both password fields are cleared so the user retypes them together.
		    			newPassword.setText("");
		    			confirmPassword.setText("");
		    			DisplayToast("两次输入密码不一致，请重新输入");
		    		}
	    		}
		    });
	    	
	    	
	    	/*返回登录*/
	    	b_return.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			try {
	    				// Disabled first so a second tap cannot start LoginActivity again before
	    				// finish takes effect.
	    				b_return.setClickable(false);
	    				Intent intent = new Intent();
	    				intent.setClass(RegisterActivity.this, LoginActivity.class);
	    				startActivity(intent);	    				
	    				finish();
	    			} catch(Exception e) {
	    				Log.e(DEBUG_TAG, e.toString());
	    			}
	    		}
	    	});
	    /*获取验证码*/
    	authCodeBtn.setOnClickListener(new View.OnClickListener() {
			
    		@Override
    		public void onClick(View v) {
    			// The username doubles as the phone number, so it must be non-empty and pass
    			// isMobileNO before the interval check and request.
    			if (TextUtils.isEmpty(newUser.getText().toString())) {
	    			DisplayToast("请填写用户名");
	    		} else if (!ClassPathResource.isMobileNO(newUser.getText().toString())) {
	    			DisplayToast("请输入正确手机号码");
	    		} else if (!TimestampTool.ispasstime(context, 3)) {
    				DisplayToast("距离上次申请还没有超过3分钟，请使用之前的验证码");
    			} else {
    				try { 
    					String url = getString(R.string.centerfirst) + getString(R.string.phone_message);
    					JSONObject ClientKey = new JSONObject();
						ClientKey.put("appcode", "YOUR_APP_CODE");
						ClientKey.put("appsecret", "YOUR_APP_SECRET");
						ClientKey.put("phone", newUser.getText().toString());
						String content = String.valueOf(ClientKey);
    					L.i(url, content);
	    			    HttpURLTools httppost = new HttpURLTools(RegisterActivity.this);
		    			httppost.HttpPost(url, "json", content, new HttpURLTools.HttpPostCallback() {
		    					
		    				@Override
		    				public void HttpPost(String responseMsg) {
		    					L.i(responseMsg);
		    					// Square brackets are stripped so a one-element array reply can be
		    					// read as an object; the code sits in the "rand_code" field inside
		    					// "msg", and the time stamp is stored beside it.
		    					String msg = JSONUtils.getString(responseMsg.replace("[", "").replace("]", ""), "msg","");
		    					String rand_code = JSONUtils.getString(msg, "rand_code", "");
		    					SPUtils.put("userdata", RegisterActivity.this, "time", TimestampTool.getCurrentDateTime());
		    					SPUtils.put("userdata", RegisterActivity.this, "rand_code", rand_code);
		    				}
		    					
		    			});
    				} catch(Exception e) {    						
    					Log.e(DEBUG_TAG, e.toString());
    				}
    				// The countdown starts as soon as the request is issued, not when the reply
    				// arrives, and also runs if building the request threw.
    				time.start();
    			}
    		}
    		
    	});
    	
	}
     
	@Override
		public void onBackPressed() {
			isExit();		
		}
	
    @Override
    public org.apache.http.client.HttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams,
				SO_TIMEOUT);
		org.apache.http.client.HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}
    
    /**
     * Sends the JSON payload as the UTF-8 form field "json", with the username reused as
     * mobilephone; returns true on any HTTP 200 whatever the body, false on another status or an
     * exception.
     */
    private boolean registerServer(String username, String password, String referees, String auth_code) {
		String urlStr = getString(R.string.centerfirst) + getString(R.string.register);
		boolean registerValidate = false;
		HttpPost request = new HttpPost(urlStr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("username", username);
			ClientKey.put("password", password);
			ClientKey.put("mobilephone", username);
			ClientKey.put("email", "");
			ClientKey.put("invitecode", referees);
			ClientKey.put("auth_code", auth_code);
			String content = String.valueOf(ClientKey);
			params.add(new BasicNameValuePair("json", content));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			org.apache.http.client.HttpClient client = getHttpClient();
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				responseMsg = EntityUtils.toString(response.getEntity());
				// Example: a body of [{"msg":"abc123"}] loses brackets, braces and quotes to give
				// msg:abc123, then abc123; {"msg":"error"} ends as error, which RegisterThread
				// treats as rejection.
				responseMsg = responseMsg.replace("[", "");
				responseMsg = responseMsg.replace("]", "");
				responseMsg = responseMsg.replace("{", "");
		        responseMsg = responseMsg.replace("}", "");
		        StringBuffer   result = new StringBuffer();
		        for(int i = 0; i < responseMsg.length(); i++){
		           char c = responseMsg.charAt(i);
		           if(c != '"'){
		            result.append(c);
		           }
		        }
		        responseMsg = result.toString();
		        String prefix = "msg:";
		        responseMsg = responseMsg.replace(prefix, "");
		        Log.i("responseMsg", responseMsg);
		        registerValidate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return registerValidate;
	}
    
    /**
     * Reads the form fields, calls registerServer, and maps its result and responseMsg onto
     * handler codes.
     */
    class RegisterThread implements Runnable {
		
		@Override
		public void run() {
			String username = newUser.getText().toString();
			String password = newPassword.getText().toString();
			String referees = newReferees.getText().toString();
			String auth_code = newAuthcode.getText().toString();
			boolean registerValidate = registerServer(username, password, referees, auth_code);

			Message msg = handler.obtainMessage();
			if(registerValidate) {
				// A 200 status only means the server answered; the cleaned body "error" is what
				// marks a rejected registration.
				if (responseMsg.equals("error")) {
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					msg.what = 0;
					handler.sendMessage(msg);
				}
				
			} else {
				msg.what = 2;
				handler.sendMessage(msg);
			}

		}
	}
    
    /**
     * Shown after a successful registration; OK opens RegisterSchoolActivity, cancel returns to
     * LoginActivity, and both finish this activity.
     */
    private void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new 
				DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, RegisterSchoolActivity.class);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, LoginActivity.class);
				startActivity(intent);	    				
    			finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    @Override
    protected void onDestroy() {
    	// Cancelling stops later ticks from touching the button after the activity is destroyed.
    	time.cancel();
    	super.onDestroy();
    }
    
    /*定义一个倒计时的内部类*/
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button and changes its text so another code can be requested.
			authCodeBtn.setText("重新验证");
			authCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button locked and shows whole seconds left, e.g. 179500 ms /
			// 1000 gives "179秒".
			authCodeBtn.setClickable(false);
			authCodeBtn.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	
}
