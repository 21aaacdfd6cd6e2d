/*
 * Stores and reads values in a named private SharedPreferences file, choosing boolean or string
 * storage by the runtime type of the value or default.
 */
package com.example.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写：按默认值/保存值的类型选择对应的方法
 */
public class SPUtils {

	// 保存数据，String和Boolean按原类型保存，其他类型保存为文本
	public static void put(String fileName, Context context, String key, Object object) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else {
			// An Integer 5 is stored as "5" and a null as "null", so these must be read back with
			// a String default.
			editor.putString(key, String.valueOf(object));
		}
		// commit writes to disk before returning.
		editor.commit();
	}

	// 读取数据，返回类型与默认值相同
	public static Object get(String fileName, Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		}
		// The default must be a String here or the cast throws; a key stored as boolean read this
		// way throws too.
		return sp.getString(key, (String) defaultObject);
	}
}
