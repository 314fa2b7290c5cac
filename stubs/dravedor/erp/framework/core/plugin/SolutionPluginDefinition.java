/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ModelDefinition;

import java.io.File;

/** A plugin: its .got carries ApplicationPlugin.xml with name and solutionName. */
public class SolutionPluginDefinition extends ModelDefinition {

	public SolutionPluginDefinition(File gotFile, File binaryDir) {
		super(gotFile, binaryDir);
	}

	public String getName() {
		return getDescriptor().elementText("name");
	}

	public String getSolutionName() {
		return getDescriptor().elementText("solutionName");
	}
}
