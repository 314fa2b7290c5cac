/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ModelDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Map;

public class SolutionDefinition extends ModelDefinition {
	private final String solutionName;

	public SolutionDefinition(String solutionName, File gotFile, File binaryDir) {
		super(gotFile, binaryDir);
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	/** Puts into the map the plugin's documents of the entities the map already holds. */
	public void mergeSolutionPluginIncrement(Map<String, String> documentMap, SolutionPluginDefinition solutionPlugin) {
		for (EntityType entityType : EntityType.values()) {
			solutionPlugin.getEntityDocumentMap(entityType).forEach((id, document) -> {
				if (documentMap.containsKey(id))
					documentMap.put(id, document);
			});
		}
	}
}
