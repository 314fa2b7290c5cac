/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/** Definitions given as XML documents, by name; a later document replaces one of the same name. */
public class MemoryDatadictionary extends AbstractDatadictionary {
	private final Map<String, Element> enumElements = new LinkedHashMap<>();
	private final Map<String, Element> dataTypeElements = new LinkedHashMap<>();
	private final Map<String, Element> tableElements = new LinkedHashMap<>();

	public void addEnumDocuments(String... documents) {
		put(enumElements, documents);
	}

	public void addDataTypeDocuments(String... documents) {
		put(dataTypeElements, documents);
	}

	public void addTableDocuments(String... documents) {
		put(tableElements, documents);
	}

	private static void put(Map<String, Element> elements, String... documents) {
		for (String document : documents) {
			Element element = FileUtils.parseStringToDocument(document).getRootElement();
			elements.put(element.attributeValue("name"), element);
		}
	}

	@Override
	public void addGOTFile(File gotFile) {
		throw new UnsupportedOperationException("MemoryDatadictionary只接受XML文档");
	}

	@Override
	public Element getTableElement(String tableName) {
		return tableElements.get(tableName);
	}

	@Override
	public Collection<Element> getTableElements() {
		return new ArrayList<>(tableElements.values());
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return dataTypeElements.get(dataTypeName);
	}

	@Override
	public Element getEnumElement(String enumName) {
		return enumElements.get(enumName);
	}

	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		for (Element element : dataTypeElements.values()) {
			if (dataTypeId.equals(element.attributeValue("id")))
				return element;
		}
		return null;
	}
}
