/*
 * Wraps android.util.Log under a fixed tag unless one is given; String.valueOf turns a null
 * message into "null".
 */
package com.example.util;

import android.util.Log;

/**
 * Log统一管理类
 */
public class L {

	private static final String TAG = "qzqcapp";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
