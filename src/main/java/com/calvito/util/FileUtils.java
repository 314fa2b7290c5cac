/*
 * Extends commons-io FileUtils with UUID-named temporary directories under java.io.tmpdir/calvito,
 * and wipes that root once when the class is first loaded.
 */
package com.calvito.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileUtils extends org.apache.commons.io.FileUtils {
    static {
        // 清除上次临时文件
        File rootTempDir = FileUtils.getRootTempDir();
        // Runs once per class load, so directories left by an earlier run are removed; deletion
        // errors are ignored, and mkdirs in createTempDir recreates the root later.
        if (rootTempDir.exists()) {
            try {
                FileUtils.deleteDirectory(rootTempDir);
            } catch (IOException e) {}
        }
    }


    public static File createTempDir() {
        return createTempDir(null);
    }

    public static File createTempDir(File parentDir) {
        File dir;
        if (parentDir == null) {
            dir = new File(getRootTempDir(), UUID.randomUUID().toString());
        } else {
            dir = new File(parentDir, UUID.randomUUID().toString());
        }
        dir.mkdirs();
        // A directory is only deleted at JVM exit if it is empty by then, so callers must remove
        // its contents.
        dir.deleteOnExit();
        return dir;
    }

    public static File getRootTempDir() {
        return new File(System.getProperty("java.io.tmpdir"), "calvito");
    }
}
