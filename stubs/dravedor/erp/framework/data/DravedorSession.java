/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.data;

/** A service session; the stand-in keeps no rows, so no transaction is ever open. */
public class DravedorSession {

	DravedorSession() {
	}

	public boolean existsTransaction() {
		return false;
	}

	public static void ttsrollback() {
	}
}
