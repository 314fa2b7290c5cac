/*
 * ApplicationException raised by license checks that also carries a status separating missing,
 * expired, not-yet-effective and otherwise invalid licenses.
 */
package com.calvito.license;

import com.calvito.exception.ApplicationException;

public class LicenseException extends ApplicationException {

	/**
	 * The enum is package-private, so callers outside this package can call getExceptionStatus but
	 * cannot name its constants.
	 */
	enum LicenseExceptionStatus {
		NotFound, Expire, NotEffective, Error
	}

	private LicenseExceptionStatus exceptionStatus;

	public LicenseException(LicenseExceptionStatus exceptionStatus, String message) {
		super(message);
		this.exceptionStatus = exceptionStatus;
	}

	public LicenseException(LicenseExceptionStatus exceptionStatus, String message, Throwable cause) {
		super(message, cause);
		this.exceptionStatus = exceptionStatus;
	}

	public LicenseExceptionStatus getExceptionStatus() {
		return exceptionStatus;
	}

	public String getExceptionMessage() {
		return this.getLocalizedMessage();
	}
}
