/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

public class ServerStat {
	private volatile boolean started;

	public static ServerStat getStat() {
		return ObjectContainer.getInstance(ServerStat.class);
	}

	public boolean isStarted() {
		return started;
	}

	void setStarted(boolean started) {
		this.started = started;
	}
}
