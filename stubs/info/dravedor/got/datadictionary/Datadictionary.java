/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.datadictionary;

import java.io.File;
import java.util.Collection;

import org.dom4j.Element;

/** Enum, data-type and table definitions. */
public interface Datadictionary {

	void addGOTFile(File gotFile);

	Element getTableElement(String tableName);

	Collection<Element> getTableElements();

	Element getDataTypeElement(String dataTypeName);

	Element getEnumElement(String enumName);

	Element getDataTypeElementById(String dataTypeId);
}
