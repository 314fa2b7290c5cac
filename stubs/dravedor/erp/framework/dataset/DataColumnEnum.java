/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnEnum extends DataColumn {
	private final List<EnumItem> enumItems = new ArrayList<>();

	/** @param items enum item label -> value, in display order */
	public DataColumnEnum(String name, String label, Map<String, Integer> items) {
		super(name, label, DEFAULT_DISPLAY_LENGTH, Alignment.Auto);
		items.forEach((itemLabel, value) -> enumItems.add(new EnumItem(itemLabel, value)));
	}

	@Override
	public DravedorDataType getDataType() {
		return DravedorDataType.TypeEnum;
	}

	public List<EnumItem> getEnumItems() {
		return enumItems;
	}

	/** Label of the item with this value, or null. */
	public String getItemLabel(Integer value) {
		for (EnumItem enumItem : enumItems) {
			if (enumItem.getValue().equals(value)) {
				return enumItem.getLabel();
			}
		}
		return null;
	}

	public static class EnumItem {
		private final String label;
		private final Integer value;

		EnumItem(String label, Integer value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public Integer getValue() {
			return value;
		}
	}
}
