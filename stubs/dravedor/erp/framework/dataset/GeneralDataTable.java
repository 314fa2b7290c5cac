/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeneralDataTable extends DataTable {
	private final List<DataColumn> dataColumns = new ArrayList<>();
	private final List<GeneralDataRow> dataRows = new ArrayList<>();

	public GeneralDataTable(String id, String label) {
		super(id, label);
	}

	public List<DataColumn> getDataColumns() {
		return dataColumns;
	}

	public List<GeneralDataRow> getDataRows() {
		return dataRows;
	}

	public DataColumnString createStringDataColumn(String name, String label, int length) {
		return add(new DataColumnString(name, label, length));
	}

	public DataColumnLong createLongDataColumn(String name, String label) {
		return add(new DataColumnLong(name, label));
	}

	public DataColumnDecimal createDecimalDataColumn(String name, String label, int decimals) {
		return add(new DataColumnDecimal(name, label, decimals));
	}

	public DataColumnDate createDateDataColumn(String name, String label) {
		return add(new DataColumnDate(name, label));
	}

	public DataColumnTime createTimeDataColumn(String name, String label) {
		return add(new DataColumnTime(name, label));
	}

	public DataColumnDateTime createDateTimeDataColumn(String name, String label) {
		return add(new DataColumnDateTime(name, label));
	}

	public DataColumnBoolean createBooleanDataColumn(String name, String label) {
		return add(new DataColumnBoolean(name, label));
	}

	/** @param items enum item label -> value, in display order */
	public DataColumnEnum createEnumDataColumn(String name, String label, Map<String, Integer> items) {
		return add(new DataColumnEnum(name, label, items));
	}

	/** Adds a row with one empty cell per column defined so far. */
	public GeneralDataRow createDataRow() {
		GeneralDataRow dataRow = new GeneralDataRow(dataColumns);
		dataRows.add(dataRow);
		return dataRow;
	}

	private <T extends DataColumn> T add(T dataColumn) {
		dataColumns.add(dataColumn);
		return dataColumn;
	}
}
