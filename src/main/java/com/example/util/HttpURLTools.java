/*
 * Sends one URL-encoded form field by POST and returns the reply body as text, or the text "null"
 * on any failure. HttpPost runs the blocking HttpPostServer on a new thread and posts the result
 * through the handler, so the callback runs on the main looper; HttpPostServer can also be called
 * directly from a worker thread.
 */
package com.example.util;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POST一个表单字段 key=value（UTF-8），返回服务器应答的正文；失败时为文本"null"
 */
public class HttpURLTools {

	/**
	 * Milliseconds: 5 s to connect and 10 s to read the reply.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;

	/**
	 * Bound to the context's main looper, so every callback is delivered on the main thread.
	 */
	private Handler handler;

	public HttpURLTools(Context context) {
		// 回调在主线程执行
		this.handler = new Handler(context.getMainLooper());
	}

	/**
	 * 应答回调
	 */
	public interface HttpPostCallback {
		void HttpPost(String responseMsg);
	}

	// 在后台线程中提交，在主线程中回调
	public void HttpPost(final String url, final String key, final String value,
			final HttpPostCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = HttpPostServer(url, key, value);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.HttpPost(result);
					}
				});
			}
		}).start();
	}

	// 在当前线程中提交，返回应答正文；连接失败或状态码不是200时返回"null"
	public static String HttpPostServer(String url, String key, String value) {
		HttpURLConnection conn = null;
		try {
			String body = "";
			// A null or empty key sends an empty body, and a null value is sent as empty; for
			// example key "a", value "x y" gives a=x+y.
			if (key != null && key.length() > 0) {
				body = key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
			}
			byte[] data = body.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The length is the UTF-8 byte count of the body, which matches what is written below.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			// Any other status, including other 2xx codes, gives "null" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "null";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			in.close();
			// Decodes as UTF-8 whatever charset the reply declares.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			L.e(e.toString());
			// Bad URLs, timeouts and I/O errors are logged here and turned into "null".
			return "null";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
