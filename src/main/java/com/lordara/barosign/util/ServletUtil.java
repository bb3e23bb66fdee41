/*
 * Turns a request's parameters and cookies into one-line strings for logs. Both methods only read
 * from the request and build the text in a StringBuffer.
 */
package com.lordara.barosign.util;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * @Description : 로그를 위한 Request 정보 문자열 변환
 */
public class ServletUtil {

	/**
	 * name=value, name=value (각 파라미터의 첫 값)
	 */
	public static String requestToString(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// The separator goes before every entry but the first, so a single parameter gives
			// "a=1" with no leading comma.
			if (sb.length() > 0) sb.append(", ");
			sb.append(name).append("=").append(request.getParameter(name));
		}
		return sb.toString();
	}

	/**
	 * name=value; name=value (쿠키가 없으면 "")
	 */
	public static String cookieToString(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request has no cookies, so the result is then an empty
		// string.
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (i > 0) sb.append("; ");
				sb.append(cookies[i].getName()).append("=").append(cookies[i].getValue());
			}
		}
		return sb.toString();
	}
}
