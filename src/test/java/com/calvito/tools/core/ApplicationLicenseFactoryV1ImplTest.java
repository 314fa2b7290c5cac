/*
 * Checks that a V1 license from ApplicationLicenseFactoryV1Impl is Base64 of an XML element whose
 * signature covers its other fields. That signature verifies with the matching DSA public key and
 * fails with any other key, and signing with a key that is not a private key is refused.
 */
package com.calvito.tools.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.tools.util.DSAUtils;

import dravedor.erp.framework.exception.ERPException;

import java.security.KeyPairGenerator;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class ApplicationLicenseFactoryV1ImplTest {

	@Test
	void licenseSignatureVerifiesWithTheMatchingPublicKeyOnly() throws Exception {
		String license = new ApplicationLicenseFactoryV1Impl().createLicense("demo", "演示客户", new Date(0), new Date(), TestSupport.privateKey());

		Element element = DocumentHelper.parseText(new String(Base64.decodeBase64(license), "UTF-8")).getRootElement();
		assertEquals("demo", element.elementText("licensedApplication"));
		assertEquals("V1.0", element.elementText("licenseVersion"));
		// Rebuilds the signed text from the license fields in a fixed order, as name=value pairs
		// joined by &, ending with licenseVersion=V1.0.
		String signed = String.format("licensedApplication=%s&licensedCustomer=%s&startDate=%s&expiringDate=%s&signingDate=%s&licenseVersion=V1.0",
				element.elementText("licensedApplication"), element.elementText("licensedCustomer"), element.elementText("startDate"),
				element.elementText("expiringDate"), element.elementText("signingDate"));
		// The signature covers the bytes of the SHA-512 hex string, not the text itself.
		byte[] data = DigestUtils.sha512Hex(signed).getBytes();
		assertTrue(DSAUtils.verify(data, TestSupport.publicKey(), element.elementText("signature")));
		// A freshly generated 1024-bit DSA pair supplies an unrelated public key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		String otherKey = Base64.encodeBase64String(generator.generateKeyPair().getPublic().getEncoded());
		assertFalse(DSAUtils.verify(data, otherKey, element.elementText("signature")));
	}

	@Test
	void aKeyThatIsNoPrivateKeyIsRefused() {
		// The public key is passed where the private key belongs.
		ERPException e = assertThrows(ERPException.class,
				() -> new ApplicationLicenseFactoryV1Impl().createLicense("demo", "演示客户", new Date(), new Date(), TestSupport.publicKey()));
		assertTrue(e.getMessage().contains("构造应用授权错误"));
	}
}
