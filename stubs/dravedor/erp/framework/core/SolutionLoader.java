/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Loads a solution with its plugins and extension into the layers, and unloads it. */
public class SolutionLoader {

	public synchronized void loadSolution(String solutionName) {
		File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
		if (solutionFile == null)
			throw new ERPException(String.format("方案%s文件不存在", solutionName));
		SolutionDefinition solution;
		List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();
		SolutionExtensionDefinition solutionExtension = null;
		try {
			solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
			for (File pluginFile : ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(solutionName)) {
				solutionPlugins.add(ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(pluginFile));
			}
			File extensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName);
			if (extensionFile != null)
				solutionExtension = ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(extensionFile);
		} catch (IOException e) {
			throw new ERPException(String.format("方案%s解析错误", solutionName), e);
		}

		ObjectContainer.getInstance(SolutionDefinitionManager.class).registerSolution(solution);
		layerClassLoader("app").addAppClassLoader(solutionName, solution.getBinaryUrls());
		List<String> solutionPluginNames = new ArrayList<>();
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).registerSolutionPlugin(solutionPlugin);
			layerClassLoader("plg").addAppClassLoader(solutionPlugin.getName(), solutionPlugin.getBinaryUrls());
			solutionPluginNames.add(solutionPlugin.getName());
		}
		if (solutionExtension != null) {
			ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).registerSolutionExtension(solutionExtension);
			layerClassLoader("ext").addAppClassLoader(solutionName, solutionExtension.getBinaryUrls());
		}
		ApplicationEventHelper.publishApplicationEvent(new SolutionLoadedEvent(solutionName, solutionPluginNames));
	}

	public synchronized void unloadSolution(String solutionName) {
		List<String> solutionPluginNames = new ArrayList<>();
		SolutionPluginDefinitionManager pluginManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		for (SolutionPluginDefinition solutionPlugin : pluginManager.getSolutionPlugins(solutionName)) {
			pluginManager.removeSolutionPlugin(solutionPlugin.getName());
			layerClassLoader("plg").removeAppClassLoader(solutionPlugin.getName());
			solutionPluginNames.add(solutionPlugin.getName());
		}
		if (ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(solutionName)) {
			ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);
			layerClassLoader("ext").removeAppClassLoader(solutionName);
		}
		ObjectContainer.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);
		layerClassLoader("app").removeAppClassLoader(solutionName);
		ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadedEvent(solutionName, solutionPluginNames));
	}

	/** The class loader of a solution layer, the layer made first when it is missing. */
	private LayerClassLoader layerClassLoader(String layerName) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerManager layerManager = ObjectContainer.getInstance(LayerManager.class);
		if (!layerDefinationManager.layerExists(layerName)) {
			if ("app".equals(layerName)) {
				layerDefinationManager.initSolutionLayerDefination();
				layerManager.initSolutionLayer();
			} else if ("plg".equals(layerName)) {
				layerDefinationManager.initSolutionPluginLayerDefination();
				layerManager.initSolutionPluginLayer();
			} else {
				layerDefinationManager.initExntensionLayerDefination();
				layerManager.initSolutionExntensionLayer();
			}
		}
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
	}
}
