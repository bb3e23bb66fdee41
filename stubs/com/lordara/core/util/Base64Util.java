// Stand-in for the maker's library (com.lordara.core): Base64 that hands on to java.util.Base64.
package com.lordara.core.util;

import java.util.Base64;

public class Base64Util {

	/**
	 * 줄바꿈 없는 Base64
	 */
	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/**
	 * 줄바꿈이 섞인 Base64도 받는다.
	 */
	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
