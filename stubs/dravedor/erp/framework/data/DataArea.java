/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.data;

public class DataArea {
	private final String name;

	public DataArea(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
