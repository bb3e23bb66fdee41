// Stand-in for the maker's library (com.lordara.core): secure random bytes that hands on to java.security.SecureRandom.
package com.lordara.core.crypto;

import java.security.SecureRandom;

public class INISecureRandom {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 난수 생성기 초기화(seed)
	 */
	public void doSecureRandom() {
		RANDOM.nextBytes(new byte[20]);
	}

	public byte[] doSecureRandom(int size) {
		byte[] random = new byte[size];
		RANDOM.nextBytes(random);
		return random;
	}
}
