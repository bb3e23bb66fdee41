// Stand-in for the maker's library (com.lordara.x509): the certificatePolicies extension (2.5.29.32), parsed by BouncyCastle's ASN.1 classes.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1OID;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class CertificatePolicies {

	private Vector policies = new Vector();

	/**
	 * @param extensionValue X509Certificate.getExtensionValue("2.5.29.32") 의 값 (OCTET STRING)
	 */
	public CertificatePolicies(byte[] extensionValue) {
		PolicyInformation[] infos = org.bouncycastle.asn1.x509.CertificatePolicies
				.getInstance(ASN1OctetString.getInstance(extensionValue).getOctets()).getPolicyInformation();
		for (int i = 0; i < infos.length; i++) {
			policies.addElement(new PolicyInfo(new ASN1OID(infos[i].getPolicyIdentifier().getId())));
		}
	}

	public Enumeration elements() {
		return policies.elements();
	}
}
