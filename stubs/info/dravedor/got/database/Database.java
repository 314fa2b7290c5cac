/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The stand-in database of a data area: DataAreas/&lt;name&gt;.xml holds the table definitions applied to it
 * (no rows). Changes are kept on commit and dropped on rollback.
 */
public class Database {
	private final File file;
	private Document document;

	Database(File file) {
		this.file = file;
		load();
	}

	private void load() {
		if (file.isFile()) {
			document = FileUtils.readFileToDocument(file);
		} else {
			document = DocumentHelper.createDocument();
			document.addElement("Database");
		}
	}

	@SuppressWarnings("unchecked")
	public List<Element> getTables() {
		return document.getRootElement().elements();
	}

	public Element getTable(String tableId) {
		return (Element) document.getRootElement().selectSingleNode(String.format("./*[@id='%s']", tableId));
	}

	public void applyTable(Element tableElement) {
		dropTable(tableElement.attributeValue("id"));
		document.getRootElement().add(tableElement.createCopy());
	}

	public void dropTable(String tableId) {
		Element table = getTable(tableId);
		if (table != null)
			document.getRootElement().remove(table);
	}

	public void beginTransaction() {
	}

	public void commitTransaction() {
		try {
			FileIOXML.saveDocument(file.getAbsolutePath(), document);
		} catch (IOException e) {
			throw new ERPException(String.format("保存数据库%s错误", file.getName()), e);
		}
	}

	public void rollbackTransaction() {
		load();
	}

	public void close() {
	}
}
