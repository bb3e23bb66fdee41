// Stand-in for the maker's library (com.lordara.core): symmetric ciphers that hand on to javax.crypto.Cipher and BouncyCastle (SEED).
package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class INICipher {

	// 호출측의 Mac.getInstance(..., LordaraProvider.NAME) 보다 먼저 등록되어야 한다.
	static {
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new LordaraProvider());
	}

	public byte[] Symmetric_encrypt(byte[] key, byte[] iv, String transformation, byte[] data) throws Exception {
		return doCipher(Cipher.ENCRYPT_MODE, key, iv, transformation, data);
	}

	public byte[] Symmetric_decrypt(byte[] key, byte[] iv, String transformation, byte[] data) throws Exception {
		return doCipher(Cipher.DECRYPT_MODE, key, iv, transformation, data);
	}

	private byte[] doCipher(int mode, byte[] key, byte[] iv, String transformation, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation, BouncyCastleProvider.PROVIDER_NAME);
		cipher.init(mode, new SecretKeySpec(key, transformation.split("/")[0]), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
