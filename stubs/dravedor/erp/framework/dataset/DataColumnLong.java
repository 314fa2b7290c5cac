/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnLong extends DataColumn {
	private boolean showZero = true;
	private boolean thousandSeperator;

	public DataColumnLong(String name, String label) {
		super(name, label, DEFAULT_DISPLAY_LENGTH, Alignment.Right);
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeLong;
	}

	public boolean isShowZero() {
		return showZero;
	}

	public boolean isThousandSeperator() {
		return thousandSeperator;
	}

	public void setThousandSeperator(boolean thousandSeperator) {
		this.thousandSeperator = thousandSeperator;
	}
}
