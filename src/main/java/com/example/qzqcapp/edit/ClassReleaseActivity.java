/*
 * Lets a user compose and send a class notice built from a template. Templates come from the
 * "class_inform_sms" preference and the class list from a server call. Choosing a template
 * rebuilds the form: it shows a date field and one of two body fields, and splits the template
 * text into the labels around them. The publish button reads whichever fields are visible and
 * posts them with the selected class id, template id and stored openid. On success it offers to
 * clear the form or return to FirstActivity. The spinner listeners write the selected ids into
 * fields that the publish click reads, so a send uses whatever was selected last.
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
import android.widget.LinearLayout;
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
 * 名称：班级发布通知
 */
public class ClassReleaseActivity extends ActivitySupport {
	private TextView p_back, p_title, p_transform;
	private TextView public_text1, public_text2, public_text3,
			userinfo_gender;
	private Spinner spinner_classid = null;
	private Spinner spinner_smsid = null;
	private EditText public_title, public_body, public_time_title,
			public_time_body;
	private LinearLayout public_spinner;
	private ProgressDialog mDialog;
	/**
	 * Ids of the current spinner selections. For users whose type is not "3", pcode_classid is
	 * taken from preferences instead, until the class spinner reports a selection.
	 */
	private String pcode_smsid, pcode_classid;
	/**
	 * datetime and content hold the text read on the last publish click and keep it if no matching
	 * field is visible; content_smsid is the text of the selected template.
	 */
	private String content_smsid, datetime, content;

	@Override
	public void onPause() {
		// Finishing here means any screen change closes the form, and its typed text is not kept.
		finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_release);
		initSettings();
		// 用户类型为3时显示班级选择
		if (SPUtils.get("userdata", ClassReleaseActivity.this, "usertype", "")
				.equals("3")) {
			public_spinner.setVisibility(View.VISIBLE);
			initspinner_classid();
		} else {
			pcode_classid = sp.getString("classid", "");
		}
		// 加载spinner
		initspinner_classid();
		initspinner_smsid();
	}

	public void initspinner_classid() {
		String url = getString(R.string.schoolfirst)
				+ getString(R.string.get_allclass);
		// 请求处理
		HttpURLTools httppost = new HttpURLTools(ClassReleaseActivity.this);
		httppost.HttpPost(url, "openid",
				(String) SPUtils.get("userdata", ClassReleaseActivity.this,
						"openid", ""), new HttpURLTools.HttpPostCallback() {

					@Override
					public void HttpPost(String response) {
						L.i(response);
						String msg = JSONUtils.getString(response, "msg", "");
						List<MyListItem> rowItems = new ArrayList<MyListItem>();
						// Row 0 is a prompt whose pcode is "", so leaving it selected sends an
						// empty classid.
						rowItems.add(new MyListItem("请选择班级", "", ""));
						JSONArray jsonArray;
						try {
							// Example: a msg of [{"classname":"A","classid":"7"}] gives the prompt
							// row plus row A with pcode "7". A missing or invalid msg leaves only
							// the prompt, along with any rows read before the failure.
							jsonArray = new JSONArray(msg);
							for (int i = 0; i < jsonArray.length(); i++) {
								// 得到每个对象
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								rowItems.add(new MyListItem(jsonObject
										.getString("classname"), jsonObject
										.getString("classid"), ""));

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						MyAdapter myAdapter = new MyAdapter(
								ClassReleaseActivity.this, rowItems);
						spinner_classid.setAdapter(myAdapter);
						spinner_classid
								.setOnItemSelectedListener(new SpinnerOnSelectedListener_class());
					}
				});
	}

	public void initspinner_smsid() {
		// Each template object needs type, id and sms. type becomes the label, id becomes the
		// pcode sent as smsid, and sms becomes the content that drives the form layout. An empty
		// or invalid preference leaves the spinner empty or partly filled.
		String msg = sp.getString("class_inform_sms", "");
		List<MyListItem> rowItems = new ArrayList<MyListItem>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(msg);
			for (int i = 0; i < jsonArray.length(); i++) {
				// 得到每个对象
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				rowItems.add(new MyListItem(jsonObject.getString("type"),
						jsonObject.getString("id"), jsonObject
								.getString("sms")));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MyAdapter myAdapter = new MyAdapter(ClassReleaseActivity.this,
				rowItems);
		spinner_smsid.setAdapter(myAdapter);
		spinner_smsid.setOnItemSelectedListener(new SpinnerOnSelectedListener_sms());
	}

	/**
	 * 监听按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The same timing rule as the other release screens: after more than 2000 ms since
			// mExitTime, go to tab "0" and record the time; otherwise call isExit().
			if ((System.currentTimeMillis() - mExitTime) > 2000) {

				Intent intent = new Intent();
				intent.setClass(this, FirstActivity.class);
				intent.putExtra("CurrentTab", "0");
				startActivity(intent);
				finish();
				mExitTime = System.currentTimeMillis();
			} else {
				isExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initSettings() {
		// 获取各个对象
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		public_title = (EditText) findViewById(R.id.public_title);
		public_body = (EditText) findViewById(R.id.public_body);
		public_spinner = (LinearLayout) findViewById(R.id.public_spinner);
		// 赋值标题
		p_title.setText("发布班级通知");
		// 赋值按钮
		p_transform.setText("发布");
		// 获取各个对象
		spinner_classid = (Spinner) findViewById(R.id.public_classsid);
		spinner_smsid = (Spinner) findViewById(R.id.public_smsid);
		public_text1 = (TextView) findViewById(R.id.public_text1);
		public_text2 = (TextView) findViewById(R.id.public_text2);
		public_text3 = (TextView) findViewById(R.id.public_text3);
		public_time_title = (EditText) findViewById(R.id.public_time_title);
		public_time_body = (EditText) findViewById(R.id.public_time_body);
		// 返回按钮
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					p_back.setClickable(false);
					Intent intent = new Intent();
					intent.setClass(context, FirstActivity.class);
					intent.putExtra("CurrentTab", "0");
					startActivity(intent);
					finish();
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});
		// 发布按钮
		p_transform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once to stop a double send; every reply and the empty-field refusal
				// enable it again.
				p_transform.setClickable(false);
				// After a template is picked, public_title is gone and public_time_title is
				// visible, so the date comes from public_time_title. The body comes from whichever
				// of the two body fields is shown.
				if (public_title.getVisibility() == View.VISIBLE) {
					datetime = public_title.getText().toString();
				} else if (public_time_title.getVisibility() == View.VISIBLE) {
					datetime = public_time_title.getText().toString();
				}
				if (public_time_body.getVisibility() == View.VISIBLE) {
					content = public_time_body.getText().toString();
				} else if (public_body.getVisibility() == View.VISIBLE) {
					content = public_body.getText().toString();
				}
				// 强制隐藏键盘
				KeyBoardUtils.closeKeybord(public_body, context);
				// 发布内容
				try {
					// An empty date or body re-enables the button and stops before any dialog or
					// request.
					if (datetime.equals("") || content.equals("")) {
						p_transform.setClickable(true);
						DisplayToast("请讲您要发布的信息填写完整");
					} else {
						// 显示进度条
						mDialog = new ProgressDialog(context);
						mDialog.setMessage("正在发送消息，请稍后...");
						mDialog.show();
						// 网络请求
						try {
							String url = getString(R.string.schoolfirst)
									+ getString(R.string.add_class_inform1);
							// 向服务器传值
							JSONObject ClientKey = new JSONObject();
							ClientKey.put("datetime", datetime);
							ClientKey.put("context", content);
							ClientKey.put("classid", pcode_classid);
							ClientKey.put("smsid", pcode_smsid);
							ClientKey
									.put("openid",
											SPUtils.get("userdata",
													ClassReleaseActivity.this,
													"openid", ""));
							String requestJson = String.valueOf(ClientKey);
							L.i(url, requestJson);
							// 请求处理
							HttpURLTools httppost = new HttpURLTools(
									ClassReleaseActivity.this);
							httppost.HttpPost(url, "json", requestJson,
									new HttpURLTools.HttpPostCallback() {

										@Override
										public void HttpPost(String response) {
											// 界面已关闭（onPause里finish）时不再动它的对话框
											if (isFinishing()) {
												return;
											}
											// The literal reply "null" is treated as a failed
											// send.
											if (response.equals("null")) {
												mDialog.cancel();
												p_transform.setClickable(true);
												DisplayToast("班级通知发送失败");
											} else {
												// Brackets are stripped so [{"msg":"success"}] reads
												// as {"msg":"success"}. Success is msg "success", or
												// a stripped reply that is exactly "pasttime".
												response = response.replace(
														"[", "").replace("]",
														"");
												if (JSONUtils.getString(
														response, "msg", "")
														.equals("success")
														|| response
																.equals("pasttime")) {
													// 取消进度条
													mDialog.cancel();
													p_transform
															.setClickable(true);
													new AlertDialog.Builder(
															context)
															.setTitle(
																	"发布成功，再发一条？")
															.setNeutralButton(
																	"确定",
																	new DialogInterface.OnClickListener() {

																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																			// 确定 clears all four inputs but keeps the selected
																			// class and template, ready for another notice.
																			public_time_title
																					.setText("");
																			public_body
																					.setText("");
																			public_title
																					.setText("");
																			public_time_body
																					.setText("");
																			dialog.cancel();
																		}
																	})
															.setNegativeButton(
																	"取消",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																			// 取消 returns to tab "0" of FirstActivity and closes
																			// this screen.
																			Intent intent = new Intent();
																			intent.setClass(
																					context,
																					FirstActivity.class);
																			intent.putExtra(
																					"CurrentTab",
																					"0");
																			startActivity(intent);
																			finish();
																			dialog.cancel();
																		}
																	}).show();
												} else {
													// 取消进度条
													mDialog.cancel();
													p_transform
															.setClickable(true);
													DisplayToast("班级通知发送失败");
												}
											}
										}
									});
						} catch (Exception e) {
							L.e(e.toString());
						}
					}
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});
	}

	/**
	 * Keeps pcode_classid in step with the class spinner; choosing the prompt row sets it to "".
	 */
	class SpinnerOnSelectedListener_class implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
			// 对象MyListItem，与内容相关的对象
			MyListItem item = (MyListItem) adapterView.getItemAtPosition(position);
			pcode_classid = item.getPcode();
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}

	/**
	 * Rebuilds the form for each template choice. It stores the template's id and text, clears and
	 * hides all four inputs, then shows the date field and one body field.
	 */
	class SpinnerOnSelectedListener_sms implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
			// 对象MyListItem，与内容相关的对象
			MyListItem item = (MyListItem) adapterView.getItemAtPosition(position);
			pcode_smsid = item.getPcode();
			content_smsid = ((MyListItem) adapterView.getItemAtPosition(position))
					.getContent();
			// 初始化界面
			public_time_title.setText("");
			public_body.setText("");
			public_title.setText("");
			public_time_body.setText("");
			public_title.setVisibility(View.GONE);
			public_time_title.setVisibility(View.GONE);
			public_body.setVisibility(View.GONE);
			public_time_body.setVisibility(View.GONE);
			public_time_title.setVisibility(View.VISIBLE);
			// indexOf returns -1 when "context" is absent and 0 when the template starts with it.
			// Both cases show public_time_body; only a marker after the first character shows
			// public_body.
			if (content_smsid.indexOf("context") > 0) {
				public_body.setVisibility(View.VISIBLE);
			} else {
				public_time_body.setVisibility(View.VISIBLE);
			}
			// 分割字符串
			// Example: "Dear datetime notice context end" becomes the three parts around the two
			// markers. The -1 keeps the empty part after a closing marker, and a template with
			// fewer markers leaves the missing labels empty.
			String[] parts = content_smsid.split("datetime|context", -1);
			// parts always has at least one element, because split with a -1 limit returns the
			// whole string when no marker matches.
			public_text1.setText("" + parts[0]);
			public_text2.setText(parts.length > 1 ? parts[1] : "");
			public_text3.setText(parts.length > 2 ? parts[2] : "");
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
}
