/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import java.util.List;

public interface SolutionDefinitionManager {

	boolean haveSolutions();

	boolean solutionExists(String solutionName);

	SolutionDefinition getSolution(String solutionName);

	List<SolutionDefinition> getSolutions();

	void registerSolution(SolutionDefinition solutionDefinition);

	void removeSolution(String solutionName);
}
