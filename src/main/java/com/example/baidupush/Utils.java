/*
 * Reads one <meta-data> entry from the application element of this app's own manifest and returns
 * it as a string.
 */
package com.example.baidupush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class Utils {

	/**
	 * 获取AndroidManifest.xml中<application>下<meta-data>的值，没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		String apiKey = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				// Entries of any type are turned into text with String.valueOf, so an integer
				// entry 12 comes back as "12".
				Object value = metaData.get(metaKey);
				if (value != null) {
					apiKey = String.valueOf(value);
				}
			}
		} catch (NameNotFoundException e) {
		}
		return apiKey;
	}
}
