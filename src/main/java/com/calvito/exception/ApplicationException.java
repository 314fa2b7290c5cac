/*
 * Application-level ERPException whose severity depends on the constructor used: a message alone
 * yields INFO, while a message with a cause yields ERROR.
 */
package com.calvito.exception;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

public class ApplicationException extends ERPException {

	public ApplicationException(String message) {
		super(ERPExceptionType.INFO, message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(ERPExceptionType.ERROR, message, cause);
	}

}
