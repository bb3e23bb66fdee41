// Stand-in for the maker's library (com.lordara.provider): a JCA provider whose HMACwithSHA256 is BouncyCastle's HMAC-SHA256.
package com.lordara.provider.crypto;

import java.security.Provider;

public class LordaraProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Lordara";

	public LordaraProvider() {
		super(NAME, 1.0, "Lordara provider (HMACwithSHA256)");
		put("Mac.HMACwithSHA256", "org.bouncycastle.jcajce.provider.digest.SHA256$HashMac");
	}
}
