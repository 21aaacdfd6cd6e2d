/*
 * Shows the given text at once as a Toast of short duration.
 */
package com.example.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast统一管理类
 */
public class T {

	// 短时间显示Toast
	public static void showShort(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
