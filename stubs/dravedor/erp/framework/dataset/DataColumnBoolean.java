/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnBoolean extends DataColumn {
	private String textTrue;
	private String textFalse;

	public DataColumnBoolean(String name, String label) {
		super(name, label, DEFAULT_DISPLAY_LENGTH, Alignment.Auto);
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeBoolean;
	}

	/** Text shown for true; null means "true". */
	public String getTextTrue() {
		return textTrue;
	}

	/** Text shown for false; null means "false". */
	public String getTextFalse() {
		return textFalse;
	}
}
