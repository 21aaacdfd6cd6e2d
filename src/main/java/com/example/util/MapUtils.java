/*
 * Splits a delimited text into a HashMap of strings, falling back to ":" and "," when a separator
 * is null or empty.
 */
package com.example.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map工具
 */
public class MapUtils {

	/**
	 * 把 "key1:value1,key2:value2" 解析成Map
	 *
	 * @param source                   源文本
	 * @param keyAndValueSeparator     键与值的分隔符，为空时用":"
	 * @param keyAndValuePairSeparator 键值对之间的分隔符，为空时用","
	 * @param ignoreSpace              是否去掉键和值两端的空白
	 */
	public static Map<String, String> parseKeyAndValueToMap(String source,
			String keyAndValueSeparator, String keyAndValuePairSeparator, boolean ignoreSpace) {
		if (keyAndValueSeparator == null || keyAndValueSeparator.length() == 0) {
			keyAndValueSeparator = ":";
		}
		if (keyAndValuePairSeparator == null || keyAndValuePairSeparator.length() == 0) {
			keyAndValuePairSeparator = ",";
		}
		Map<String, String> keyAndValueMap = new HashMap<String, String>();
		if (source == null || source.length() == 0) {
			return keyAndValueMap;
		}
		// Pattern.quote makes the separator literal, so "|" or "." split as plain characters.
		for (String pair : source.split(java.util.regex.Pattern.quote(keyAndValuePairSeparator))) {
			int index = pair.indexOf(keyAndValueSeparator);
			// Pairs with no key separator or an empty key are skipped; "a:1,:2,b" gives only a→1.
			if (index <= 0) {
				continue;
			}
			String key = pair.substring(0, index);
			// Only the first separator divides, so "t:12:30" gives key "t" and value "12:30".
			String value = pair.substring(index + keyAndValueSeparator.length());
			if (ignoreSpace) {
				// The empty-key check comes before trimming, so " :1" yields the key "".
				key = key.trim();
				value = value.trim();
			}
			// A repeated key keeps its last value.
			keyAndValueMap.put(key, value);
		}
		return keyAndValueMap;
	}
}
