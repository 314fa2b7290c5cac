/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The class loader of a layer: the layer below as parent, then the jars of the applications loaded in it. */
public class LayerClassLoader extends ClassLoader {
	private final String layerName;
	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<>();

	LayerClassLoader(String layerName, ClassLoader parent) {
		super(parent);
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	public LayerAppClassLoader getAppClassLoader(String appName) {
		return appClassLoaders.get(appName);
	}

	void addAppClassLoader(String appName, URL[] urls) {
		appClassLoaders.put(appName, new LayerAppClassLoader(layerName, appName, urls, this));
	}

	void removeAppClassLoader(String appName) {
		LayerAppClassLoader appClassLoader = appClassLoaders.remove(appName);
		if (appClassLoader != null) {
			try {
				appClassLoader.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			Class<?> foundClass = appClassLoader.findOwnClass(name);
			if (foundClass != null)
				return foundClass;
		}
		throw new ClassNotFoundException(name);
	}
}
