/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ModelDefinition;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/** A .plugin: a zip of model/<name>.got and binary/ jars. */
public class SolutionPluginResolver {

	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) throws IOException {
		File pluginDir = FileUtils.mkTempDir();
		ZipUtil.unZipFiles(solutionPluginFile.getAbsolutePath(), pluginDir.getAbsolutePath());
		return new SolutionPluginDefinition(ModelDefinition.findGotFile(pluginDir), new File(pluginDir, "binary"));
	}
}
