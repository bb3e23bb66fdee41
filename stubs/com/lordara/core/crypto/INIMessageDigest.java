// Stand-in for the maker's library (com.lordara.core): message digest that hands on to java.security.MessageDigest.
package com.lordara.core.crypto;

import java.security.MessageDigest;

public class INIMessageDigest {

	/**
	 * "SHA256" 은 SHA-256 (SHA1, SHA512 도 같다)
	 */
	public byte[] doDigest(String text, String algorithm) throws Exception {
		return MessageDigest.getInstance(algorithm.replaceFirst("^SHA(\\d)", "SHA-$1")).digest(text.getBytes("UTF-8"));
	}
}
