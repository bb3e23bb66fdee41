// Stand-in for the maker's library (com.lordara.core): signature check that hands on to java.security.Signature (no KCDSA, no HAS160).
package com.lordara.core.crypto;

import java.security.PublicKey;
import java.security.Signature;

public class INISignature {

	public boolean doVerify(PublicKey key, byte[] data, String algorithm, byte[] signature) throws Exception {
		Signature sig = Signature.getInstance(algorithm);
		sig.initVerify(key);
		sig.update(data);
		return sig.verify(signature);
	}

	public boolean doVerify(PublicKey key, byte[] data, byte[] signature, String algorithm) throws Exception {
		return doVerify(key, data, algorithm, signature);
	}
}
