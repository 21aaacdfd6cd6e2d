/*
 * Formats the current time and tells whether the text stored under "time" in the userdata
 * preferences lies a given number of minutes back, both using the pattern yyyy-MM-dd HH:mm:ss.
 */
package com.example.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具：验证码申请时间记录在userdata的time中
 */
public class TimestampTool {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 当前时间，格式 yyyy-MM-dd HH:mm:ss
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * 距离上次记录的time是否已经超过minutes分钟；没有记录（或无法解析）时为true
	 */
	public static boolean ispasstime(Context context, int minutes) {
		String time = (String) SPUtils.get("userdata", context, "time", "");
		if (time == null || time.equals("")) {
			return true;
		}
		try {
			Date last = new SimpleDateFormat(FORMAT, Locale.CHINA).parse(time);
			// The long literal keeps the product in long; 5 minutes is 300000 ms, and exactly
			// reaching it counts as passed.
			return System.currentTimeMillis() - last.getTime() >= minutes * 60 * 1000L;
		} catch (ParseException e) {
			return true;
		}
	}
}
