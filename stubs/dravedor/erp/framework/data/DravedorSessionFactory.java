/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.data;

import dravedor.erp.framework.exception.ERPException;

public class DravedorSessionFactory {
	private static final ThreadLocal<DravedorSession> currentSession = new ThreadLocal<>();

	public DravedorSession getCurrentDravedorSession() {
		DravedorSession session = currentSession.get();
		if (session == null)
			throw new ERPException("当前线程不存在会话");
		return session;
	}

	public void openSession(String dataArea, String userId) {
		currentSession.set(new DravedorSession());
	}

	public void closeSession() {
		currentSession.remove();
	}
}
