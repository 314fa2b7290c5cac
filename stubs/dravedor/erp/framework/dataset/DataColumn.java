/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public abstract class DataColumn {
	/** Display length (characters) of columns created without one. */
	public static final int DEFAULT_DISPLAY_LENGTH = 10;

	private final String name;
	private final String label;
	private final int displayLength;
	private boolean visible = true;
	private Alignment alignment;

	protected DataColumn(String name, String label, int displayLength, Alignment alignment) {
		this.name = name;
		this.label = label;
		this.displayLength = displayLength;
		this.alignment = alignment;
	}

	public abstract DravedorDataType getDataType();

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getDisplayLength() {
		return displayLength;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}
}
