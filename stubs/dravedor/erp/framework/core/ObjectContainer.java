/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One instance a bound type, made on first use; null when nothing is bound. */
public final class ObjectContainer {
	private static final Map<Class<?>, Class<?>> bindings = new LinkedHashMap<>();
	private static final Map<Class<?>, Object> instances = new HashMap<>();

	static {
		reset();
	}

	public static synchronized <T> T getInstance(Class<T> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			Class<?> implementation = bindings.get(type);
			if (implementation == null)
				return null;
			try {
				instance = implementation.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ERPException(String.format("创建%s实例错误", implementation.getName()), e);
			}
			instances.put(type, instance);
		}
		return type.cast(instance);
	}

	public static synchronized void bind(Class<?> type, Class<?> implementation) {
		bindings.put(type, implementation);
		instances.remove(type);
	}

	/** Binds an instance of the caller's own, e.g. a test's. */
	public static synchronized <T> void bind(Class<T> type, T instance) {
		bindings.put(type, instance.getClass());
		instances.put(type, instance);
	}

	public static synchronized Set<Class<?>> getBoundTypes() {
		return new java.util.LinkedHashSet<>(bindings.keySet());
	}

	/** Drops every instance and binding but the platform's own services. */
	public static synchronized void reset() {
		bindings.clear();
		instances.clear();
		for (Class<?> type : new Class<?>[] { DravedorEnvironment.class, ServerStat.class, ServletContextManager.class,
				LayerLocator.class, LayerResolver.class, LayerDefinationManager.class, LayerManager.class,
				ClassLoaderManager.class, LayerClassLocator.class, SolutionLoader.class,
				SolutionPluginDefinitionManager.class, SolutionPluginLocator.class, SolutionPluginResolver.class,
				SolutionExtensionDefinitionManager.class, SolutionExtensionLocator.class, SolutionExtensionResolver.class,
				DataAreaManager.class, DravedorSessionFactory.class, GOTManager.class, GOTJSONTranslator.class,
				LayeredGOTEntityManager.class }) {
			bindings.put(type, type);
		}
		bindings.put(SolutionDefinitionManager.class, SolutionDefinitionManagerImpl.class);
		bindings.put(SolutionLocator.class, SolutionLocatorImpl.class);
		bindings.put(SolutionResolver.class, SolutionResolverImpl.class);
	}
}
