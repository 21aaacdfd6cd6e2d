/*
 * Reads one top-level value from a JSON object text, returning the given default when the text
 * does not parse as an object or the key is absent.
 */
package com.example.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从JSON文本中取值，文本无法解析或没有该键时返回默认值
 */
public class JSONUtils {

	// 数组或对象的值以其JSON文本返回，JSON的null返回"null"
	public static String getString(String jsonData, String key, String defaultValue) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			return jsonObject.optString(key, defaultValue);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	// 值为true/false或"true"/"false"时返回该值，否则返回默认值
	public static boolean getBoolean(String jsonData, String key, boolean defaultValue) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			// Strings "true" or "false" in any letter case are also accepted.
			return jsonObject.optBoolean(key, defaultValue);
		} catch (JSONException e) {
			return defaultValue;
		}
	}
}
