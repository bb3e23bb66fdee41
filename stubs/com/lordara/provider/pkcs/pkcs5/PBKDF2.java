// Stand-in for the maker's library (com.lordara.provider): PBKDF2 (RFC 8018, 5.2) over the javax.crypto.Mac it is given.
package com.lordara.provider.pkcs.pkcs5;

import javax.crypto.Mac;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PBKDF2 {

	private PBEKey key;
	private PBEParameterSpec param;
	private Mac prf;
	private int length;

	public PBKDF2(PBEKey key, PBEParameterSpec param, Mac prf, int length) {
		this.key = key;
		this.param = param;
		this.prf = prf;
		this.length = length;
	}

	/**
	 * DK = T_1 || T_2 || ... , T_i = U_1 ^ ... ^ U_c, U_1 = PRF(P, S || INT(i)), U_j = PRF(P, U_j-1)
	 */
	public byte[] process() throws Exception {
		prf.init(new SecretKeySpec(key.getPassword(), prf.getAlgorithm()));
		byte[] salt = param.getSalt();
		byte[] dk = new byte[length];
		for (int i = 1, pos = 0; pos < length; i++) {
			prf.update(salt);
			byte[] u = prf.doFinal(new byte[] {(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
			byte[] t = (byte[]) u.clone();
			for (int c = 1; c < param.getIterationCount(); c++) {
				u = prf.doFinal(u);
				for (int j = 0; j < t.length; j++) {
					t[j] ^= u[j];
				}
			}
			int n = Math.min(t.length, length - pos);
			System.arraycopy(t, 0, dk, pos, n);
			pos += n;
		}
		return dk;
	}
}
