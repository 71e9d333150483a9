/*
 * Trims before testing for emptiness, so a string of only spaces counts as blank.
 */
package com.nortavio.core.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 为null、空串或只含空白字符
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

}
