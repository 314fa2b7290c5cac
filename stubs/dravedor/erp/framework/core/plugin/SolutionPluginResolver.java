/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;
import java.io.IOException;

/** A .plugin: a zip of model/<name>.got and binary/ jars. */
public class SolutionPluginResolver {

	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) throws IOException {
		File pluginDir = ModelDefinition.unpack(solutionPluginFile);
		return new SolutionPluginDefinition(ModelDefinition.findGotFile(pluginDir), new File(pluginDir, "binary"));
	}
}
