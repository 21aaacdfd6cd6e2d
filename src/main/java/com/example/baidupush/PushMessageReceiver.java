/*
 * Handles broadcasts from the push service. A bind broadcast stores the registration ids in the
 * "userdata" preferences, or sets an error flag. A message broadcast is parsed as JSON and handed
 * to onMessage. onMessage picks a message table from the type, inserts a row and posts a
 * notification that opens Info for that table. Any exception in either path is caught in onReceive
 * and only logged, so a malformed message is dropped with nothing stored or shown.
 */
package com.example.baidupush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.qzqcapp.Info;
import com.example.qzqcapp.R;
import com.example.util.DbUtil;
import com.example.util.L;

import org.json.JSONObject;

/**
 * 推送接收：绑定结果存入"userdata"（bpush_appid/bpush_userid/bpush_channelid/bpush_drive，失败时baduerror），
 * 推送的通知存入对应的表（status 0）并发出通知，点击打开Info。
 * 消息：{"type":"class"|"school"|"system","msgid":"..","title":"..","text":"..","time":"yyyy-MM-dd HH:mm:ss"}
 */
public class PushMessageReceiver extends BroadcastReceiver {
	/** 设备类型：3为Android */
	private static final String DRIVE_ANDROID = "3";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences("userdata", Context.MODE_PRIVATE);
		try {
			if ("com.baidu.android.pushservice.action.RECEIVE".equals(intent.getAction())
					&& "method_bind".equals(intent.getStringExtra("method"))) {
				// An "error_msg" of 0, which is also the default when the extra is absent, counts
				// as a successful bind.
				if (intent.getIntExtra("error_msg", 0) == 0) {
					// The "content" extra is UTF-8 bytes of a JSON object. Only its
					// "response_params" object is read.
					JSONObject params = new JSONObject(new String(intent.getByteArrayExtra("content"), "UTF-8"))
							.getJSONObject("response_params");
					// commit() writes synchronously, so the ids are on disk before onReceive
					// returns.
					sp.edit().putString("bpush_appid", params.getString("appid"))
							.putString("bpush_userid", params.getString("user_id"))
							.putString("bpush_channelid", params.getString("channel_id"))
							.putString("bpush_drive", DRIVE_ANDROID).commit();
				} else {
					sp.edit().putBoolean("baduerror", true).commit();
				}
			} else if ("com.baidu.android.pushservice.action.MESSAGE".equals(intent.getAction())) {
				onMessage(context, new JSONObject(intent.getStringExtra("message_string")));
			}
		} catch (Exception e) {
			L.e(e.toString());
		}
	}

	/**
	 * 存入消息表并通知
	 */
	private void onMessage(Context context, JSONObject message) throws Exception {
		String type = message.getString("type");
		String tablename, title;
		// "class" and "school" get their own tables. Every other type, including an unknown or
		// misspelt one, is filed under the system table.
		if (type.equals("class")) {
			tablename = "t_classmessage";
			title = "班级通知";
		} else if (type.equals("school")) {
			tablename = "t_schoolmessage";
			title = "园所公告";
		} else {
			tablename = "t_systemmessage";
			title = "系统消息";
		}
		String msgid = message.getString("msgid");
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		// "title" is required: getString throws when it is missing, and onReceive then catches the
		// exception before anything is inserted. "text" and "time" use optString, so they become
		// "" when absent.
		values.put("msgtitle", message.getString("title"));
		values.put("msgtext", message.optString("text"));
		values.put("createtime", message.optString("time"));
		// New rows start with status 0.
		values.put("status", 0);
		DbUtil.Insert(context, tablename, values);
		Intent in = new Intent(context, Info.class);
		in.putExtra("tablename", tablename);
		in.putExtra("title", title);
		// NEW_TASK is needed because the activity is started from a receiver context rather than
		// from an activity.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id is derived from table plus msgid, e.g. "t_classmessage" + "42". A repeated push
		// of the same message reuses the id, so it replaces the earlier notification, and
		// FLAG_UPDATE_CURRENT refreshes the pending intent's extras.
		int id = (tablename + msgid).hashCode();
		PendingIntent pi = PendingIntent.getActivity(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setTicker(title).setContentTitle(title + "：" + message.getString("title"))
				.setContentText(message.optString("text")).setContentIntent(pi)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
