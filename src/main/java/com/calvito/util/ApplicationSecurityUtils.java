/*
 * Derives a per-application key from the id, name and version, then decrypts one file in place by
 * overwriting its bytes with what AESUtils returns.
 */
package com.calvito.util;

import com.calvito.exception.ApplicationException;
import com.calvito.tools.util.AESUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 以applicationId, applicationName, applicationVersion生成秘钥, 解密应用文件
 */
public abstract class ApplicationSecurityUtils {

    public static void decryptFile(String applicationId, String applicationName, String applicationVersion,
                                   File file) {
        try {
            // The key is the SHA-256 hex of the MD5 hex of the joined string: inputs a, b and 1
            // give a&b&1, which is hashed with MD5 and that hex text hashed again.
            String keyPlainText = applicationId + "&" + applicationName + "&" + applicationVersion;
            keyPlainText = DigestUtils.md5Hex(keyPlainText);
            keyPlainText = DigestUtils.sha256Hex(keyPlainText);

            // The first use of FileUtils runs its static block, which deletes the calvito temp
            // root.
            byte[] data = FileUtils.readFileToByteArray(file);
            data = AESUtils.decrypt(data, keyPlainText);
            FileUtils.writeByteArrayToFile(file, data, false);
        } catch (IOException e) {
            throw new ApplicationException(String.format("解密应用文件异常：%s, %s", applicationId, file.getName()));
        }
    }
}
