/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The model (.got: a descriptor at its root, got/GOT.xml and one entity XML a file) and the binary folder
 * of a layer, solution, plugin or extension.
 */
public abstract class ModelDefinition {
	private final Map<EntityType, Map<String, File>> entityFiles = new EnumMap<>(EntityType.class);
	private final Map<EntityType, Map<String, String>> entityDocuments = new EnumMap<>(EntityType.class);
	private final File binaryDir;
	private Element descriptor;

	protected ModelDefinition(File gotFile, File binaryDir) {
		this.binaryDir = binaryDir;
		File gotDir = null;
		if (gotFile != null) {
			try {
				gotDir = unpack(gotFile);
			} catch (IOException e) {
				throw new ERPException(String.format("GOT文件解析错误：%s", gotFile.getName()), e);
			}
			File[] descriptors = gotDir.listFiles((dir, name) -> name.endsWith(".xml"));
			if (descriptors.length > 0)
				descriptor = FileUtils.readFileToDocument(descriptors[0]).getRootElement();
		}
		for (EntityType entityType : EntityType.values()) {
			Map<String, File> files = new LinkedHashMap<>();
			Map<String, String> documents = new LinkedHashMap<>();
			File entitysDir = gotDir == null ? null : new File(gotDir, "got/" + getEntityDirectory(entityType));
			if (entitysDir != null && entitysDir.isDirectory()) {
				for (File entityFile : FileUtils.listFiles(entitysDir, new String[] { "xml" }, false)) {
					try {
						String document = FileUtils.readFileToString(entityFile, "UTF-8");
						String id = FileUtils.parseStringToDocument(document).getRootElement().attributeValue("id");
						files.put(id, entityFile);
						documents.put(id, document);
					} catch (IOException e) {
						throw new ERPException(String.format("读取实体文件错误：%s", entityFile.getName()), e);
					}
				}
			}
			entityFiles.put(entityType, Collections.unmodifiableMap(files));
			entityDocuments.put(entityType, Collections.unmodifiableMap(documents));
		}
	}

	private static String getEntityDirectory(EntityType entityType) {
		switch (entityType) {
		case Enum:
			return "datadictionary/enums";
		case DataType:
			return "datadictionary/datatypes";
		case Table:
			return "datadictionary/tables";
		default:
			return entityType.name().toLowerCase() + (entityType == EntityType.Class ? "es" : "s");
		}
	}

	/** The descriptor at the root of the .got (ApplicationPlugin.xml, Extension.xml, Layer.xml), or null. */
	protected Element getDescriptor() {
		return descriptor;
	}

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return entityDocuments.get(entityType);
	}

	public Map<String, File> getEntityFiles(EntityType entityType) {
		return entityFiles.get(entityType);
	}

	/** The jars of the binary folder, its sub folders included. */
	public URL[] getBinaryUrls() {
		List<URL> urls = new ArrayList<>();
		if (binaryDir != null && binaryDir.isDirectory()) {
			for (File jarFile : FileUtils.listFiles(binaryDir, new String[] { "jar" }, true)) {
				try {
					urls.add(jarFile.toURI().toURL());
				} catch (MalformedURLException e) {
					throw new ERPException(jarFile.getName(), e);
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	/** Unpacks a zip (package, .got, .lyr) into a temporary folder of its own, which is kept. */
	public static File unpack(File zipFile) throws IOException {
		File dir = FileUtils.mkTempDir();
		ZipUtil.unZipFiles(zipFile.getAbsolutePath(), dir.getAbsolutePath());
		return dir;
	}

	/** Resolves the single .got of a package's model folder. */
	public static File findGotFile(File packageDir) throws IOException {
		File[] gotFiles = new File(packageDir, "model").listFiles((dir, name) -> name.endsWith(".got"));
		if (gotFiles == null || gotFiles.length != 1)
			throw new IOException(String.format("模型文件不存在或不唯一：%s", packageDir.getName()));
		return gotFiles[0];
	}
}
