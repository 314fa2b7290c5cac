/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.List;

import dravedor.erp.framework.exception.ERPException;

public class GeneralDataRow {
	private final List<DataCell> dataCells = new ArrayList<>();

	GeneralDataRow(List<DataColumn> dataColumns) {
		for (DataColumn dataColumn : dataColumns) {
			dataCells.add(new DataCell(dataColumn));
		}
	}

	public List<DataCell> getDataCells() {
		return dataCells;
	}

	public void setCellValue(String columnName, Object value) {
		for (DataCell dataCell : dataCells) {
			if (dataCell.getDataColumn().getName().equals(columnName)) {
				dataCell.value = value;
				return;
			}
		}
		throw new ERPException(String.format("No column %s in this row", columnName));
	}

	public static class DataCell {
		private final DataColumn dataColumn;
		private Object value;

		DataCell(DataColumn dataColumn) {
			this.dataColumn = dataColumn;
		}

		public DataColumn getDataColumn() {
			return dataColumn;
		}

		public Object getValue() {
			return value;
		}
	}
}
