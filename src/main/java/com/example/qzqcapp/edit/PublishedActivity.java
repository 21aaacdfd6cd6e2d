/*
 * Posts a title and text to the class circle or the school circle, chosen by the "title" extra.
 * For a user whose stored usertype is "3" posting to "班级圈", a class picker is shown and filled
 * from the server's class list. send validates the input, builds a JSON body from the stored ids
 * and the chosen class, and posts it. The send button is disabled until a reply, or an exception,
 * arrives. Success, the back button and the back key all return to FirstActivity on tab "0".
 */
package com.example.qzqcapp.edit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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
import com.example.util.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 发帖到班级圈或园所圈（extra "title"：班级圈 / 园所圈）；学校管理员发班级圈时选择班级<p>
 */
public class PublishedActivity extends ActivitySupport {
	private ProgressDialog mDialog;
	private TextView p_back, p_title, p_transform;
	private EditText posting_title, posting_content;
	private Spinner spinner_classid;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_pic_selectimg);
		title = getIntent().getStringExtra("title");
		p_back = (TextView) findViewById(R.id.back);
		p_title = (TextView) findViewById(R.id.title);
		p_transform = (TextView) findViewById(R.id.transform);
		posting_title = (EditText) findViewById(R.id.posting_title);
		posting_content = (EditText) findViewById(R.id.posting_content);
		p_title.setText(title);
		p_transform.setText("发送");
		spinner_classid = (Spinner) findViewById(R.id.public_classsid);
		// The picker is shown and filled only for this combination. In every other case the
		// spinner gets no adapter, and send falls back to the stored classid.
		if ("3".equals(sp.getString("usertype", "")) && "班级圈".equals(title)) {
			findViewById(R.id.public_spinner).setVisibility(View.VISIBLE);
			initspinner_classid();
		}
		p_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				p_back.setClickable(false);
				back();
			}
		});
		p_transform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * 学校的班级列表（同课程发布）
	 */
	private void initspinner_classid() {
		String url = getString(R.string.schoolfirst) + getString(R.string.get_allclass);
		new HttpURLTools(context).HttpPost(url, "openid", sp.getString("openid", ""), new HttpURLTools.HttpPostCallback() {
			@Override
			public void HttpPost(String responseMsg) {
				List<MyListItem> list = new ArrayList<MyListItem>();
				// The first entry is a prompt with an empty code, so the list is never empty even
				// when the request or parsing fails.
				list.add(new MyListItem("请选择班级", "", ""));
				try {
					// The "msg" field of the reply is itself a JSON array string, with a classname
					// and classid on each element.
					JSONArray jsonArray = new JSONArray(JSONUtils.getString(responseMsg, "msg", ""));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						list.add(new MyListItem(jsonObject.getString("classname"), jsonObject.getString("classid"), ""));
					}
				} catch (JSONException e) {
					L.e(e.toString());
				}
				// The adapter is set even after a parse error. In that case only the prompt entry
				// is listed.
				spinner_classid.setAdapter(new MyAdapter(context, list));
			}
		});
	}

	/**
	 * 发帖：{"openid","schoolid","classid","title","content"}，回复 {"msg":"success"} 或 {"msg":"error"}
	 */
	private void send() {
		String ptitle = posting_title.getText().toString();
		String pcontent = posting_content.getText().toString();
		// Both fields are required; an empty one stops the send with a toast before any request is
		// made.
		if (ptitle.equals("") || pcontent.equals("")) {
			DisplayToast("请将您要发布的信息填写完整");
			return;
		}
		// Disabling the button prevents a second post while this one is in flight. It is
		// re-enabled on failure and on exception.
		p_transform.setClickable(false);
		try {
			String url = getString(R.string.schoolfirst)
					+ getString("园所圈".equals(title) ? R.string.schoolposting : R.string.classposting);
			JSONObject ClientKey = new JSONObject();
			ClientKey.put("openid", sp.getString("openid", ""));
			ClientKey.put("schoolid", sp.getString("schoolid", ""));
			MyListItem chosen = (MyListItem) spinner_classid.getSelectedItem();
			// getSelectedItem is null when the spinner has no adapter, i.e. when the picker was
			// not shown. The class then comes from the stored "classid".
			ClientKey.put("classid", chosen == null ? sp.getString("classid", "") : chosen.getPcode());
			ClientKey.put("title", ptitle);
			ClientKey.put("content", pcontent);
			String content = String.valueOf(ClientKey);
			L.i(url + "&json=" + content);
			mDialog = new ProgressDialog(context);
			mDialog.setMessage("正在发送，请稍后...");
			mDialog.show();
			HttpURLTools httppost = new HttpURLTools(context);
			httppost.HttpPost(url, "json", content, new HttpURLTools.HttpPostCallback() {
				@Override
				public void HttpPost(String responseMsg) {
					mDialog.cancel();
					// Square brackets are stripped, so a reply wrapped in an array such as
					// [{"msg":"success"}] still reads as one object.
					String msg = JSONUtils.getString(responseMsg.replace("[", "").replace("]", ""), "msg", "");
					if (msg.equals("success")) {
						DisplayToast(title + "发送成功");
						back();
					} else {
						p_transform.setClickable(true);
						DisplayToast(title + "发送失败");
					}
				}
			});
		} catch (Exception e) {
			p_transform.setClickable(true);
			L.e(e.toString());
		}
	}

	private void back() {
		Intent mIntent = new Intent(context, FirstActivity.class);
		mIntent.putExtra("CurrentTab", "0");
		startActivity(mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
