/*
 * Shows a server-fetched list of students awaiting review and lets the user approve or reject each
 * one. init() posts the app credentials and the stored openid, turns the "student" array of the
 * reply into list rows, and registers the swipe and click listeners. A row click opens a dialog
 * whose two buttons post that row's value to an approve or reject endpoint; when the reply
 * confirms, they call init() again so the list is rebuilt from the server. Leaving the screen by
 * the back arrow, the back key or onPause finishes the activity.
 */
package com.example.qzqcapp.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.activity.ActivitySupport;
import com.example.mode.PublicAdapter;
import com.example.mode.PublicListItem;
import com.example.mode.SlideCutListView;
import com.example.qzqcapp.R;
import com.example.qzqcapp.tabhost.FirstActivity;
import com.example.util.HttpURLTools;
import com.example.util.JSONUtils;
import com.example.util.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：审核页面
 */
public class AuditReleaseActivity extends ActivitySupport implements
		SlideCutListView.RemoveListener {
	/**
	 * Rebuilt on every init() call from the latest server reply, and the list view is pointed at
	 * the new instance each time.
	 */
	private PublicAdapter myAdapter;
	private TextView p_back, p_title;
	private SlideCutListView slideCutListView;
	private Intent mIntent = null;
	private LinearLayout adapter_list;
	private RelativeLayout adapter_details;
	/**
	 * True while the details pane is meant to be showing; the back arrow then switches back to the
	 * list instead of leaving the screen.
	 */
	private boolean ifsecond = false;

	@Override
	public void onPause() {
		// The activity is closed whenever it leaves the foreground, so coming back to it goes
		// through onCreate and a fresh server load.
		finish();
		super.onPause();
		System.out.println("55555555555___onPause");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_adapter);
		mIntent = getIntent();
		// 实例化对象
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		adapter_list = (LinearLayout) findViewById(R.id.adapter_list);
		adapter_details = (RelativeLayout) findViewById(R.id.adapter_details);
		// 赋值标题
		p_title.setText(getIntent().getStringExtra("title"));
		// 点击
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (ifsecond) {
						ifsecond = false;
						adapter_list.setVisibility(View.VISIBLE);
						adapter_details.setVisibility(View.GONE);
					} else {
						// Disabled before navigating so a second tap cannot start FirstActivity
						// twice.
						p_back.setClickable(false);
						// Reuses the intent that opened this screen, so its extras, such as the
						// title, travel on to FirstActivity along with CurrentTab "0".
						mIntent.setClass(AuditReleaseActivity.this,
								FirstActivity.class);
						mIntent.putExtra("CurrentTab", "0");
						startActivity(mIntent);
						finish();
					}
				} catch (Exception e) {
					L.e(e.toString());
				}
			}
		});
		init();
	}

	/**
	 * 监听按钮
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime comes from ActivitySupport. When more than 2000 ms have passed since it
			// was last set, the key opens tab "0" of FirstActivity and records the time; otherwise
			// isExit() handles the press. The key is consumed in both cases.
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

	private void init() {
		slideCutListView = (SlideCutListView) findViewById(R.id.slideCutListView);
		// init() runs again on every reload, so these listeners are registered again each time,
		// and the newer registration replaces the older one.
		slideCutListView.setRemoveListener(this);
		// 网络请求
		try {
			String url = getString(R.string.schoolfirst)
					+ getString(R.string.school_pass);
			// 向服务器传值
			JSONObject ClientKey = new JSONObject();
			// The server receives one JSON string under the form field "json", holding the app
			// code, the app secret and the openid saved in preferences, which is empty if none is
			// stored.
			ClientKey.put("appcode", "YOUR_APP_CODE");
			ClientKey.put("appsecret", "YOUR_APP_SECRET");
			ClientKey.put("openid", sp.getString("openid", ""));
			String content = String.valueOf(ClientKey);
			L.i(url);
			// 请求处理
			HttpURLTools httppost = new HttpURLTools(AuditReleaseActivity.this);
			httppost.HttpPost(url, "json", content,
					new HttpURLTools.HttpPostCallback() {

						@Override
						public void HttpPost(String response) {
							// Example: a reply
							// {"student":[{"studentname":"A","classname":"B","openid":"x"}]}
							// yields one row built from "notice", "", "A", "B", "x". If "student"
							// is missing or is not an array, parsing throws; rows added before the
							// failure are still shown, so the list can end up empty.
							String msg = JSONUtils.getString(response,
									"student", "");
							List<PublicListItem> rowItems = new ArrayList<PublicListItem>();
							JSONArray jsonArray;
							try {
								jsonArray = new JSONArray(msg);
								for (int i = 0; i < jsonArray.length(); i++) {
									// 得到每个对象
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									rowItems.add(new PublicListItem("notice",
											"", jsonObject
													.getString("studentname"),
											jsonObject.getString("classname"),
											jsonObject.getString("openid")));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							myAdapter = new PublicAdapter(
									AuditReleaseActivity.this, rowItems);
							myAdapter.notifyDataSetChanged();
							slideCutListView.setAdapter(myAdapter);
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// 点击事件
		slideCutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The value returned by getStatus is sent to the server as the "openid" form field
				// of the approve or reject request.
				final String openid = ((PublicListItem) adapter
						.getItemAtPosition(position)).getStatus();
				new AlertDialog.Builder(context)
						.setTitle("是否通过验证")
						.setNeutralButton("通过",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
										// 网络请求
										String url = getString(R.string.schoolfirst)
												+ getString(R.string.school_pass_true);
										// 请求处理
										HttpURLTools httppost = new HttpURLTools(
												AuditReleaseActivity.this);
										httppost.HttpPost(url, "openid",
												openid,
												new HttpURLTools.HttpPostCallback() {

													@Override
													public void HttpPost(
															String response) {
														L.i(response);
														// Brackets are stripped so a reply wrapped in an
														// array, such as [{"msg":"true"}], reads as
														// {"msg":"true"}. Only msg "true" counts as approved
														// and triggers a reload; anything else shows a
														// toast.
														if (JSONUtils
																.getString(
																		response
																				.replace(
																						"[",
																						"")
																				.replace(
																						"]",
																						""),
																		"msg",
																		"")
																.equals("true")) {
															// 刷新列表
															init();
														} else {
															DisplayToast("通过审核失败！");
														}
													}
												});
									}
								})
						.setNegativeButton("不通过",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.cancel();
										// 网络请求
										String url = getString(R.string.schoolfirst)
												+ getString(R.string.school_pass_false);
										// 请求处理
										HttpURLTools httppost = new HttpURLTools(
												AuditReleaseActivity.this);
										httppost.HttpPost(url, "openid",
												openid,
												new HttpURLTools.HttpPostCallback() {

													@Override
													public void HttpPost(
															String response) {
														L.i(response);
														// The reject endpoint confirms with msg "false". For
														// example, [{"msg":"false"}] becomes
														// {"msg":"false"}, so here "false" is the success
														// value that reloads the list.
														if (JSONUtils
																.getString(
																		response
																				.replace(
																						"[",
																						"")
																				.replace(
																						"]",
																						""),
																		"msg",
																		"")
																.equals("false")) {
															// 刷新列表
															init();
														} else {
															DisplayToast("不通过审核失败！");
														}
													}
												});
									}
								}).show();
			}
		});
	}

	@Override
	public void removeItem(SlideCutListView.RemoveDirection direction, int position) {
		// Either swipe direction only reloads the list from the server. Nothing is removed locally
		// or sent to the server first, so a swiped row comes back if the server still lists it.
		switch (direction) {
		case RIGHT:
			init();
			break;
		case LEFT:
			init();
			break;
		}
	}
}
