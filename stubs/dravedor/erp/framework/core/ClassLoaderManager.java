/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

/** A LayerClassLoader a layer, the one below as its parent. */
public class ClassLoaderManager {
	private final List<LayerClassLoader> layerClassLoaders = new ArrayList<>();

	public ClassLoaderManager() {
		for (String layerName : LayerDefinationManager.BASE_LAYERS) {
			createLayerClassLoader(layerName);
		}
	}

	synchronized void createLayerClassLoader(String layerName) {
		if (getLayerClassLoader(layerName) == null) {
			int index = LayerDefinationManager.layerIndex(layerClassLoaders, layerName, LayerClassLoader::getLayerName);
			ClassLoader parent = index == 0 ? ClassLoaderManager.class.getClassLoader() : layerClassLoaders.get(index - 1);
			layerClassLoaders.add(index, new LayerClassLoader(layerName, parent));
		}
	}

	public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
		for (LayerClassLoader layerClassLoader : layerClassLoaders) {
			if (layerClassLoader.getLayerName().equals(layerName))
				return layerClassLoader;
		}
		return null;
	}

	public synchronized LayerClassLoader getCurrentLayerClassLoader() {
		return layerClassLoaders.get(layerClassLoaders.size() - 1);
	}
}
