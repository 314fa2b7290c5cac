/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of one application (or plugin, or extension) over its binary jars, inside its layer. */
public class LayerAppClassLoader extends URLClassLoader {
	private final String layerName;
	private final String appName;

	LayerAppClassLoader(String layerName, String appName, URL[] urls, LayerClassLoader parent) {
		super(urls, parent);
		this.layerName = layerName;
		this.appName = appName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getAppName() {
		return appName;
	}

	/** Finds a class in this application's own jars only. */
	Class<?> findOwnClass(String name) {
		synchronized (getClassLoadingLock(name)) {
			Class<?> loadedClass = findLoadedClass(name);
			if (loadedClass != null)
				return loadedClass;
			try {
				return findClass(name);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}
}
