/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType exceptionType, String message) {
		super(message);
	}

	public ERPException(ERPExceptionType exceptionType, String message, Throwable cause) {
		super(message, cause);
	}
}
