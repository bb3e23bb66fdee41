// Stand-in for the maker's library (com.lordara.core): MAC that hands on to javax.crypto.Mac through LordaraProvider.
package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class INIMAC {

	public byte[] doMac(byte[] data, String algorithm, byte[] key) throws Exception {
		Mac mac = Mac.getInstance(algorithm, new LordaraProvider());
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data);
	}
}
