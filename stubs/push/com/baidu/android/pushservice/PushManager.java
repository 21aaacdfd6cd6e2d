/*
 * Stand-in for the push service SDK's PushManager (the real push service can't be reached here).
 * startWork answers at once the way the service does: it broadcasts a bind result to the app's
 * receiver (action com.baidu.android.pushservice.action.RECEIVE, method "method_bind", int extra
 * "error_msg", byte[] extra "content" = {"response_params":{"appid":..,"user_id":..,"channel_id":..}}).
 * The channel is this install's: made up once and kept in the app's files, as the service keeps its
 * ids on the device. Set failNextBind to make the next bind fail.
 * push(channel, message) is the service's side: the server stand-in sends a message to a channel; it
 * reaches the app bound to that channel now, or is held until the install with that channel binds again.
 * deliver(context, message) plays a pushed message (action ...action.MESSAGE, extra "message_string").
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/** 为true时下一次绑定失败（error_msg 30607） */
	public static boolean failNextBind = false;

	private static final Random random = new Random();
	private static final String appid = digits(7);
	private static final String userId = digits(18);
	/** The app bound now and its channel */
	private static Context bound;
	private static String boundChannel;
	/** Messages for channels whose app is not bound now */
	private static final Map<String, List<String>> held = new HashMap<String, List<String>>();

	/**
	 * loginType is ignored, and the bind result is broadcast before this returns; the SDK uses
	 * loginType to tell what kind of key apiKey is, and it answers later through its service.
	 */
	public static synchronized void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		String content, channel = null;
		if (failNextBind || apiKey == null || apiKey.equals("")) {
			failNextBind = false;
			intent.putExtra("error_msg", 30607);
			content = "{\"error_msg\":\"bind failed\"}";
		} else {
			channel = channel(context);
			bound = context.getApplicationContext();
			boundChannel = channel;
			intent.putExtra("error_msg", 0);
			content = "{\"response_params\":{\"appid\":\"" + appid + "\",\"user_id\":\"" + userId
					+ "\",\"channel_id\":\"" + boundChannel + "\"}}";
		}
		intent.putExtra("content", content.getBytes());
		context.sendBroadcast(intent);
		// 绑定成功后送出为本通道保留的消息（绑定失败时channel为null，没有保留的消息）
		List<String> waiting = held.remove(channel);
		if (waiting != null) {
			for (String message : waiting) {
				deliver(bound, message);
			}
		}
	}

	/** Sends a message to a channel (from any thread): to its app if bound now, else held. */
	public static synchronized void push(String channel, final String message) {
		if (bound != null && channel.equals(boundChannel)) {
			final Context app = bound;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(app, message);
				}
			});
		} else {
			held.computeIfAbsent(channel, c -> new ArrayList<String>()).add(message);
		}
	}

	/** 推送一条消息给应用 */
	public static void deliver(Context context, String message) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message_string", message);
		context.sendBroadcast(intent);
	}

	// 本安装的通道号，保存在应用的文件中
	private static String channel(Context context) {
		File file = new File(context.getFilesDir(), "pushservice_channel");
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), digits(19).getBytes(StandardCharsets.UTF_8));
			}
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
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
