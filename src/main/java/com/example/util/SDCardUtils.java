/*
 * Counts external storage as usable only when its state is exactly MEDIA_MOUNTED.
 */
package com.example.util;

import android.os.Environment;

/**
 * SD卡相关
 */
public class SDCardUtils {

	// SD卡是否已挂载
	public static boolean isSDCardEnable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
