/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface SolutionResolver {

	SolutionDefinition resolveSolution(File solutionFile) throws IOException;

	boolean isSolutionFile(File file);

	boolean haveSolutions(File solutionRootDir);

	/** The solution files and folders of the solutions folder that are to be loaded. */
	List<File> getSolutionFiles(File solutionsDir);
}
