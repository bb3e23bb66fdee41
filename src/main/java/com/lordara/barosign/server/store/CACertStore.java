package com.lordara.barosign.server.store;

import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.core.util.Base64Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * @Description : 정책(ca_certs)에 설정된 CA 인증서들. 인증서 ID 는 subject 의 CN 이다.
 */
public class CACertStore {

	/**
	 * 현재 처리 중인 요청의 정보 (로그용)
	 */
	public static String remoteAddr = null;
	public static String reqID = null;

	private static BaroSignServerLogger logger = new BaroSignServerLogger(CACertStore.class);

	private String[] ids;
	private String[] certs;

	private CACertStore(String[] ids, String[] certs) {
		this.ids = ids;
		this.certs = certs;
	}

	/**
	 * 각 경로의 X.509 인증서 파일(PEM 또는 DER)을 읽는다. 읽지 못하면 예외.
	 */
	public static CACertStore loadCACerts(String[] paths) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		String[] ids = new String[paths.length];
		String[] certs = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			InputStream in = new FileInputStream(paths[i].trim());
			X509Certificate cert;
			try {
				cert = (X509Certificate) cf.generateCertificate(in);
			} finally {
				in.close();
			}
			ids[i] = getCN(cert);
			certs[i] = new String(Base64Util.encode(cert.getEncoded()));
			logger.debug(remoteAddr, reqID, new StringBuffer().append("CA 인증서 로딩 [").append(ids[i]).append("] ").append(paths[i]).toString());
		}
		return new CACertStore(ids, certs);
	}

	private static String getCN(X509Certificate cert) throws Exception {
		List rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
		for (int i = 0; i < rdns.size(); i++) {
			Rdn rdn = (Rdn) rdns.get(i);
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}

	/**
	 * caIDs 에 ID 가 있는 인증서(caIDs 가 null 이면 전부)의 Base64 DER 를 경로 순서대로 '|' 로 연결
	 */
	public String toString(String[] caIDs) {
		List idList = (caIDs == null) ? null : Arrays.asList(caIDs);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < certs.length; i++) {
			if (idList == null || idList.contains(ids[i])) {
				if (sb.length() > 0) sb.append("|");
				sb.append(certs[i]);
			}
		}
		logger.debug(remoteAddr, reqID, new StringBuffer().append("CA 인증서 요청 ID : ").append(idList).toString());
		return sb.toString();
	}
}
