/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnTime extends DataColumn {
	private final String displayFormat = "HH:mm:ss";

	public DataColumnTime(String name, String label) {
		super(name, label, DEFAULT_DISPLAY_LENGTH, Alignment.Auto);
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeTime;
	}

	/** SimpleDateFormat pattern. */
	public String getDisplayFormat() {
		return displayFormat;
	}
}
