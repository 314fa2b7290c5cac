/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
	private final List<DataTable> dataTables = new ArrayList<>();

	public List<DataTable> getDataTables() {
		return dataTables;
	}

	/** Adds a general (simple) data table whose id and label are the given name. */
	public GeneralDataTable createSimpleDateTable(String name) {
		GeneralDataTable dataTable = new GeneralDataTable(name, name);
		dataTables.add(dataTable);
		return dataTable;
	}
}
