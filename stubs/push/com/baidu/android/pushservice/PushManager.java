/*
 * Stand-in for the push service SDK's PushManager (the real push service can't be reached here).
 * startWork answers at once the way the service does: it broadcasts a bind result to the app's
 * receiver (action com.baidu.android.pushservice.action.RECEIVE, method "method_bind", int extra
 * "error_msg", byte[] extra "content" = {"response_params":{"appid":..,"user_id":..,"channel_id":..}},
 * made-up digits kept for the life of the process). Set failNextBind to make the next bind fail.
 * deliver(context, message) plays a pushed message (action ...action.MESSAGE, extra "message_string").
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/** 为true时下一次绑定失败（error_msg 30607） */
	public static boolean failNextBind = false;

	private static final Random random = new Random();
	private static final String appid = digits(7);
	private static final String userId = digits(18);
	private static final String channelId = digits(19);

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		String content;
		if (failNextBind || apiKey == null || apiKey.equals("")) {
			failNextBind = false;
			intent.putExtra("error_msg", 30607);
			content = "{\"error_msg\":\"bind failed\"}";
		} else {
			intent.putExtra("error_msg", 0);
			content = "{\"response_params\":{\"appid\":\"" + appid + "\",\"user_id\":\"" + userId
					+ "\",\"channel_id\":\"" + channelId + "\"}}";
		}
		intent.putExtra("content", content.getBytes());
		context.sendBroadcast(intent);
	}

	/** 推送一条消息给应用 */
	public static void deliver(Context context, String message) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message_string", message);
		context.sendBroadcast(intent);
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append(1 + random.nextInt(9));
		for (int i = 1; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
