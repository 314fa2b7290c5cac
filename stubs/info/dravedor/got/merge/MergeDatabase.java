/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dom4j.Element;

/** Compares table definitions (by table id) and applies them to the stand-in databases. */
public class MergeDatabase {

	/** Reports each table whose definition differs between source and target (added, changed or removed). */
	public void compareGotDatabase(Datadictionary source, Datadictionary target, ProgressMonitorAdapter monitor) {
		Map<String, Element> sourceTables = byId(source.getTableElements());
		Map<String, Element> targetTables = byId(target.getTableElements());
		Set<String> tableIds = new LinkedHashSet<>(sourceTables.keySet());
		tableIds.addAll(targetTables.keySet());
		for (String tableId : tableIds) {
			Element sourceTable = sourceTables.get(tableId);
			Element targetTable = targetTables.get(tableId);
			if (!Objects.equals(canonical(sourceTable), canonical(targetTable))) {
				Element table = targetTable != null ? targetTable : sourceTable;
				monitor.onWorked(tableId, table.attributeValue("name"), sourceTable == null ? "新增表" : targetTable == null ? "删除表" : "表结构变更");
			}
		}
	}

	/** Applies the target's definition of each named table to the database, or drops it when the target has none. */
	public void modifyDatabase(Set<String> tableIds, Datadictionary source, Datadictionary target, Database database, ProgressMonitorAdapter monitor) {
		Map<String, Element> targetTables = byId(target.getTableElements());
		for (String tableId : tableIds) {
			Element targetTable = targetTables.get(tableId);
			if (targetTable != null) {
				database.applyTable(targetTable);
				monitor.onWorked(tableId, targetTable.attributeValue("name"), String.format("更新表%s", tableId));
			} else {
				database.dropTable(tableId);
				monitor.onWorked(tableId, null, String.format("删除表%s", tableId));
			}
		}
	}

	/** Reports each table the database holds with another definition than the source's. */
	public void validateGotDatabase(Datadictionary source, Database database, ProgressMonitorAdapter monitor) {
		Map<String, Element> sourceTables = byId(source.getTableElements());
		for (Element table : database.getTables()) {
			Element sourceTable = sourceTables.get(table.attributeValue("id"));
			if (sourceTable != null && !canonical(sourceTable).equals(canonical(table)))
				monitor.onWorked(table.attributeValue("id"), table.attributeValue("name"), "数据库表结构与模型定义不一致");
		}
	}

	/** The stand-in databases keep no rows: no data can conflict. */
	public void validateDatabaseData(Datadictionary source, Datadictionary target, Database database, ProgressMonitorAdapter monitor) {
	}

	private static Map<String, Element> byId(Collection<Element> tables) {
		Map<String, Element> tablesById = new LinkedHashMap<>();
		for (Element table : tables) {
			tablesById.put(table.attributeValue("id"), table);
		}
		return tablesById;
	}

	private static String canonical(Element table) {
		return table == null ? null : table.asXML().replaceAll(">\\s+<", "><").trim();
	}
}
