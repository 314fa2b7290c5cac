/*
 * Encrypts and decrypts byte arrays with AES in GCM mode under a key given as hex text. Both
 * public methods go through one private method, which picks the IV, runs the cipher and wraps
 * every failure in ERPException. Ciphertext is laid out as the 12-byte IV followed by the cipher
 * output.
 */
package com.calvito.tools.util;

import dravedor.erp.framework.exception.ERPException;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;

/**
 * AES/GCM加解密，密钥为64位十六进制文本（256位），密文以12字节随机IV开头
 */
public abstract class AESUtils {

	/**
	 * Length in bytes of the random IV that leads each ciphertext.
	 */
	private static final int IV_LENGTH = 12;

	public static byte[] encrypt(byte[] data, String hexKey) {
		return doFinal(Cipher.ENCRYPT_MODE, data, hexKey);
	}

	public static byte[] decrypt(byte[] data, String hexKey) {
		return doFinal(Cipher.DECRYPT_MODE, data, hexKey);
	}

	private static byte[] doFinal(int mode, byte[] data, String hexKey) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			if (mode == Cipher.ENCRYPT_MODE) {
				new SecureRandom().nextBytes(iv);
			} else {
				// Decryption takes its IV from the first 12 bytes; input shorter than that throws
				// here and surfaces as the decryption-failure message.
				System.arraycopy(data, 0, iv, 0, IV_LENGTH);
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Odd-length or non-hex key text fails decoding and gets the key-format message; a
			// decoded key of a length AES rejects falls to the generic failure.
			cipher.init(mode, new SecretKeySpec(Hex.decodeHex(hexKey.toCharArray()), "AES"), new GCMParameterSpec(128, iv));
			if (mode == Cipher.ENCRYPT_MODE) {
				// The output is IV, ciphertext and 128-bit tag, so a 5-byte input gives 12 + 5 +
				// 16 = 33 bytes.
				return ArrayUtils.addAll(iv, cipher.doFinal(data));
			}
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (DecoderException e) {
			throw new ERPException("AES密钥格式错误", e);
		} catch (Exception e) {
			throw new ERPException(mode == Cipher.ENCRYPT_MODE ? "AES加密失败" : "AES解密失败", e);
		}
	}
}
