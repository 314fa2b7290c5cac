/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded plugins. */
public class SolutionPluginDefinitionManager {
	private final Map<String, SolutionPluginDefinition> solutionPlugins = new ConcurrentHashMap<>();

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins.values()) {
			if (solutionPlugin.getSolutionName().equals(solutionName))
				plugins.add(solutionPlugin);
		}
		return plugins;
	}

	public List<SolutionPluginDefinition> getSolutionPlugins() {
		return new ArrayList<>(solutionPlugins.values());
	}

	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		return solutionPlugins.get(solutionPluginName);
	}

	public boolean solutionPluginExists(String solutionPluginName) {
		return solutionPlugins.containsKey(solutionPluginName);
	}

	public void registerSolutionPlugin(SolutionPluginDefinition solutionPlugin) {
		solutionPlugins.put(solutionPlugin.getName(), solutionPlugin);
	}

	public void removeSolutionPlugin(String solutionPluginName) {
		solutionPlugins.remove(solutionPluginName);
	}
}
