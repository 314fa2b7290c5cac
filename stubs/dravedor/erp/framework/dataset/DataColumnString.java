/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnString extends DataColumn {
	public DataColumnString(String name, String label, int length) {
		super(name, label, length, Alignment.Left);
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeString;
	}
}
