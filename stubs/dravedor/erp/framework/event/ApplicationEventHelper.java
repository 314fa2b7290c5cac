/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.core.GenericTypeResolver;

public final class ApplicationEventHelper {
	private static Logger log = Logger.getLogger(ApplicationEventHelper.class);
	private static final List<ApplicationListener<?>> listeners = new CopyOnWriteArrayList<>();

	public static void addApplicationListener(ApplicationListener<?> listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeApplicationListeners() {
		listeners.clear();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void publishApplicationEvent(ApplicationEvent event) {
		for (ApplicationListener listener : listeners) {
			Class<?> eventType = GenericTypeResolver.resolveTypeArgument(listener.getClass(), ApplicationListener.class);
			if (eventType != null && !eventType.isInstance(event))
				continue;
			try {
				listener.onApplicationEvent(event);
			} catch (RuntimeException e) {
				log.warn(String.format("事件处理错误：%s", event.getClass().getName()), e);
			}
		}
	}
}
