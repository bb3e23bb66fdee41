// Stand-in for the maker's library (com.lordara.core): hex text of bytes, for the log.
package com.lordara.core.wrapper.util;

public class Hex {

	public static String dumpHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
		}
		return sb.toString();
	}
}
