/*
 * Lets a school user pick an announcement template and post it to a server. The templates come
 * from the JSON string cached under "school_inform_sms" in the inherited preferences. Choosing one
 * in the spinner records its id and template text, decides which input boxes show, and fills the
 * three label views from the template. The publish button reads the time and body from whichever
 * boxes are visible, sends them with the stored openid through HttpURLTools, and handles the reply
 * in a callback with a toast or a dialog. The back button, a timed back key press and the dialog's
 * cancel choice each open FirstActivity with tab "0" and finish this screen.
 */
package com.example.qzqcapp.edit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.mode.MyAdapter;
import com.example.mode.MyListItem;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.KeyBoardUtils;
import com.example.util.L;
import com.example.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 园所版发布消息<p>
 */
public class SchoolReleaseActivity extends ActivitySupport{
	private ProgressDialog mDialog;//加载时的进度条
	//标题条上的按钮
	private TextView p_back,p_title,p_transform;
	//消息类型选择
	private Spinner spinner_smsid = null;
	/**
	 * datetime and content are filled at submit time. pcode_smsid and content_smsid are set by the
	 * spinner listener and stay null until an item is selected.
	 */
	private String datetime, content, pcode_smsid,content_smsid;//公告中的标题、内容、消息编号
	//公告输入框加上需要时间的文本框
	private TextView userinfo_gender,public_text1,public_text2,public_text3;
	private EditText public_title,public_time_title,public_time_body,public_body;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_release);
		// initSettings must run first, because initspinner_smsid uses spinner_smsid, which is null
		// until findViewById assigns it.
		initSettings();
		initspinner_smsid();
	}

	@Override
	public void onPause()
	{	
		// Finishing here closes the screen whenever it leaves the foreground. This is why the post
		// callback checks isFinishing before touching its dialogs.
		finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}
	/**
	 * 获取消息列表
	 */
	public void initspinner_smsid(){
		// With nothing cached, the empty default makes new JSONArray throw, so the catch leaves
		// the list empty and the spinner gets an empty adapter. An item missing a key also throws,
		// which keeps the items before it and drops the rest.
		String school_inform_sms = sp.getString("school_inform_sms", "");
		List<MyListItem> list = new ArrayList<MyListItem>(); 
		try {
			JSONArray jsonArray = new JSONArray(school_inform_sms);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				list.add(new MyListItem(jsonObject.getString("type"), jsonObject
						.getString("id"), jsonObject.getString("sms")));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		MyAdapter myAdapter = new MyAdapter(SchoolReleaseActivity.this, list);
		spinner_smsid.setAdapter(myAdapter);
		spinner_smsid.setOnItemSelectedListener(new SpinnerOnSelectedListener_sms());	
	}

	class SpinnerOnSelectedListener_sms implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Both values come from the item at the chosen position, and later feed the request's
			// smsid and the label split.
			pcode_smsid = ((MyListItem) adapterView.getItemAtPosition(position))
					.getPcode();// 消息编号
			content_smsid =((MyListItem) adapterView.getItemAtPosition(position)).getContent();
				// All four boxes are cleared and hidden so that text typed for the previous
				// template does not carry over. public_title stays hidden, since only the boxes
				// below are reopened.
				public_time_title.setText("");
				public_body.setText("");
				public_title.setText("");
				public_time_body.setText("");
				public_time_title.setVisibility(View.GONE);
				public_body.setVisibility(View.GONE);
				public_title.setVisibility(View.GONE);
				public_time_body.setVisibility(View.GONE);
			
			public_time_title.setVisibility(View.VISIBLE);// 开放的输入版面
			// indexOf > 0 requires "context" after the first character. For "XdatetimeYcontext"
			// the index is 10, so public_body shows. A template without the marker (-1), or one
			// that starts with it (0), shows public_time_body.
			if (content_smsid.indexOf("context") > 0) {//单纯的一个版面，加个时间
				public_body.setVisibility(View.VISIBLE);
			}else {
				public_time_body.setVisibility(View.VISIBLE);
			}
			// 动态显示出标题
			// The template's "datetime" and "context" markers split it into the three label texts;
			// for example "A datetime B context C" gives labels "A ", " B ", " C". The -1 keeps the
			// empty text after a closing marker, and a template with fewer markers leaves the
			// missing labels empty.
			String[] parts = content_smsid.split("datetime|context", -1);
			public_text1.setText(""+parts[0]);
			public_text2.setText(parts.length > 1 ? parts[1] : "");
			public_text3.setText(parts.length > 2 ? parts[2] : "");
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		if(keyCode==KeyEvent.KEYCODE_BACK){//退出按钮
			// mExitTime and isExit are inherited. A press more than 2000 ms after the stored time
			// goes back to FirstActivity and stamps the time. A press within 2000 ms goes to
			// isExit instead.
			if((System.currentTimeMillis() - mExitTime) > 2000){
				Intent mIntent = new Intent();
				mIntent.setClass(SchoolReleaseActivity.this,FirstActivity.class);
				mIntent.putExtra("CurrentTab","0");
				startActivity(mIntent);
				finish();
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 
	/**
	 * 初始化界面
	 */
	private void initSettings(){
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		public_title = (EditText) findViewById(R.id.public_title);
		public_body = (EditText) findViewById(R.id.public_body);
		p_title.setText("发布园所公告");
		p_transform.setText("发布");
		spinner_smsid = (Spinner) findViewById(R.id.public_smsid);
		public_text1 = (TextView) findViewById(R.id.public_text1);
		public_text2 = (TextView) findViewById(R.id.public_text2);
		public_text3 = (TextView) findViewById(R.id.public_text3);
		public_time_title = (EditText) findViewById(R.id.public_time_title);
		public_time_body = (EditText) findViewById(R.id.public_time_body);
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Disabling the button stops repeated taps from starting FirstActivity twice.
					// It is not re-enabled because the screen finishes.
					p_back.setClickable(false);
					Intent mIntent = new Intent();
					mIntent.setClass(context,FirstActivity.class);
					mIntent.putExtra("CurrentTab","0");
					startActivity(mIntent);
					finish();
				}catch (Exception e) { L.e(e.toString()); }
			}
		});
		p_transform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled to stop double submission. Every path that ends without
				// leaving the screen must re-enable it, and every reply path does.
				p_transform.setClickable(false);
				// The time comes from public_title if it is visible, else from public_time_title.
				// The body comes from public_time_body, else from public_body. If neither box of a
				// pair is visible, the field keeps whatever it held before.
				if (public_title.getVisibility() == View.VISIBLE) {
					datetime = public_title.getText().toString();
				}else if (public_time_title.getVisibility() == View.VISIBLE) {
					datetime = public_time_title.getText().toString();
				}
				if (public_time_body.getVisibility() == View.VISIBLE) {
					content = public_time_body.getText().toString();
				}else if (public_body.getVisibility() == View.VISIBLE) {
					content = public_body.getText().toString();
				}
				// The soft keyboard tied to public_body is closed before any dialog or toast
				// appears.
				KeyBoardUtils.closeKeybord(public_body,context);
				try {
					// Both values must be non-empty before a request is built.
					if (!datetime.equals("")&&!content.equals("")) {
						mDialog = new ProgressDialog(context);
						mDialog.setMessage("正在发送消息，请稍后...");
						mDialog.show();
						try {
							// The endpoint is the concatenation of two string resources.
							String url = getString(R.string.schoolfirst)+getString(R.string.add_school_inform1);
							//发送给系统后台要先转成JSON
							JSONObject ClientKey = new JSONObject();
							ClientKey.put("datetime", datetime);
							ClientKey.put("context", content);
							// smsid carries the selected template's code. openid is read from the
							// "userdata" preferences, with an empty default.
							ClientKey.put("smsid", pcode_smsid);
							ClientKey.put("openid", SPUtils.get("userdata", SchoolReleaseActivity.this, "openid", ""));
							// The JSON object's string form is passed to HttpPost under the name
							// "json". The log line below only shows it in query form.
							final String uploadBuffer = String.valueOf(ClientKey);
							L.i(url+"&json="+uploadBuffer);
							HttpURLTools httppost = new HttpURLTools(SchoolReleaseActivity.this);
							httppost.HttpPost(url, "json",uploadBuffer, new HttpURLTools.HttpPostCallback() {
								@Override
								public void HttpPost(String responseMsg) {
									if (isFinishing()) {//界面已关闭（onPause里finish），不再动它的对话框
										return;
									}
									// The literal reply text "null" is treated as a failed send.
									if (responseMsg.equals("null")) {
										mDialog.cancel();
										p_transform.setClickable(true);
										DisplayToast("园所公告发送失败");
									} else {
										// Removing every bracket turns a one-element array such as
										// [{"msg":"success"}] into an object that JSONUtils can
										// read for "msg".
										responseMsg = responseMsg.replace("[", "").replace("]", "");
										// Success is either a JSON "msg" of "success" or a bare
										// "pasttime" body. Any other reply is a failed send.
										if (JSONUtils.getString(responseMsg, "msg", "").equals("success")||responseMsg.equals("pasttime")) {//发布成功，询问是否再发一条
											mDialog.cancel();
											p_transform.setClickable(true);
											// The progress dialog is closed and the button
											// re-enabled before asking. "确定" clears the four boxes
											// but keeps the chosen template and box layout. "取消"
											// leaves for FirstActivity.
											new AlertDialog.Builder(context)
											.setTitle("发布成功，再发一条？")
											.setNeutralButton("确定", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
													public_time_title.setText("");
													public_body.setText("");
													public_title.setText("");
													public_time_body.setText("");
													dialog.cancel();
												}
											})
											.setNegativeButton("取消", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int which) {
													Intent mIntent = new Intent();
													mIntent.setClass(context,FirstActivity.class);
													mIntent.putExtra("CurrentTab","0");
													startActivity(mIntent);
													finish();
													dialog.cancel();
												}
											}).show();
										}else {//发送失败，重新来过
											mDialog.cancel();
											p_transform.setClickable(true);
											DisplayToast("园所公告发送失败");
										}
									}
								}
							});
						}catch (Exception e) { L.e(e.toString()); }
					}else {
						// On an incomplete form no request is sent, and the button is re-enabled
						// at once.
						p_transform.setClickable(true);
						DisplayToast("请将您要发布的信息填写完整");
					}
				} catch (Exception e) { L.e(e.toString()); }
			}
		});
	}
}
