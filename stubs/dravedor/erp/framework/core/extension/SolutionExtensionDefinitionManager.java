/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded extensions, one a solution. */
public class SolutionExtensionDefinitionManager {
	private final Map<String, SolutionExtensionDefinition> solutionExtensions = new ConcurrentHashMap<>();

	public boolean solutionExtensionExists(String solutionName) {
		return solutionExtensions.containsKey(solutionName);
	}

	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return solutionExtensions.get(solutionName);
	}

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		return new ArrayList<>(solutionExtensions.values());
	}

	public void registerSolutionExtension(SolutionExtensionDefinition solutionExtension) {
		solutionExtensions.put(solutionExtension.getSolutionName(), solutionExtension);
	}

	public void removeSolutionExtension(String solutionName) {
		solutionExtensions.remove(solutionName);
	}
}
