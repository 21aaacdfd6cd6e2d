/*
 * Checks whether a string is exactly 11 digits beginning with 1.
 */
package com.example.util;

import java.util.regex.Pattern;

/**
 * 文本格式校验
 */
public class ClassPathResource {

	// 中国大陆手机号：以1开头的11位数字
	public static boolean isMobileNO(String mobiles) {
		// null returns false instead of throwing. For example, "13800000000" matches, while
		// "2380000000" or a 12-digit string does not.
		return mobiles != null && Pattern.matches("^1\\d{10}$", mobiles);
	}
}
