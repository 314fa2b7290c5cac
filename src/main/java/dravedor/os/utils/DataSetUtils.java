/*
 * Converts a DataSet into a JSON array of sheet objects in the XLG layout, one object per
 * DataTable, in list order. transform2xlg walks each table and builds its config (column widths,
 * hidden columns, border range) and a dropdown validation rule for each enum column. It then
 * writes a header row and one JSON row per data row, handing each cell to a private toXlg*Cell
 * method chosen by the column's data type. The finished tree is serialized once, using the shared
 * static SerializeConfig, so dates, times, timestamps and decimals in cell values are written in
 * fixed formats.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.dataset.DataColumn;
import dravedor.erp.framework.dataset.DataColumnBoolean;
import dravedor.erp.framework.dataset.DataColumnDate;
import dravedor.erp.framework.dataset.DataColumnDateTime;
import dravedor.erp.framework.dataset.DataColumnDecimal;
import dravedor.erp.framework.dataset.DataColumnDecimal.CurrencySymbol;
import dravedor.erp.framework.dataset.DataColumnDecimal.CurrencyType;
import dravedor.erp.framework.dataset.DataColumnEnum;
import dravedor.erp.framework.dataset.DataColumnLong;
import dravedor.erp.framework.dataset.DataColumnTime;
import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.DataTable;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataRow.DataCell;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.web.DateTimeNullSerializer;
import dravedor.erp.framework.web.DecimalSerializer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DataSet工具类
 * 
 * 提供数据集数据格式转换
 */
public class DataSetUtils {

	/**
	 * Class-level serializer registry, filled by the static block below and used by the single
	 * JSON.toJSONString call in transform2xlg. It maps value classes to writers, so a Date or
	 * Timestamp placed in a cell's v field is emitted as formatted text instead of fastjson's
	 * default number.
	 */
	private static final SerializeConfig jsonSerializeConfig = new SerializeConfig();
	
	static {
		// java.sql.Date, Time and Timestamp get fixed patterns; for example, the Timestamp that
		// toXlgDateTimeCell stores raw as v is written as yyyy-MM-dd HH:mm:ss text.
		jsonSerializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
		jsonSerializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
		jsonSerializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
		jsonSerializeConfig.put(BigDecimal.class, new DecimalSerializer());
		/* 空日期、空时间、空日期时间值使用专门的序列化器 */
		jsonSerializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());
		// The null sentinels are registered by their runtime class, so each entry applies to every
		// value of that class, not only to the sentinel instance.
		jsonSerializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());
		jsonSerializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());
	}
	
	/**
	 * 将数据集转换为XLG格式
	 * 
	 * @param dataSet 数据集
	 * @return XLG格式数据集
	 */
	public static String transform2xlg(DataSet dataSet) {
		/* 创建XLG数据集根对象 */
		JSONArray xlgJson = new JSONArray();
		
		/* 依次处理数据集中的每一个数据表 */
		List<DataTable> dataTables = dataSet.getDataTables();
		// Index i becomes the sheet's order field, so the sheets keep the DataSet's list order.
		for (int i = 0; i < dataTables.size(); i++) {
			DataTable dataTable = dataTables.get(i);
			
			/* 创建XLG数据表对象 */
			JSONObject xlgTable = new JSONObject(true);
			// name is the table label and index is the table id. The config object is attached
			// before it is filled, so later puts on it still reach the output.
			xlgTable.put("name", dataTable.getLabel());
			xlgTable.put("index", dataTable.getId());
			xlgTable.put("order", i);
			xlgTable.put("isPivotTable", false);
			
			JSONObject xlgTableConfig = new JSONObject(true);
			xlgTable.put("config", xlgTableConfig);
			
			// Only GeneralDataTable gets columns and rows. PartitionDataTable falls through to a
			// sheet with an empty config, and any other subclass aborts the whole conversion with
			// an ERPException.
			if (dataTable instanceof GeneralDataTable) {
				GeneralDataTable simpleDataTable = (GeneralDataTable) dataTable;
			
				/* 创建XLG数据表列宽属性节点 */
				List<DataColumn> dataColumns = simpleDataTable.getDataColumns();
				JSONObject columnlenConfig = new JSONObject(true);
				for (int j = 0; j < dataColumns.size(); j++) {
					DataColumn dataColumn = dataColumns.get(j);
					// Width is the display length times 8, keyed by column position as a string; a
					// 20-character first column gets key "0" with width 160.
					columnlenConfig.put(String.valueOf(j), dataColumn.getDisplayLength() * 8); // 列宽按字符个数*8计算
				}
				xlgTableConfig.put("columnlen", columnlenConfig);
				
				/* 创建XLG数据表隐藏列属性节点 */
				JSONObject colhiddenConfig = new JSONObject(true);
				for (int j = 0; j < dataColumns.size(); j++) {
					DataColumn dataColumn = dataColumns.get(j);
					if (!dataColumn.isVisible()) {
						// Only hidden columns get an entry, always with value 0; visible columns
						// are absent from colhidden.
						colhiddenConfig.put(String.valueOf(j), 0);
					}
				}
				xlgTableConfig.put("colhidden", colhiddenConfig);
				
				/* 创建XLG数据表边框属性节点 */
				JSONObject borderInfoConfig = new JSONObject(true);
				borderInfoConfig.put("rangeType", "range");
				borderInfoConfig.put("borderType", "border-all");
				borderInfoConfig.put("style", "3");
				borderInfoConfig.put("color", "#0000ff");
				JSONObject borderRange = new JSONObject(true);
				// Rows span 0 through the data-row count because row 0 is the header; with 5 data
				// rows the border covers rows 0 to 5, and columns span 0 through the column count
				// minus 1.
				borderRange.put("row", new JSONArray(Arrays.asList(0, simpleDataTable.getDataRows().size())));
				borderRange.put("column", new JSONArray(Arrays.asList(0, simpleDataTable.getDataColumns().size() - 1)));
				borderInfoConfig.put("range", borderRange);
				xlgTableConfig.put("borderInfo", borderInfoConfig);
				
				/* 创建XLG数据表数据验证属性节点 */
				JSONObject dataVerificationConfig = new JSONObject(true);
				for (int j = 0; j < dataColumns.size(); j++) {
					DataColumn dataColumn = dataColumns.get(j);
					
					// Enum columns get a dropdown rule whose value1 lists the item labels
					// separated by commas. Each item adds a leading comma, which substring(1)
					// drops, so items A and B give "A,B".
					if (dataColumn.getDataType() == DravedorDataType.TypeEnum) {
						DataColumnEnum columnEnum = (DataColumnEnum) dataColumn;
						JSONObject validateRules = new JSONObject(true);
						validateRules.put("checked", false);
						validateRules.put("hintShow", false);
						validateRules.put("hintText", "");
						validateRules.put("prohibitInput", false);
						validateRules.put("remote", false);
						validateRules.put("type", "dropdown");
						// type2 is null; WriteMapNullValue in the final serialization keeps this
						// key in the output instead of omitting it.
						validateRules.put("type2", null);
						StringBuffer enumBuffer = new StringBuffer();
						columnEnum.getEnumItems().forEach(enumItem -> enumBuffer.append(",").append(enumItem.getLabel()));
						validateRules.put("value1", enumBuffer.substring(1));
						validateRules.put("value2", "");
						
						int dataRowCount = simpleDataTable.getDataRows().size();
						for (int k = 0; k < dataRowCount; k++) {
							// Keys are row_column, with rows offset by one for the header, so the
							// first data row in column 3 is "1_3". The same validateRules object
							// is reused for every key, and DisableCircularReferenceDetect makes
							// fastjson write it in full each time instead of as a $ref reference.
							dataVerificationConfig.put(String.format("%s_%s", k+1, j), validateRules);
						}
					}
				}
				xlgTable.put("dataVerification", dataVerificationConfig);
	
				/* 创建XLG数据表数据属性节点 */
				JSONArray xlgTableData = new JSONArray();
				xlgTable.put("data", xlgTableData);
				
				/* 创建XLG数据表标题行 */
				JSONArray headerRow = new JSONArray();
				// Header cells are text-formatted (fa "@", t "s"), with the column label as both
				// raw and displayed value. They take the column's horizontal alignment, so each
				// header lines up with its data.
				for (DataColumn dataColumn : dataColumns) {
					JSONObject cell = new JSONObject(true);
					
					JSONObject ct = new JSONObject(true);
					ct.put("fa", "@");
					ct.put("t", "s");
					cell.put("ct", ct);
					
					cell.put("v", dataColumn.getLabel());
					cell.put("m", dataColumn.getLabel());
					
					/* 设置单元格对齐方式 */
					Alignment alignment = dataColumn.getAlignment();
					// Left maps to 1, Right to 2 and Center to 0. Any other alignment leaves ht
					// unset, while vt is always 0.
					if(alignment == Alignment.Left) {
						cell.put("ht", 1);
					} else if(alignment == Alignment.Right) {
						cell.put("ht", 2);
					} else if(alignment == Alignment.Center) {
						cell.put("ht", 0);
					}
					
					cell.put("vt", 0);
					
					headerRow.add(cell);
				}
				// The header row is added first, which makes it row 0 of data; the border range
				// and the validation keys rely on this offset.
				xlgTableData.add(headerRow);
				
				/* 处理XLG数据表数据行 */
				List<GeneralDataRow> dataRows = simpleDataTable.getDataRows();
				for (GeneralDataRow dataRow : dataRows) {
					JSONArray xlgDataRow = new JSONArray();
					
					/* 转换每个单元格数据 */
					dataRow.getDataCells().forEach(dataCell -> {
						// Each cell's type comes from its own column. A type outside the listed
						// ones, or an empty date, time or date-time value, leaves cell null.
						DataColumn dataColumn = dataCell.getDataColumn();
						
						JSONObject cell = null;
						if (dataColumn.getDataType() == DravedorDataType.TypeString) {
							cell = toXlgStringCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeLong) {
							cell = toXlgLongCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeDecimal) {
							cell = toXlgDecimalCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeBoolean) {
							cell = toXlgBooleanCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeDate) {
							cell = toXlgDateCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeTime) {
							cell = toXlgTimeCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeDateTime) {
							cell = toXlgDateTimeCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeEnum) {
							cell = toXlgEnumCell(dataCell);
						} else if (dataColumn.getDataType() == DravedorDataType.TypeComponent) {
							cell = toXlgComponentCell(dataCell);
						}
						
						/* 设置单元格对齐方式 */
						if(cell != null) {
							// Alignment is applied only to non-null cells. A null cell is still
							// added to the row, so the later cells keep their column positions.
							Alignment alignment = dataColumn.getAlignment();
							if(alignment == Alignment.Left) {
								cell.put("ht", 1);
							} else if(alignment == Alignment.Right) {
								cell.put("ht", 2);
							} else if(alignment == Alignment.Center) {
								cell.put("ht", 0);
							}
							cell.put("vt", 0);
						}
						
						xlgDataRow.add(cell);
					});
					
					xlgTableData.add(xlgDataRow);
				}
			} else if(dataTable instanceof PartitionDataTable) {
				/* 分区数据表只输出数据表基本信息 */
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】类型DataTable暂不支持转换为XLG文件格式", dataTable.getClass().getName()));
			}
			
			xlgJson.add(xlgTable);
		}
		
		// Serialization happens only here, after every table is built, so an exception from any
		// table means no partial JSON is returned.
		return JSON.toJSONString(xlgJson, jsonSerializeConfig, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
	}
	
	/**
	 * 将文本单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgStringCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);
		JSONObject ct = new JSONObject(true);
		ct.put("fa", "@");
		ct.put("t", "s");
		cell.put("ct", ct);
		// The raw value goes into both v and m unchanged; its class decides how the shared config
		// writes it later.
		cell.put("v", dataCell.getValue());
		cell.put("m", dataCell.getValue());
		return cell;
	}
	
	/**
	 * 将整数单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgLongCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);

		// Only the raw value v is set, with no m, so the fa code alone decides how the number is
		// displayed.
		DataColumnLong columnLong = (DataColumnLong) dataCell.getDataColumn();
		JSONObject ct = new JSONObject(true);
		
		/* 设置格式 */
		if(columnLong.isShowZero()) {
			if(columnLong.isThousandSeperator()) {
				ct.put("fa", "#,##0");
			} else {
				ct.put("fa", "0");
			}
		} else {
			if(columnLong.isThousandSeperator()) {
				ct.put("fa", "#,###");
			} else {
				ct.put("fa", "#");
			}			
		}
		ct.put("t", "n");
		cell.put("ct", ct);
		
		/* 设置显示值 */
		cell.put("v", dataCell.getValue());
		
		return cell;
	}
	
	/**
	 * 将小数单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgDecimalCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);

		DataColumnDecimal columnDecimal = (DataColumnDecimal) dataCell.getDataColumn();
		// The value is cast to BigDecimal and used below for abs and compareTo.
		BigDecimal value = (BigDecimal) dataCell.getValue();
		JSONObject ct = new JSONObject(true);
		
		/* 设置格式 */
		String format;
		if(columnDecimal.isShowZero()) {
			if(columnDecimal.isThousandSeperator()) {
				format = "#,##0";
			} else {
				format = "0";
			}
		} else {
			// Without showZero, a nonzero value between -1 and 1 with decimals still needs a
			// leading 0 digit. With a separator and 2 decimals, 0.5 gets "#,##0" and then
			// "#,##0.##", while 12.3 gets "#,###.##". longValue truncates, so an abs of 0.99 gives
			// 0.
			if(value.abs().longValue() == 0 && value.compareTo(BigDecimal.ZERO) != 0 && columnDecimal.getDisplayDecimals() > 0) {
				if(columnDecimal.isThousandSeperator()) {
					format = "#,##0";
				} else {
					format = "0";
				}
			} else {
				if(columnDecimal.isThousandSeperator()) {
					format = "#,###";
				} else {
					format = "#";
				}
			}
		}
		
		// Decimal places are appended only for nonzero values. With showZero and 2 decimals, 1.5
		// gets "0.00" but zero gets just "0".
		if(value.compareTo(BigDecimal.ZERO) != 0 && columnDecimal.getDisplayDecimals() > 0) {
			StringBuffer decimalFormatBuffer = new StringBuffer();
			decimalFormatBuffer.append(".");
			String decimalPlaceholder = columnDecimal.isShowZero() ? "0" : "#";
			for(int i = 0; i < columnDecimal.getDisplayDecimals(); i++) {
				decimalFormatBuffer.append(decimalPlaceholder);
			}
			format += decimalFormatBuffer.toString();
		}
		
		// Currency puts the symbol directly before the code ("$0.00"). Account puts the symbol
		// followed by "* " ("$* 0.00"). A None symbol adds nothing in either case.
		if(columnDecimal.getCurrencyType() == CurrencyType.Currency && columnDecimal.getCurrencySymbol() != CurrencySymbol.None) {
			if(columnDecimal.getCurrencySymbol() == CurrencySymbol.RMB) {
				format = '\uffe5' + format;
			} else if(columnDecimal.getCurrencySymbol() == CurrencySymbol.Dollar) {
				format = '$' + format;
			}
		} else if(columnDecimal.getCurrencyType() == CurrencyType.Account) {
			if(columnDecimal.getCurrencySymbol() == CurrencySymbol.RMB) {
				format = "\uffe5* " + format;
			} else if(columnDecimal.getCurrencySymbol() == CurrencySymbol.Dollar) {
				format = "$* " + format;
			}
		}
		
		// The percent sign is added only when there is no thousands separator, so a percentage
		// column with separators keeps a plain number code.
		if(columnDecimal.isPercentage() && !columnDecimal.isThousandSeperator()) {
			format += "%";
		}
		
		ct.put("fa", format);
		ct.put("t", "n");
		cell.put("ct", ct);
		
		/* 设置单元格显示值 */
		cell.put("v", value);
		
		return cell;
	}
	
	/**
	 * 将布尔类型单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgBooleanCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);
		
		/* 获取布尔值 */
		boolean value = (Boolean) dataCell.getValue();
		
		DataColumnBoolean dataColumnBoolean = (DataColumnBoolean) dataCell.getDataColumn();
		
		JSONObject ct = new JSONObject(true);
		ct.put("fa", "@");
		ct.put("t", "s");
		cell.put("ct", ct);
		
		// v is always the text "true" or "false". m uses the column's textTrue or textFalse when
		// that label is non-blank, so false with a textFalse of "No" shows No, and a blank label
		// falls back to "false".
		cell.put("v", Boolean.toString(value));
		
		if(value && StringUtils.isBlank(dataColumnBoolean.getTextTrue())
				|| !value && StringUtils.isBlank(dataColumnBoolean.getTextFalse())) {
			cell.put("m", Boolean.toString(value));
		} else {
			cell.put("m", value ? dataColumnBoolean.getTextTrue() : dataColumnBoolean.getTextFalse());
		}
		return cell;
	}	
	
	/**
	 * 将日期单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgDateCell(DataCell dataCell) {
		// A null value or the SysDateHelper sentinel (compared by identity) yields null, so the
		// row holds a JSON null for this column.
		java.sql.Date date = (java.sql.Date) dataCell.getValue();
		/* 非null日期 */
		if(date != null && date != SysDateHelper.dateNull()) {
			JSONObject cell = new JSONObject(true);

			DataColumnDate dataColumnDate = (DataColumnDate) dataCell.getDataColumn();
			
			JSONObject ct = new JSONObject(true);
			ct.put("fa", dataColumnDate.getDisplayFormat());
			ct.put("t", "d");
			cell.put("ct", ct);
			
			// v is the day count from 1900-01-01, so that base day gives 0 and the next day gives
			// 1. m is the date rendered with the column's display format, which is also the fa
			// code.
			cell.put("v", ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), date.toLocalDate()));
			
			SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnDate.getDisplayFormat());
			cell.put("m", dateFormat.format(date));
			return cell;
		} else {
			return null;
		}
	}
	
	/**
	 * 将时间单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgTimeCell(DataCell dataCell) {
		// The sentinel is checked by identity, as in the date cell. Unlike dates, v holds the
		// formatted string, identical to m.
		Time time = (Time) dataCell.getValue();
		/* 非null时间 */
		if(time != null && time != SysTimeHelper.timeNull()) {
			JSONObject cell = new JSONObject(true);
			
			DataColumnTime dataColumnTime = (DataColumnTime) dataCell.getDataColumn();
			
			JSONObject ct = new JSONObject(true);
			ct.put("fa", dataColumnTime.getDisplayFormat());
			ct.put("t", "d");
			cell.put("ct", ct);			
			
			/* 设置显示值 */
			SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnTime.getDisplayFormat());
			cell.put("v", dateFormat.format(time));
			cell.put("m", dateFormat.format(time));		
			
			return cell;
		} else {
			return null;
		}
	}
	
	/**
	 * 将日期时间单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgDateTimeCell(DataCell dataCell) {
		Timestamp dateTime = (Timestamp) dataCell.getValue();
		/* 非null日期时间 */
		if(dateTime != null && dateTime != SysDateTimeHelper.dateTimeNull()) {
			JSONObject cell = new JSONObject(true);
			
			DataColumnDateTime dataColumnDateTime = (DataColumnDateTime) dataCell.getDataColumn();
			
			JSONObject ct = new JSONObject(true);
			ct.put("fa", dataColumnDateTime.getDisplayFormat());
			ct.put("t", "d");
			cell.put("ct", ct);
			
			// v keeps the Timestamp itself, which the static config writes as yyyy-MM-dd HH:mm:ss
			// whatever the column's display format is; that format only affects m.
			cell.put("v", dateTime);

			/* 设置显示值 */
			SimpleDateFormat dateFormat = new SimpleDateFormat(dataColumnDateTime.getDisplayFormat());
			cell.put("m", dateFormat.format(dateTime));			
			
			return cell;
		} else {
			return null;
		}
	}		
	
	/**
	 * 将枚举单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgEnumCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);
		
		DataColumnEnum columnEnum = (DataColumnEnum) dataCell.getDataColumn();
		
		JSONObject ct = new JSONObject(true);
		ct.put("fa", "@");
		ct.put("t", "s");
		cell.put("ct", ct);
		
		// The stored Integer is turned into its item label for both v and m, so the cell carries
		// the same label text that the column's dropdown rule lists.
		cell.put("v", columnEnum.getItemLabel((Integer) dataCell.getValue()));
		cell.put("m", columnEnum.getItemLabel((Integer) dataCell.getValue()));
		return cell;
	}
	
	/**
	 * 将组件单元格数据转换为xlg数据格式
	 */
	private static JSONObject toXlgComponentCell(DataCell dataCell) {
		JSONObject cell = new JSONObject(true);
		JSONObject ct = new JSONObject(true);
		ct.put("fa", "@");
		ct.put("t", "s");
		cell.put("ct", ct);
		// Same text-formatted layout as the string cell; the component value passes through as it
		// is.
		cell.put("v", dataCell.getValue());
		cell.put("m", dataCell.getValue());
		return cell;
	}	
	
	/**
	 * Builds a one-row sample table that covers every handled type except components, then prints
	 * the JSON. Columns D, E and F hold the null sentinels, so those three cells come out as null.
	 */
	public static void main(String[] args) {
		DataSet dataSet = new DataSet();
		GeneralDataTable dataTable = dataSet.createSimpleDateTable("Student");
		dataTable.createStringDataColumn("A", "String", 20);
		dataTable.createLongDataColumn("B", "Long");
		dataTable.createDecimalDataColumn("C", "Decimal", 2);
		dataTable.createDateDataColumn("D", "Date");
		dataTable.createTimeDataColumn("E", "Time");
		dataTable.createDateTimeDataColumn("F", "DateTime");
		dataTable.createBooleanDataColumn("G", "Boolean");
		
		Map<String, Integer> enumItems = new LinkedHashMap<>();
		// Enum items map a label to its stored integer, so the row's H value of 0 exports as the
		// first label.
		enumItems.put("男", 0);
		enumItems.put("女", 1);
		
		dataTable.createEnumDataColumn("H", "Enum", enumItems);
		
		GeneralDataRow dataRow = dataTable.createDataRow();
		dataRow.setCellValue("A", "1001");
		dataRow.setCellValue("B", 20);
		dataRow.setCellValue("C", BigDecimal.TEN);
		dataRow.setCellValue("D", SysDateHelper.dateNull());
		dataRow.setCellValue("E", SysTimeHelper.timeNull());
		dataRow.setCellValue("F", SysDateTimeHelper.dateTimeNull());
		dataRow.setCellValue("G", false);
		dataRow.setCellValue("H", 0);
		
		String xlgJson = DataSetUtils.transform2xlg(dataSet);
		System.out.println(xlgJson);
	}
}
