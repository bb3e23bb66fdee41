// Stand-in for the maker's library (com.lordara.core): an Exception carrying an error code; hands on to java.lang.Exception.
package com.lordara.core.exception;

import com.lordara.core.data.IniSafeData;

public class IniSafeException extends Exception {

	private static final long serialVersionUID = 1L;

	private static String productName = "";
	private static String productShortName = "";
	private static String productVersion = "";

	private int errorCode;
	private String errorMessage;

	public IniSafeException(int errCode, String errMsg) {
		super(errMsg);
		this.errorCode = errCode;
		this.errorMessage = errMsg;
	}

	public IniSafeException(Exception e, int errCode) {
		this(e, errCode, null, null);
	}

	public IniSafeException(Exception e, int errCode, IniSafeData data) {
		this(e, errCode, null, data);
	}

	public IniSafeException(Exception e, int errCode, String errMsg) {
		this(e, errCode, errMsg, null);
	}

	public IniSafeException(Exception e, int errCode, String errMsg, IniSafeData data) {
		super(errMsg, e);
		this.errorCode = errCode;
		this.errorMessage = errMsg;
	}

	public static void initProductName(String name) {
		productName = name;
	}

	public static void initProductShortName(String shortName) {
		productShortName = shortName;
	}

	public static void initProductVersion(String version) {
		productVersion = version;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * 주어진 메시지, 없으면 원인 예외의 메시지
	 */
	public String getErrorMessage() {
		if (errorMessage == null && getCause() != null) {
			return getCause().getMessage();
		}
		return errorMessage;
	}

	public String getMessage() {
		return new StringBuffer().append(productName).append("(").append(productShortName).append(") ")
				.append(productVersion).append(" [").append(errorCode).append("] ").append(getErrorMessage()).toString();
	}
}
