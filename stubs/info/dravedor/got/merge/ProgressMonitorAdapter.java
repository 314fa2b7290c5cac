/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.merge;

public abstract class ProgressMonitorAdapter {

	public void onWorked(String tableId, String tableName, String message) {
	}

	public void onException(Throwable exception) {
	}
}
