/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import java.io.File;

public interface SolutionLocator {

	File getSolutionsRoot();

	File getSolutionFile(String solutionName);
}
