/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** SolutionPlugins/<solution>/<name>.plugin */
public class SolutionPluginLocator {

	public File getSolutionPluginsRoot() {
		return new File(FrameworkEnvironment.getDravedorDir(), "SolutionPlugins");
	}

	public Collection<File> getSolutionPluginFiles(String solutionName) {
		List<File> pluginFiles = new ArrayList<>();
		File[] files = new File(getSolutionPluginsRoot(), solutionName).listFiles((dir, name) -> name.endsWith(".plugin"));
		if (files != null) {
			Arrays.sort(files);
			pluginFiles.addAll(Arrays.asList(files));
		}
		return pluginFiles;
	}
}
