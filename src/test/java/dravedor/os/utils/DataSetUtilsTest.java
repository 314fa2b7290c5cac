/*
 * Checks DataSetUtils.transform2xlg, which turns a DataSet into a JSON array of sheets, one per
 * data table, in table order. The first test builds one general table with a column of each type
 * plus a partition table, then reads back widths, hidden columns, borders, dropdowns, per-cell
 * formats (ct.fa), alignment codes (ht) and values. The second captures main's printed sample. The
 * third checks that a table of any other kind is refused.
 */
package dravedor.os.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.dataset.DataColumnDecimal.CurrencySymbol;
import dravedor.erp.framework.dataset.DataColumnDecimal.CurrencyType;
import dravedor.erp.framework.dataset.DataColumnDecimal;
import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.DataTable;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;

class DataSetUtilsTest {

	@Test
	void transform2xlgWritesEachColumnTypeWithFormatAlignmentHiddenColumnAndDropdown() {
		DataSet dataSet = new DataSet();
		GeneralDataTable table = dataSet.createSimpleDateTable("Order");
		table.createStringDataColumn("code", "Code", 20);
		// The thousand separator shows up as the cell format "#,##0" on the qty cell.
		table.createLongDataColumn("qty", "Qty").setThousandSeperator(true);
		table.createDecimalDataColumn("rate", "Rate", 2);
		DataColumnDecimal price = table.createDecimalDataColumn("price", "Price", 2);
		price.setCurrencyType(CurrencyType.Currency);
		price.setCurrencySymbol(CurrencySymbol.Dollar);
		table.createDateDataColumn("day", "Day").setAlignment(Alignment.Center);
		// Column index 5 is the hidden one. colhidden must hold that key only, with the value 0.
		table.createDateDataColumn("closed", "Closed").setVisible(false);
		table.createTimeDataColumn("at", "At");
		table.createDateTimeDataColumn("stamp", "Stamp");
		table.createBooleanDataColumn("ok", "OK");
		// A LinkedHashMap keeps the items in insertion order, which the dropdown's "Open,Shut"
		// list depends on.
		Map<String, Integer> items = new LinkedHashMap<>();
		items.put("Open", 0);
		items.put("Shut", 1);
		table.createEnumDataColumn("state", "State", items);
		GeneralDataRow row = table.createDataRow();
		row.setCellValue("code", "A-1");
		row.setCellValue("qty", 1234L);
		row.setCellValue("rate", new BigDecimal("12.5"));
		row.setCellValue("price", new BigDecimal("3.75"));
		row.setCellValue("day", Date.valueOf("2024-01-02"));
		// The null date set here, in the hidden column, comes out as a null cell at index 5.
		row.setCellValue("closed", SysDateHelper.dateNull());
		row.setCellValue("at", Time.valueOf("08:30:00"));
		row.setCellValue("stamp", Timestamp.valueOf("2024-01-02 08:30:00"));
		row.setCellValue("ok", true);
		row.setCellValue("state", 1);
		// The partition table becomes the second sheet. It carries order 1 and has no data key.
		dataSet.getDataTables().add(new PartitionDataTable("P", "Parts"));

		JSONArray xlg = JSON.parseArray(DataSetUtils.transform2xlg(dataSet));

		assertEquals(2, xlg.size());
		JSONObject sheet = xlg.getJSONObject(0);
		assertEquals("Order", sheet.getString("name"));
		JSONObject config = sheet.getJSONObject("config");
		// The string column declared with length 20 is given a width of 160 under key "0".
		assertEquals(160, config.getJSONObject("columnlen").getIntValue("0"));
		assertEquals(1, config.getJSONObject("colhidden").size());
		assertEquals(0, config.getJSONObject("colhidden").getIntValue("5"));
		// The border range spans columns 0 to 9, which covers all ten columns of the table.
		assertEquals(JSON.parseArray("[0,9]"), config.getJSONObject("borderInfo").getJSONObject("range").getJSONArray("column"));
		// The key "1_9" addresses row 1, the first data row after the header row 0, and column 9,
		// the enum column.
		JSONObject dropdown = sheet.getJSONObject("dataVerification").getJSONObject("1_9");
		assertEquals("dropdown", dropdown.getString("type"));
		assertEquals("Open,Shut", dropdown.getString("value1"));

		JSONArray header = sheet.getJSONArray("data").getJSONArray(0);
		assertEquals("Code", header.getJSONObject(0).getString("v"));
		// The header cell of qty carries the same ht as its data cell (2). The string cell gets 1,
		// the centred date gets 0, and the boolean cell has no ht at all.
		assertEquals(2, header.getJSONObject(1).getIntValue("ht"));

		JSONArray cells = sheet.getJSONArray("data").getJSONArray(1);
		assertEquals("A-1", cells.getJSONObject(0).getString("m"));
		assertEquals(1, cells.getJSONObject(0).getIntValue("ht"));
		assertEquals("#,##0", ct(cells, 1).getString("fa"));
		assertEquals(1234, cells.getJSONObject(1).getIntValue("v"));
		assertEquals(2, cells.getJSONObject(1).getIntValue("ht"));
		assertEquals("0.00", ct(cells, 2).getString("fa"));
		// The value keeps 12.5 unrounded; the two decimals are applied only through the "0.00"
		// format.
		assertEquals(new BigDecimal("12.5"), cells.getJSONObject(2).getBigDecimal("v"));
		assertEquals("$0.00", ct(cells, 3).getString("fa"));
		// A date cell carries a numeric v and its text as m.
		assertEquals(45291, cells.getJSONObject(4).getIntValue("v"));
		assertEquals("2024-01-02", cells.getJSONObject(4).getString("m"));
		assertEquals(0, cells.getJSONObject(4).getIntValue("ht"));
		assertNull(cells.get(5));
		assertEquals("08:30:00", cells.getJSONObject(6).getString("v"));
		assertEquals("2024-01-02 08:30:00", cells.getJSONObject(7).getString("v"));
		assertEquals("true", cells.getJSONObject(8).getString("m"));
		assertFalse(cells.getJSONObject(8).containsKey("ht"));
		// The enum cell shows the item name for the stored value: 1 gives Shut.
		assertEquals("Shut", cells.getJSONObject(9).getString("v"));

		JSONObject partition = xlg.getJSONObject(1);
		assertEquals("Parts", partition.getString("name"));
		assertEquals(1, partition.getIntValue("order"));
		assertFalse(partition.containsKey("data"));
	}

	@Test
	void mainPrintsTheSampleDataSetAsXlg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// System.out is redirected to capture what main prints, using UTF-8 on both sides so that
		// non-ASCII text survives. The finally block restores the stream even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DataSetUtils.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		JSONObject sheet = JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONObject(0);
		assertEquals("Student", sheet.getString("name"));
		JSONArray cells = sheet.getJSONArray("data").getJSONArray(1);
		// The sample's first data row has eight cells. Index 3 is null, and index 7 holds an enum
		// item name.
		assertEquals(8, cells.size());
		assertNull(cells.get(3));
		assertEquals("男", cells.getJSONObject(7).getString("v"));
	}

	@Test
	void transform2xlgRefusesAnUnknownKindOfDataTable() {
		DataSet dataSet = new DataSet();
		// An anonymous DataTable subclass is neither a general nor a partition table, so the
		// conversion throws an ERPException whose message mentions XLG.
		dataSet.getDataTables().add(new DataTable("X", "Other") {
		});

		ERPException e = assertThrows(ERPException.class, () -> DataSetUtils.transform2xlg(dataSet));
		assertTrue(e.getMessage().contains("XLG"));
	}

	/**
	 * Returns the cell's ct object, which holds the number format under fa.
	 */
	private static JSONObject ct(JSONArray cells, int column) {
		return cells.getJSONObject(column).getJSONObject("ct");
	}
}
