// Stand-in for the maker's library (com.lordara.provider): the password that PBKDF2 keys its PRF with.
package com.lordara.provider.pkcs.pkcs5;

public class PBEKey {

	private byte[] password;

	public PBEKey(byte[] password) {
		this.password = password;
	}

	byte[] getPassword() {
		return password;
	}
}
