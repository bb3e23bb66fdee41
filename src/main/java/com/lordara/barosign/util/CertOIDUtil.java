package com.lordara.barosign.util;

import com.lordara.barosign.server.store.CertOIDStore;
import com.lordara.core.x509.x509CertificateInfo;

import java.security.cert.X509Certificate;

/**
 * @Description : 설정 파일의 허용 OID 목록으로 인증서 정책 OID 확인
 */
public class CertOIDUtil {

	private CertOIDStore allowOIDs;

	public CertOIDUtil(String confPath) throws Exception {
		allowOIDs = CertOIDStore.loadCertOIDs(confPath);
	}

	/**
	 * 인증서의 정책 OID 중 하나라도 허용 목록에 있으면 true
	 */
	public boolean checkOID(X509Certificate cert) {
		String[] oids = x509CertificateInfo.getCertOIDs(cert);
		for (int i = 0; i < oids.length; i++) {
			if (allowOIDs.contains(oids[i])) {
				return true;
			}
		}
		return false;
	}
}
