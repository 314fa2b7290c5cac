package com.calvito.tools.util;

import dravedor.erp.framework.exception.ERPException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * AES加解密，密钥为64位十六进制文本（256位）
 */
public abstract class AESUtils {

	public static byte[] encrypt(byte[] data, String hexKey) {
		return doFinal(Cipher.ENCRYPT_MODE, data, hexKey);
	}

	public static byte[] decrypt(byte[] data, String hexKey) {
		return doFinal(Cipher.DECRYPT_MODE, data, hexKey);
	}

	private static byte[] doFinal(int mode, byte[] data, String hexKey) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(Hex.decodeHex(hexKey.toCharArray()), "AES"));
			return cipher.doFinal(data);
		} catch (DecoderException e) {
			throw new ERPException("AES密钥格式错误", e);
		} catch (Exception e) {
			throw new ERPException(mode == Cipher.ENCRYPT_MODE ? "AES加密失败" : "AES解密失败", e);
		}
	}
}
