/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

public class PartitionDataTable extends DataTable {
	public PartitionDataTable(String id, String label) {
		super(id, label);
	}
}
