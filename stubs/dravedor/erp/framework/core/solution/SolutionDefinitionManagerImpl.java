/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded solutions. */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {
	private final Map<String, SolutionDefinition> solutions = new ConcurrentHashMap<>();

	/** Whether the solutions folder holds solutions to load. */
	@Override
	public boolean haveSolutions() {
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		return ObjectContainer.getInstance(SolutionResolver.class).haveSolutions(solutionLocator.getSolutionsRoot());
	}

	@Override
	public boolean solutionExists(String solutionName) {
		return solutions.containsKey(solutionName);
	}

	@Override
	public SolutionDefinition getSolution(String solutionName) {
		return solutions.get(solutionName);
	}

	@Override
	public List<SolutionDefinition> getSolutions() {
		return new ArrayList<>(solutions.values());
	}

	@Override
	public void registerSolution(SolutionDefinition solutionDefinition) {
		solutions.put(solutionDefinition.getSolutionName(), solutionDefinition);
	}

	@Override
	public void removeSolution(String solutionName) {
		solutions.remove(solutionName);
	}
}
