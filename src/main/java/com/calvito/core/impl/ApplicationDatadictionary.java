/*
 * Builds a data dictionary that maps enum, data-type and table names to their XML root elements.
 * The constructor first walks the framework's layer chain and caches each layer's entity files.
 * Later `addGOTFile` calls read a package, either zipped or already unpacked, and add its
 * dictionary files on top. Because each step uses `Map.put` keyed on the `name` attribute,
 * whatever is read later replaces an earlier element with the same name. The getters then answer
 * every lookup from these three maps without touching the disk again.
 */
package com.calvito.core.impl;

import com.calvito.exception.ApplicationException;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.datadictionary.AbstractDatadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.dom4j.Element;

/**
 * Application级别的datadictionary
 */
class ApplicationDatadictionary extends AbstractDatadictionary {

	/* 应用扫描枚举时缓存，供"查找枚举"使用 */
	private Map<String, Element> enumElementsMap = new HashMap<String, Element>();

	/* 应用扫描数据类型时缓存，供"查找数据类型"使用 */
	private Map<String, Element> dataTypeElementsMap = new HashMap<String, Element>();

	/* 应用扫描实体表时缓存，供"查找表"使用 */
	private Map<String, Element> tableElementsMap = new HashMap<String, Element>();

	/**
	 * Fills the maps before any GOT file is added, so an application's own entities can later
	 * override same-named parent entities.
	 */
	public ApplicationDatadictionary() {
		/* 在扫描”数据字典“之前要把”父-数据字典“缓存起来 */
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		// Starts at the root layer and follows `getUpperLayer` upward. A layer whose upper layer
		// is "app" or the no-more-layer marker is still scanned, and the loop stops only after
		// that scan. Each step overwrites names set by the layer below it.
		while (true) {
			layerDefination.getEntityFiles(EntityType.Enum).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			layerDefination.getEntityFiles(EntityType.DataType).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			layerDefination.getEntityFiles(EntityType.Table).values().forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
			// Checking the upper layer's name before calling `getLayer` keeps the loop from asking
			// for the "app" layer or the terminal marker.
			String upperLayer = layerDefination.getUpperLayer();
			if ("app".equals(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}
	}

	@Override
	public void addGOTFile(File gotFile) {
		// A temp dir is made even for an unpacked directory input, so the `finally` block always
		// has something to delete.
		File tempDir = FileUtils.mkTempDir();
		try {
			File datadictionaryDir;
			// A plain file is treated as a zip archive and unpacked, and its dictionary is read
			// from `got/datadictionary`. A directory is read in place from its own
			// `datadictionary` subfolder.
			if (gotFile.isFile()) {
				ZipUtils.unZipFiles(gotFile, tempDir);
				datadictionaryDir = new File(tempDir, "/got/datadictionary");
			} else {
				datadictionaryDir = new File(gotFile, "/datadictionary");
			}

			/* 扫描Enums */
			File enumsRoot = new File(datadictionaryDir, "enums");
			// Each entity XML file is parsed and stored under its `name` attribute. An entry from
			// this package replaces any parent-layer entry with the same name.
			FileUtils.listFiles(enumsRoot, new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					enumElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});

			/* 扫描DataTypes */
			File dataTypesRoot = new File(datadictionaryDir, "datatypes");
			FileUtils.listFiles(dataTypesRoot, new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					dataTypeElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});

			/* 扫描Tables */
			File tablesRoot = new File(datadictionaryDir, "tables");
			FileUtils.listFiles(tablesRoot, new String[] { "xml" }, false).forEach(new Consumer<File>() {
				@Override
				public void accept(File entityXml) {
					Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					tableElementsMap.put(entityElement.attributeValue("name"), entityElement);
				}
			});
		} catch (ERPException e) {
			// Any framework error while unzipping or parsing is rewrapped with the package file
			// name. Entries stored before the failure stay in the maps.
			throw new ApplicationException(String.format("解析应用got包错误：%s", gotFile.getName()), e);
		} finally {
			try {
				// Failure to delete the temp dir is ignored so that cleanup never hides the
				// method's real outcome.
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}
	}

	@Override
	public Element getTableElement(String tableName) {
		return tableElementsMap.get(tableName);
	}

	@Override
	public Collection<Element> getTableElements() {
		// TODO 需要支持父应用
		List<Element> tableElements = new ArrayList<Element>();
		// Only keys containing a dot are returned. For example, a table named "sales.Order" is
		// included, but one named "Order" is skipped.
		tableElementsMap.entrySet().forEach(new Consumer<Map.Entry<String, Element>>() {
			@Override
			public void accept(Map.Entry<String, Element> entry) {
				if (entry.getKey().contains(".")) {
					tableElements.add(entry.getValue());
				}
			}
		});
		return tableElements;
	}

	@Override
	public Element getDataTypeElement(String dataTypeName) {
		return dataTypeElementsMap.get(dataTypeName);
	}

	@Override
	public Element getEnumElement(String enumName) {
		return enumElementsMap.get(enumName);
	}

	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		// Scans all data-type elements for a matching `id` attribute and returns `null` when none
		// matches. Map order is unspecified, so if two elements share an id, either one may be
		// returned.
		Optional<Element> optional = dataTypeElementsMap.values().stream()
				.filter(e -> e.attributeValue("id").equals(dataTypeId)).findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}
}
