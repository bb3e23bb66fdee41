package com.lordara.barosign.sdk;

import com.lordara.asn1.ASN1OID;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.barosign.server.data.BaroSignData;
import com.lordara.barosign.util.CertOIDUtil;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * 
 * Project : BaroSignServer 
 * Class : BaroSign 
 * Comment : BaroSignServer를 통한 서명데이터 검증을 위한 API 클래스. 
 */
public class BaroSign {
	/**
	 * Log4j's Logger.
	 */
	protected BaroSignServerLogger logger = new BaroSignServerLogger(getClass());

	/**
	 * Comment : 전달받은 URL 인코딩된 서명데이터
	 */
	private String retdata = null;

	/**
	 * Comment : 전달받은 Session 정보
	 */
	private HttpSession session = null;

	/**
	 * Comment : 전달받은 추가 정보가 Parsing되어 저장되는 HashTable
	 */
	private Hashtable ht = new Hashtable();

	/**
	 * Comment : 기본값은 UTF-8이나, 수동변경 가능(setCharset)
	 */
	private String CHARSET = "UTF-8";

	/**
	 * Method Name : BaroSign Comment : BaroSign Object 생성만 진행되는
	 * Constructors
	 */
	public BaroSign() {

	}

	/**
	 * Method Name : BaroSign Comment : BaroSign Object 생성시 클래스 변수 및 서명 데이터를
	 * 파싱 작업 진행하는 Constructors
	 * @param retdata String : 처리할 서명데이터
	 * @param session HttpSession : 해당 서명세션
	 * @throws Exception
	 */
	public BaroSign(String retdata, HttpSession session) throws Exception {
		this.retdata = retdata;
		this.session = session;
		parse();
	}

	/**
	 * Method Name : BaroSign Comment : 기존 BaroSign에서 라이선스 검증을 진행후 BaroSign Object 생성시
	 * 클래스 변수 및 서명 데이터를 파싱 작업 진행하는 Constructors
	 * @param confPath String : 공통설정파일 경로 
	 * @param retdata String : 처리할 서명데이터
	 * @param session HttpSession : 해당 서명세션
	 * @throws Exception
	 */
	public BaroSign(String confPath, String retdata, HttpSession session)
			throws Exception {
		this.retdata = retdata;
		this.session = session;
		licenseCheck();
		parse();
	}

	/**
	 * Method Name : licenseCheck
	 * Comment : 설정파일에 정의된 License정보를 가져와서, 유효성 체크를 진행, 이상이 있을 경우 Exception 전달.
	 * @throws Exception
	 */
	private void licenseCheck() throws Exception {
		String licenseKeyPath = BaroSignPropertiesLoader
				.getBaroSignLicenseKeyPath();
		logger.info("LicenseKeyPath: " + licenseKeyPath);

		try {
			LicenseManager.getVerifier(licenseKeyPath, "MoaSignSDK(J)")
					.doVerify();
		} catch (LicenseException le) {

			logger.fatal("License check fail", le);
			throw new Exception("License check fail");
		}
		logger.info("License check pass!");

	}

	/**
	 * Method Name : setCharset
	 * Comment : 디폴트로 사용되는 UTF-8 대신 별도로 사용할 문자셋을 설정한다.
	 * @param charset String : 사용할 문자셋
	 */
	public void setCharset(String charset) {
		CHARSET = charset;
	}

	/**
	 * Method Name : setRetdata
	 * Comment : 전달받은 서명데이터를 저장한다.
	 * @param retdata String : 사용할 서명데이터
	 */
	public void setRetdata(String retdata) {
		this.retdata = retdata;
	}

	/**
	 * Method Name : setSession
	 * Comment : 전달받은 Session 정보를 세팅한다.
	 * @param session HttpSession : 관련된 session 정보
	 */
	public void setSession(HttpSession session) {
		this.session = session;
	}

	/**
	 * Method Name : parse
	 * Comment : URL 인코딩된 서명데이터를 파싱하며, 기타 세션을 통해 얻은 정보(NONCE)등을 저장한다.
	 * @throws Exception
	 */
	public void parse() throws Exception {
		String data = URLDecoder.decode(retdata, CHARSET);
		logger.debug("data: " + data);

		String[] dataes = data.split("&");

		int dataSize = dataes.length;

		for (int i = 0; i < dataSize; i++) {
			logger.debug("data[" + i + "]: " + dataes[i]);
			String[] values = dataes[i].split("=");

			if (values.length == 2) {
				ht.put(values[0], URLDecoder.decode(values[1], CHARSET));
			} else if (values.length == 1) {
				ht.put(values[0], "");
			}

		}

		BaroSignData baroSignData = (BaroSignData) session
				.getAttribute("BaroSignReqID" + ht.get("rid"));
		ht.put("nonce", baroSignData.getNonce());
		ht.put("RemoteAddress", baroSignData.getRemoteAddr());

		removeSession();
	}

	/**
	 * Method Name : removeSession
	 * Comment : Parsing이 종료된 데이터와 관련된 세션은 제거한다.
	 */
	private void removeSession() {
		String reqID = (String) ht.get("rid");
		session.removeAttribute("BaroSignReqID" + reqID);

	}

	/**
	 * Method Name : getNonce
	 * Comment : 인라인서명 폼에서 활용되는 난수값.
	 * @return String : NONCE의 String값
	 */
	private String getNonce() {
		return (String) ht.get("nonce");
	}

	/**
	 * Method Name : verify
	 * Comment : 전달된 난수값을 전자서명 데이터를 검증하고, 알고리즘에 따라 처리 Method를 분기하여 처리한다.
	 * @return boolean : 검증에 따라 true / false가 전달된다.
	 * @throws Exception
	 */
	public boolean verify() throws Exception {
		byte[] nonce = Base64Util.decode(getNonce().getBytes());
		logger.debug("nonce length: " + nonce.length);

		String sg = (String) ht.get("sg");
		String cert = (String) ht.get("cert");

		X509Certificate x509 = x509CertificateInfo.loadCertificate(cert);

		String hashalg = x509.getSigAlgName().split("(?i)with")[0];	// ex) SHA256withKCDSA -> SHA256

		int gpkiClass = getGPKIClass(x509);

		// GPKI 인증서는 해시 알고리즘별 KCDSA로 검증한다.
		if (gpkiClass != 0) {

			boolean signResult = false;
			INISignature iniSig = new INISignature();
			PublicKey key = x509.getPublicKey();
			if (hashalg.equalsIgnoreCase("HAS160")) {
				signResult = iniSig.doVerify(key, nonce, "HAS160withKCDSA",
						Base64Util.decode(sg.getBytes()));
			} else if (hashalg.equalsIgnoreCase("SHA1")) {
				signResult = iniSig.doVerify(key, nonce, "SHA1withKCDSA",
						Base64Util.decode(sg.getBytes()));
			} else if (hashalg.equalsIgnoreCase("SHA256")) {
				signResult = iniSig.doVerify(key, nonce, "SHA256withKCDSA",
						Base64Util.decode(sg.getBytes()));
			} else {
				throw new Exception("지원하지 않는 알고리즘 입니다. hashalg=[" + hashalg
						+ "]");
			}
			return signResult;
		} else {
			return new INISignature().doVerify(x509.getPublicKey(), nonce,
					Base64Util.decode(sg.getBytes()), x509.getSigAlgName());
		}

	}

	/**
	 * Method Name : checkIP
	 * Comment : 세션에 저장되어 있던 IP주소와, 현재 HTTP 요청 IP가 일치하는지 체크한다.
	 * @param remoteAddress String : 현재 HTTP 요청 IP
	 * @return boolean : 데이터에 기록된 IP 주소와 현재 연결된 HTTP Request의 IP와 비교하여 일치 유무
	 * @throws Exception
	 */
	public boolean checkIP(String remoteAddress) throws Exception {
		String remoteAddr = (String) ht.get("RemoteAddress");
		return remoteAddr.equals(remoteAddress);
	}

	/**
	 * Method Name : decryptData
	 * Comment : 관련된 난수와 IV를 추출하며, 전달된 데이터를 복호화한다.
	 * @param encData String : 암호화가 적용된 서명데이터 정보
	 * @return byte[] : 복호화가 연산된 데이터 반환
	 * @throws Exception
	 */
	private byte[] decryptData(String encData) throws Exception {
		byte[] nonce = Base64Util.decode(getNonce().getBytes());

		byte[] key = new byte[16];
		byte[] iv = new byte[16];

		System.arraycopy(nonce, 0, key, 0, 16);
		System.arraycopy(nonce, 16, iv, 0, 16);

		// decrypt
		return new INICipher().Symmetric_decrypt(key, iv, "SEED/CBC/PKCS5Padding", Base64Util.decode(encData.getBytes(CHARSET)));
	}

	/**
	 * Method Name : getParameter
	 * Comment : 전달된 추가 정보 및 기타 정보를 추출한다.
	 * @param key String : 해당 추가정보 키 값
	 * @return String : 암호화 여부등을 고려하여, 해당 추정정보에 대한 String 값을 반환한다.
	 * @throws Exception
	 */
	public String getParameter(String key) throws Exception {
		logger.info("getParamter key: " + key);
		String param = (String) ht.get(key);

		if (key.equals("devinfo")) {
			StringBuffer result = new StringBuffer();
			String[] infos = param.split("&");
			int size = infos.length;
			for (int i = 0; i < size; i++) {
				String[] tmp = infos[i].split("=");
				String name = tmp[0];
				String value = "";
				
				try {
					value = new String(decryptData(URLDecoder.decode(tmp[1], CHARSET)));
				}catch (UnsupportedEncodingException uee) {
					value = new String(decryptData(URLDecoder.decode(tmp[1])));
				}
				
				result.append(name.replaceAll("Encrypted_", "")).append("=")
						.append(value);
				if (i != (size - 1)) {
					result.append("&");
				}
			}
			param = result.toString();
		}else if (key.startsWith("Encrypted")) {
			if (param == null)
				return null;
			String decData = "";
			try {
				decData = new String(decryptData(param), CHARSET); 
			}catch (UnsupportedEncodingException uee) {
				decData = new String(decryptData(param));
			}
			param = decData;
		}
		logger.debug("parameter: " + param);
		return param;
	}

	/**
	 * Method Name : vefiryCert
	 * Comment : 서명데이터 중, 개인의 공개키가 적용된 인증서를 부분적으로 검증한다.
	 * @return boolean : 처리된 인증서에 대한 검증유무 반환
	 * @throws Exception
	 */
	public boolean vefiryCert() throws Exception {
		String cert = (String) ht.get("cert");
		return verifyCert(x509CertificateInfo.loadCertificate(cert));
	}
	
	/**
	 * Method Name : verifyCert
	 * Comment : 공개키가 적용된 인증서를 부분적으로 검증한다.
	 * @param cert cert X509Certificate : 검증할 대상 인증서
	 * @return boolean : 처리된 인증서에 대한 검증유무 반환
	 * @throws Exception
	 */
	public boolean verifyCert(X509Certificate cert) throws Exception {
		String rfc3280Mode = BaroSignPropertiesLoader.getRfc3280Mode();
		String cpvPropertiesPath = BaroSignPropertiesLoader
				.getCpvPropertiesPath();
		String cpvCategory = BaroSignPropertiesLoader.getCpvCategory();

		if (rfc3280Mode.equals("1")) {
			return x509CertificateInfo.validate(cert, cpvPropertiesPath,
					cpvCategory);
		} else {
			try {
				cert.checkValidity(new Date());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Method Name : checkVID
	 * Comment : 현재 저장된 사용자 인증서를 바탕으로, 사용자의 VID를 대조한다. (해당 VID를 생성할때 사용된 난수 r과
	 * 		SSN값으로 계산하여 둘간의 값을 대조한다.)
	 * @param ssn String : VID을 검증할 대상자의 실명번호 정보(현재는 실명번호만)
	 * @return boolean : SSN 번호와 VID의 존재유무, VID 생성 논리, 인증서내 포함된 유무 기타등을 검증한다.
	 * @throws Exception
	 */
	public boolean checkVID(String ssn) throws Exception {
		String cert = (String) ht.get("cert");
		String erStr = (String) ht.get("er");
		byte[] random = decryptData(erStr);
		X509Certificate x509 = x509CertificateInfo.loadCertificate(cert);
		return (new x509CertificateInfo()).checkVID(x509, ssn, Base64Util.encode(random));
	}

	/**
	 * Method Name : toString
	 * Comment : 현재 저장된 Parsing 정보를 String형태로 변환한다.
	 * @return String : 현재 저장된 정보 모두 획득
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		java.util.Enumeration keys = ht.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			sb.append(key).append(" : ").append(ht.get(key)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Method Name : getCertificate
	 * Comment : 로드된 서명데이터 중 CERT 값을 추출한다.
	 * 
	 * @return X509Certificate : 서명데이터에 포함된 인증서에 대해 객체 생성을 진행한다.
	 */
	public X509Certificate getCertificate() {
		X509Certificate x509 = null;
		if (ht != null) {
			String cert = (String) ht.get("cert");
			CertificateFactory cf;
			try {
				cf = CertificateFactory.getInstance("X.509");
				x509 = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(cert
								.getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return x509;
	}

	/**
	 * Method Name : getSignature
	 * Comment : 로드된 서명데이터의 signature 값을 반환한다.
	 * @return String : signature 값
	 */
	public String getSignature() {
		String signature = null;
		if (ht != null) {
			signature = (String) ht.get("sg");
		}
		return signature;
	}

	/**
	 * Method Name : getEncR
	 * Comment : 서명간 사용된 R난수에 대해서 획득한다. (암호화된 설정값)
	 * @return String : R난수를 암호화한 값
	 */
	public String getEncR() {
		String er = null;
		if (ht != null) {
			er = (String) ht.get("er");
		}
		return er;
	}

	/**
	 * Method Name : getDecR
	 * Comment : 서명간 사용된 R난수에 대해서 획득한다. (복호화된 설정값)
	 * @return byte[] : R난수 원문값
	 * @throws Exception
	 */
	public byte[] getDecR() throws Exception {
		if (ht != null) {
			String erStr = (String) ht.get("er");
			return decryptData(erStr);
		}
		return null;
	}

	/**
	 * Method Name : checkOID
	 * Comment : 설정파일에서 제시되고 있는 특정 OID 데이터와, 현재 방문자의 인증서 OID를 비교한다.
	 * @param confPath String : 해당 설정파일 URL 및 파일명
	 * @return boolean : 지정된 설정정보 기반 true / false 값 제공
	 * @throws Exception
	 */
	public boolean checkOID(String confPath) throws Exception {
		return checkOID(confPath, toX509Cert(getParameter("cert")));
	}
	
	/**
	 * Method Name : checkOID
	 * Comment : 설정파일에서 제시되고 있는 특정 OID 데이터와, 현재 방문자의 인증서 OID를 비교한다.
	 * @param confPath String : 해당 설정파일 URL 및 파일명
	 * @param cert X509Certificate : 인증서 정보
	 * @return boolean : 지정된 설정정보 기반 true / false 값 제공
	 * @throws Exception
	 */
	public boolean checkOID(String confPath, X509Certificate cert) throws Exception {
		logger.info("checkOID confPath: " + confPath);
		CertOIDUtil coUtil = new CertOIDUtil(confPath);
		return coUtil.checkOID(cert);
	}
	
	/**
	 * Method Name : checkOID
	 * Comment : 설정파일에서 제시되고 있는 특정 OID 데이터와, 현재 방문자의 인증서 OID를 비교한다.
	 * @param confPath String : 해당 설정파일 URL 및 파일명
	 * @param cert String : PEM 형태의 Base64 인코딩된 인증서 정보
	 * @return boolean : 지정된 설정정보 기반 true / false 값 제공
	 * @throws Exception
	 */
	public boolean checkOID(String confPath, String cert) throws Exception {
		logger.info("checkOID confPath: " + confPath);
		logger.info("checkOID cert: " + cert);
		return checkOID(confPath, toX509Cert(cert));
	}

	
	/**
	 * Method Name : getCertOID
	 * Comment: 인증서에 포함된 대표 OID를 추출한다. (현재 방문자 인증서에 대한)
	 * @return String : 대표 OID값 획득
	 * @throws Exception
	 */
	public String getCertOID() throws Exception {
		return x509CertificateInfo.getCertOID(toX509Cert(getParameter("cert")));
	}
	
	/**
	 * Method Name : getCertOIDs
	 * Comment : 인증서에 포함된 OID를 획득한다. (현재 방문자 인증서에 대한)
	 * @return String[] : OID값 배열로 전달. (2개 이상의 OID를 가질 경우)
	 * @throws Exception
	 */
	public String[] getCertOIDs() throws Exception {
		return x509CertificateInfo.getCertOIDs(toX509Cert(getParameter("cert")));
	}
		
	/**
	 * Method Name : getCertOID
	 * Comment : 인증서에 포함된 대표 OID를 추출한다.
	 * @param cert X509Certificate : 추출 대상 인증서 정보
	 * @return String : 대표 OID값 획득
	 */
	public String getCertOID(X509Certificate cert) {
		return x509CertificateInfo.getCertOID(cert);
	}
	
	/**
	 * Method Name : getCertOID
	 * Comment : 인증서에 포함된 대표 OID를 추출한다.
	 * @param cert String : Base64 인코딩된 PEM 형태의 String 인증서
	 * @return String : 대표 OID값 획득
	 */	
	public String getCertOID(String cert) throws Exception {
		return x509CertificateInfo.getCertOID(toX509Cert(cert));
	}
	
	/**
	 * Method Name : getCertOIDs
	 * Comment : 인증서에 포함된 OID를 획득한다.
	 * @param cert X509Certificate : 추출 대상 인증서 정보
	 * @return String[] : OID값 배열로 전달. (2개 이상의 OID를 가질 경우)
	 */
	public String[] getCertOIDs(X509Certificate cert) {
		return x509CertificateInfo.getCertOIDs(cert);
	}
		
	/**
	 * Method Name : getCertOIDs
	 * Comment : 인증서에 포함된 OID를 획득한다.
	 * @param cert String : Base64 인코딩된 PEM 형태의 String 인증서
	 * @return String[] : OID값 배열로 전달. (2개 이상의 OID를 가질 경우)
	 */	
	public String[] getCertOIDs(String cert) throws Exception {
		return x509CertificateInfo.getCertOIDs(toX509Cert(cert));
	}

	/**
	 * Method Name : toX509Cert
	 * Comment : PEM 형태의 String 인증서를 Java X.509 인증서로 변경한다.
	 * @param cert String : PEM 형태의 String 인증서
	 * @return X509Certificate : Java 인증서 객체로 전달
	 * @throws Exception
	 */
	private X509Certificate toX509Cert(String cert) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(cert.getBytes()));
	}

	/**
	 * Method Name : getGPKIClass
	 * Comment : 인증서 정책 OID로 GPKI 등급정보를 추출한다.
	 * 			 1.2.410.100001.2.1. 계열은 1, 1.2.410.100001.2.2. 계열은 2, 그 외에는 0을 반환한다.
	 * @param cert X509Certificate : 등급정보를 파악할 Java 인증서
	 * @return int : GPKI 등급 정보 (GPKI 인증서가 아니거나 오류시 0)
	 */
	private int getGPKIClass(X509Certificate cert) {

		// 2.5.29.32 : Certificate Policies 확장 OID
		byte[] certPolicies = cert
				.getExtensionValue("2.5.29.32");

		try {
			CertificatePolicies policies = new CertificatePolicies(certPolicies);

			for (Enumeration enumeration = policies.elements(); enumeration
					.hasMoreElements();) {

				PolicyInfo policyInfo = (PolicyInfo) enumeration.nextElement();

				ASN1OID oid = policyInfo.getPolicyID();
				String useroid = oid.getName().trim();
				if (useroid != null) {
					if (useroid.startsWith("1.2.410.100001.2.1.")) {
						return 1;
					} else if (useroid.startsWith("1.2.410.100001.2.2.")) {
						return 2;
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}
}
