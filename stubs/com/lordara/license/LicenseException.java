// Stand-in for the maker's library (com.lordara.license): the licence check's failure.
package com.lordara.license;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String msg) {
		super(msg);
	}
}
