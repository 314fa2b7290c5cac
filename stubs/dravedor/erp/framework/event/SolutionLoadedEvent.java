/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.event;

import java.util.List;

public class SolutionLoadedEvent extends ApplicationEvent {
	private final List<String> solutionPluginNames;

	public SolutionLoadedEvent(String solutionName, List<String> solutionPluginNames) {
		super(solutionName);
		this.solutionPluginNames = solutionPluginNames;
	}

	public String getSolutinName() {
		return (String) getSource();
	}

	public List<String> getSolutionPluginNames() {
		return solutionPluginNames;
	}
}
