// Stand-in for the maker's library (com.lordara.asn1): an OBJECT IDENTIFIER in dotted form.
package com.lordara.asn1;

public class ASN1OID {

	private String name;

	public ASN1OID(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
