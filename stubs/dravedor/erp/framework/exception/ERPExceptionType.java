/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	INFO, ERROR
}
