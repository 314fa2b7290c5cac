/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public final class ZipUtil {

	public static void unZipFiles(String zipPath, String descDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			String descPath = new File(descDir).getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File target = new File(descDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(descPath)) {
					throw new IOException(String.format("Zip文件条目路径超出解压目录：%s", entry.getName()));
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

	/** Zips the given files and folders (with their contents) under path into zip. */
	public static void zipFiles(File zip, String path, File... srcFiles) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addEntries(out, path == null || path.isEmpty() || path.endsWith("/") ? path : path + "/", srcFiles);
		}
	}

	private static void addEntries(ZipOutputStream out, String path, File... srcFiles) throws IOException {
		for (File srcFile : srcFiles) {
			if (srcFile.isDirectory()) {
				out.putNextEntry(new ZipEntry(path + srcFile.getName() + "/"));
				out.closeEntry();
				addEntries(out, path + srcFile.getName() + "/", srcFile.listFiles());
			} else {
				out.putNextEntry(new ZipEntry(path + srcFile.getName()));
				try (InputStream in = new FileInputStream(srcFile)) {
					IOUtils.copy(in, out);
				}
				out.closeEntry();
			}
		}
	}
}
