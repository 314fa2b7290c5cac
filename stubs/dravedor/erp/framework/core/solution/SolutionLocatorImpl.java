/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;

/** Solutions/: <name>.app files or <name> folders. */
public class SolutionLocatorImpl implements SolutionLocator {

	@Override
	public File getSolutionsRoot() {
		File solutionsRoot = new File(FrameworkEnvironment.getDravedorDir(), "Solutions");
		solutionsRoot.mkdirs();
		return solutionsRoot;
	}

	@Override
	public File getSolutionFile(String solutionName) {
		File solutionFile = new File(getSolutionsRoot(), solutionName + ".app");
		if (solutionFile.isFile())
			return solutionFile;
		File solutionDir = new File(getSolutionsRoot(), solutionName);
		return solutionDir.isDirectory() ? solutionDir : null;
	}
}
