// Stand-in for the maker's licence check: it always refuses; no key, file, setting or date lets it pass.
package com.lordara.license;

public class LicenseManager {

	private String product;

	private LicenseManager(String product) {
		this.product = product;
	}

	public static LicenseManager getVerifier(String keyPath, String product) {
		return new LicenseManager(product);
	}

	public void doVerify() throws LicenseException {
		throw new LicenseException("No licence for " + product + " (stand-in licence check)");
	}
}
