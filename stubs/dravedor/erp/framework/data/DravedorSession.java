/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.data;

/** A service session: its data area and user; the stand-in keeps no rows, so no transaction is ever open. */
public class DravedorSession {
	private final String dataArea;
	private final String userId;

	DravedorSession(String dataArea, String userId) {
		this.dataArea = dataArea;
		this.userId = userId;
	}

	public String getDataArea() {
		return dataArea;
	}

	public String getUserId() {
		return userId;
	}

	public boolean existsTransaction() {
		return false;
	}

	public static void ttsrollback() {
	}
}
