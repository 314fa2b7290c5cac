/*
 * Signs and verifies data with DSA over SHA-1; keys and signatures travel as Base64 text, with
 * private keys in PKCS#8 and public keys in X.509 encoding.
 */
package com.calvito.tools.util;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DSA数字签名，公钥为Base64编码的X.509格式，私钥为Base64编码的PKCS#8格式
 */
public abstract class DSAUtils {
	private static final String ALGORITHM = "DSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	public static String sign(byte[] data, String privateKey) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		// The key string is decoded and parsed on every call; a malformed key surfaces as an
		// exception to the caller.
		signature.initSign(KeyFactory.getInstance(ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey))));
		signature.update(data);
		return Base64.encodeBase64String(signature.sign());
	}

	public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(KeyFactory.getInstance(ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
		signature.update(data);
		// The signature is decoded from Base64, matching what sign returns.
		return signature.verify(Base64.decodeBase64(sign));
	}
}
