/*
 * Defines the BaroSign exception type, a subclass of IniSafeException whose constructors pass
 * their cause, error code, message and data on to the matching superclass constructor.
 */
package com.lordara.barosign.exception;

import com.lordara.core.data.IniSafeData;
import com.lordara.core.exception.IniSafeException;

/** 
 * @Description : BaroSignException 체계에 대한 정의
 */
public class BaroSignException extends IniSafeException {

	private static final long serialVersionUID = 1L;
	/**
	 * Error codes are taken as ints here, while BaroSignError holds its codes as strings.
	 */
	public BaroSignException(int errCode, String errMsg) {
		super(errCode, errMsg);
	}
	public BaroSignException(Exception e, int errCode) {
		super(e, errCode);
	}
	public BaroSignException(Exception e, int errCode, IniSafeData data) {
		super(e, errCode, data);
	}
	public BaroSignException(Exception e, int errCode, String errMsg) {
		super(e, errCode, errMsg);
	}
	public BaroSignException(Exception e, int errCode, String errMsg, IniSafeData data) {
		super(e, errCode, errMsg, data);
	}

}
