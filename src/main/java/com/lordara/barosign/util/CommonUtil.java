package com.lordara.barosign.util;

import java.util.ArrayList;

/**
 * @Description : 공통 유틸
 */
public class CommonUtil {

	/**
	 * 구분자 사이의 조각들. 빈 조각도 남긴다. ex) "a..b" -> {"a", "", "b"}
	 */
	public static String[] split(String str, char delim) {
		ArrayList list = new ArrayList();
		int start = 0;
		int pos;
		while ((pos = str.indexOf(delim, start)) >= 0) {
			list.add(str.substring(start, pos));
			start = pos + 1;
		}
		list.add(str.substring(start));
		return (String[]) list.toArray(new String[list.size()]);
	}
}
