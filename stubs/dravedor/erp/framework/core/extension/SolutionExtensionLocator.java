/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/** SolutionExtensions/<solution>.app.ext */
public class SolutionExtensionLocator {

	public File getSolutionExtensionsRoot() {
		return new File(FrameworkEnvironment.getDravedorDir(), "SolutionExtensions");
	}

	/** The solution's extension file, null when it has none. */
	public File getSolutionExtensionFile(String solutionName) {
		File extensionFile = new File(getSolutionExtensionsRoot(), solutionName + ".app.ext");
		return extensionFile.exists() ? extensionFile : null;
	}
}
