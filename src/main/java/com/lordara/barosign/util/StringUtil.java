/*
 * Null checks for strings; isNullEmpty also accepts "", but not a blank " ".
 */
package com.lordara.barosign.util;

/**
 * @Description : 문자열 확인 유틸
 */
public class StringUtil {

	public static boolean isNull(String str) {
		return str == null;
	}

	public static boolean isNullEmpty(String str) {
		return str == null || str.equals("");
	}
}
