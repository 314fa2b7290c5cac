/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

/** Makes the class loader of the app, plg and ext layers. */
public class LayerManager {

	public void initSolutionLayer() {
		ObjectContainer.getInstance(ClassLoaderManager.class).createLayerClassLoader("app");
	}

	public void initSolutionPluginLayer() {
		ObjectContainer.getInstance(ClassLoaderManager.class).createLayerClassLoader("plg");
	}

	public void initSolutionExntensionLayer() {
		ObjectContainer.getInstance(ClassLoaderManager.class).createLayerClassLoader("ext");
	}
}
