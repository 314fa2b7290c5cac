/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DravedorSessionFactory;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class ServiceDispatcher {

	public static Object callWithCommand(Command command) {
		return command.invoke();
	}

	/** Runs the supplier on another thread inside a session of the data area and user. */
	public static <T> CompletableFuture<T> supplyAsyncService(String dataArea, String userId, Supplier<T> supplier) {
		DravedorSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorSessionFactory.class);
		return CompletableFuture.supplyAsync(() -> {
			sessionFactory.openSession(dataArea, userId);
			try {
				return supplier.get();
			} finally {
				sessionFactory.closeSession();
			}
		});
	}

	public static CompletableFuture<Void> runAsyncService(String dataArea, String userId, Runnable runnable) {
		return supplyAsyncService(dataArea, userId, () -> {
			runnable.run();
			return null;
		});
	}
}
