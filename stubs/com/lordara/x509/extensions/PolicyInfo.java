// Stand-in for the maker's library (com.lordara.x509): one PolicyInformation of a certificatePolicies extension.
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1OID;

public class PolicyInfo {

	private ASN1OID policyID;

	PolicyInfo(ASN1OID policyID) {
		this.policyID = policyID;
	}

	public ASN1OID getPolicyID() {
		return policyID;
	}
}
