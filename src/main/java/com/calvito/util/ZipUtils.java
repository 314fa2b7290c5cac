/*
 * Writes files and folder trees into a zip under chosen path prefixes, and extracts an archive, or
 * only the entries under one name prefix, into a target folder. Zipping recurses, writing a
 * slash-ended entry for each folder before its contents; unzipping decodes names as GBK, maps each
 * entry to an output path, rejects paths resolving outside the target and copies data in 1 KB
 * chunks. Unzip I/O errors become ERPException; zipping leaves IOException to the caller.
 */
package com.calvito.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * 说明：压缩工具类
 */
public abstract class ZipUtils {

    /**
     * 压缩文件或文件夹
     *
     * @param zip
     *            zip文件
     * @param srcFiles
     *            原文件
     */
    public static void zipFiles(File zip, Collection<File> srcFiles) throws IOException {
        Map<String, Collection<File>> files = new HashMap<>();
        files.put("", srcFiles);
        zipFiles(zip, files);
    }
    public static void zipFiles(File zip, Map<String, Collection<File>> srcFiles) throws IOException {
        // Prefixes are written in the map's iteration order; the stream is closed even when a file
        // fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            Iterator<Map.Entry<String, Collection<File>>> iterator = srcFiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Collection<File>> entry = iterator.next();
                String path = entry.getKey();
                Collection<File> files = entry.getValue();
                zipFiles(out, path, files.toArray(new File[files.size()]));
            }
        }
    }
    private static void zipFiles(ZipOutputStream out, String path,
            File... srcFiles) throws IOException {
        // Normalises the prefix to forward slashes with a trailing slash, so lib or lib\ both
        // become lib/; an empty prefix stays empty.
        if (path == null) {
            path = "";
        }

        if (!"".equals(path)) {
            path = path.replace('\\', '/');
            if (!path.endsWith("/")) {
                path += "/";
            }
        }

        byte[] buf = new byte[1024];
        for (int i = 0; i < srcFiles.length; i++) {
            // Only the file's own name is used, so with prefix lib/ a folder conf holding a.xml
            // yields entries lib/conf/ then lib/conf/a.xml.
            if (srcFiles[i].isDirectory()) {
                File[] files = srcFiles[i].listFiles();
                String srcPath = srcFiles[i].getName();
                //解决路径跨平台
                srcPath = srcPath.replace('\\', '/');
                if (!srcPath.endsWith("/")) {
                    srcPath += "/";
                }
                out.putNextEntry(new ZipEntry(path + srcPath));
                zipFiles(out, path + srcPath, files);
            } else {
                try (FileInputStream in = new FileInputStream(srcFiles[i])) {
                    out.putNextEntry(new ZipEntry(path + srcFiles[i].getName()));
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.closeEntry();
                }
            }
        }
    }

    public static void unZipFiles(File zipPath, File descDir) {
        // A null relative path extracts every entry.
        unZipFiles(zipPath, null, descDir);
    }

    public static void unZipFiles(File zipPath, String relativePath, File descDir) {
        unZipFiles(zipPath, relativePath, descDir.getAbsolutePath());
    }
    /**
     * 解压文件到指定目录
     *
     * @param descDir
     *            指定目录
     */
    private static void unZipFiles(File zipFile, String relativePath, String descDir) {

        if (zipFile == null || !zipFile.exists()) {
            throw new IllegalArgumentException("无效的解压文件");
        }
        // 创建解压目标目录
        File pathFile = new File(descDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }

        try (ZipFile zip = new ZipFile(zipFile, Charset.forName("GBK"))) {
            String descPath = pathFile.getCanonicalPath();
            for (Enumeration<?> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                // With a relative path, other entries are skipped: app/ keeps app/lib/x.jar and
                // drops conf.xml.
                if (StringUtils.isNotBlank(relativePath) && !zipEntryName.startsWith(relativePath)) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // 指定解压后的文件夹+当前zip文件的名称
                    descDir = descDir.replace('\\', '/');
                    if (!descDir.endsWith("/")) {
                        descDir += "/";
                    }

                    String outPath = (descDir + zipEntryName).replace('\\', '/');
                    // 如果指定了相对路径，则去除相对路径
                    if (StringUtils.isNotBlank(relativePath) && zipEntryName.startsWith(relativePath)) {
                        // Strips the prefix, so with target /tmp/out the entry app/lib/x.jar is
                        // written to /tmp/out/lib/x.jar.
                        outPath = (descDir + zipEntryName.substring(relativePath.length())).replace('\\', '/');
                    }

                    // 如果指定相对路径的文件，则直接解压到当前目录下
                    if (StringUtils.isNotBlank(relativePath) && relativePath.equals(zipEntryName)) {
                        // When the prefix names one entry exactly, e.g. app/conf.xml, it goes to
                        // /tmp/out/conf.xml; a folder entry is rejected here.
                        if (entry.isDirectory()) {
                            throw new IllegalArgumentException("Zip解压指定的相对路径不允许为目录");
                        }
                        outPath = (descDir + zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1)).replace('\\', '/');
                    }

                    // 解压路径不允许超出目标目录
                    String outCanonicalPath = new File(outPath).getCanonicalPath();
                    // The resolved path must be the target or lie beneath it, so a name like
                    // ../x.txt aborts extraction; files already written remain.
                    if (!outCanonicalPath.equals(descPath) && !outCanonicalPath.startsWith(descPath + File.separator)) {
                        throw new IllegalArgumentException(String.format("Zip文件条目路径超出解压目录：%s", zipEntryName));
                    }

                    // 判断路径是否存在,不存在则创建文件路径
                    File file = new File(outPath.substring(0, outPath.lastIndexOf('/')));
                    // The parent is everything before the last slash; for a folder entry such as
                    // lib/ that is the folder itself, created here.
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // 判断文件全路径是否为文件夹,如果是则跳过,不需要解压
                    if (new File(outPath).isDirectory()) {
                        // A folder entry now exists as a directory and is skipped.
                        continue;
                    }
                    // 写出文件内容
                    try (OutputStream out = new FileOutputStream(outPath)) {
                        // Existing files are overwritten, since FileOutputStream truncates by
                        // default.
                        byte[] bytes = new byte[1024];
                        int length = -1;
                        while ((length = in.read(bytes)) > 0) {
                            out.write(bytes, 0, length);
                        }
                    }
                }

            }
        } catch (IOException e) {
            // The IllegalArgumentException checks above are not caught here and propagate
            // unchanged after the archive is closed.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解压文件错误：%s", zipFile.getAbsolutePath()), e);
        }

    }
}
