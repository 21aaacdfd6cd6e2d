/*
 * Reads this app's display label and versionName from the package manager. Each method returns
 * null and logs when the package lookup fails.
 */
package com.example.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public class AppUtils {

	// 应用名称，取不到时为null
	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// The label may be a resource string; getApplicationLabel resolves it to text.
			return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			L.e(e.toString());
		}
		return null;
	}

	// 版本名称，取不到时为null
	public static String getVersionName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(e.toString());
		}
		return null;
	}
}
