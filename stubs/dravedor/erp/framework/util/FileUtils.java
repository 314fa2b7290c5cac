/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

public class FileUtils extends org.apache.commons.io.FileUtils {

	public static File mkTempDir() {
		return mkUUIDSubDir(new File(getTempDirectory(), "dravedor"));
	}

	public static File mkUUIDSubDir(File parentDir) {
		File dir = new File(parentDir, UUID.randomUUID().toString());
		dir.mkdirs();
		return dir;
	}

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取XML文件错误：%s", file.getName()), e);
		}
	}

	public static Document parseStringToDocument(String text) {
		try {
			return DocumentHelper.parseText(text);
		} catch (DocumentException e) {
			throw new ERPException("解析XML文本错误", e);
		}
	}
}
