// Stand-in for the maker's library (com.lordara.core): certificate loading, PKIX validation, VID and policy OIDs, handing on to the JDK and BouncyCastle's ASN.1 classes.
package com.lordara.core.x509;

import com.lordara.core.util.Base64Util;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;

public class x509CertificateInfo {

	/** 식별번호 확인(VID) otherName 의 type OID */
	private static final String VID_OID = "1.2.410.200004.10.1.1";

	/**
	 * PEM 문자열, 또는 armour 없는 Base64 DER
	 */
	public static X509Certificate loadCertificate(String cert) throws Exception {
		byte[] data = cert.indexOf("-----BEGIN") >= 0 ? cert.getBytes() : Base64Util.decode(cert.getBytes());
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}

	/**
	 * cpvPropertiesPath 의 category 키에 '|' 로 나열된 CA 인증서 파일들을 신뢰점으로 PKIX 경로검증(폐지확인 없음)
	 */
	public static boolean validate(X509Certificate cert, String cpvPropertiesPath, String category) throws Exception {
		Properties prop = new Properties();
		InputStream in = new FileInputStream(cpvPropertiesPath);
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		String caPaths = prop.getProperty(category);
		if (caPaths == null) {
			throw new Exception("No such CPV category : " + category);
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		HashSet anchors = new HashSet();
		String[] paths = caPaths.split("\\|");
		for (int i = 0; i < paths.length; i++) {
			InputStream caIn = new FileInputStream(paths[i].trim());
			try {
				anchors.add(new TrustAnchor((X509Certificate) cf.generateCertificate(caIn), null));
			} finally {
				caIn.close();
			}
		}
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		try {
			CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Arrays.asList(new X509Certificate[] {cert})), params);
			return true;
		} catch (CertPathValidatorException e) {
			return false;
		}
	}

	/**
	 * subjectAltName otherName(1.2.410.200004.10.1.1) 의 virtualID 가 H(H(DER SEQUENCE{PrintableString ssn, BIT STRING random})) 인지 확인
	 */
	public boolean checkVID(X509Certificate cert, String ssn, byte[] base64Random) throws Exception {
		byte[] san = cert.getExtensionValue("2.5.29.17");
		if (san == null) {
			return false;
		}
		GeneralName[] names = GeneralNames.getInstance(ASN1OctetString.getInstance(san).getOctets()).getNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].getTagNo() != GeneralName.otherName) {
				continue;
			}
			OtherName other = OtherName.getInstance(names[i].getName());
			if (!VID_OID.equals(other.getTypeID().getId())) {
				continue;
			}
			ASN1Sequence vid = ASN1Sequence.getInstance(ASN1Sequence.getInstance(
					ASN1Sequence.getInstance(other.getValue()).getObjectAt(1)).getObjectAt(0));
			MessageDigest md = MessageDigest.getInstance(AlgorithmIdentifier.getInstance(vid.getObjectAt(0)).getAlgorithm().getId());
			byte[] idn = new DERSequence(new ASN1Encodable[] {
					new DERPrintableString(ssn), new DERBitString(Base64Util.decode(base64Random))}).getEncoded();
			byte[] hash = md.digest(md.digest(idn));
			return MessageDigest.isEqual(hash, ASN1OctetString.getInstance(vid.getObjectAt(1)).getOctets());
		}
		return false;
	}

	/**
	 * certificatePolicies 의 첫 정책 OID, 없으면 null
	 */
	public static String getCertOID(X509Certificate cert) {
		String[] oids = getCertOIDs(cert);
		return oids.length == 0 ? null : oids[0];
	}

	/**
	 * certificatePolicies 의 정책 OID 전부, 없으면 빈 배열
	 */
	public static String[] getCertOIDs(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue("2.5.29.32");
		ArrayList oids = new ArrayList();
		if (ext != null) {
			Enumeration en = new CertificatePolicies(ext).elements();
			while (en.hasMoreElements()) {
				oids.add(((PolicyInfo) en.nextElement()).getPolicyID().getName());
			}
		}
		return (String[]) oids.toArray(new String[oids.size()]);
	}
}
