/*
 * Builds a small unsigned package, a zip of Application.xml, demo.app and webpage.zip, signs it
 * with ApplicationSignatureDSAImpl and the test key pair, and inspects the result. Both binaries
 * are encrypted with a key derived from id, name and version, a logo is added, and the descriptor
 * gains freeDay and extended properties. verify passes with the test key only. The zip is then
 * rewritten once with a flipped byte and once with an edited descriptor, and verification must
 * fail each time; a package whose version differs from the requested one is refused.
 */
package com.calvito.tools.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.tools.util.AESUtils;

import dravedor.erp.framework.exception.ERPException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class ApplicationSignatureTest {
	/**
	 * Known plain contents let decryption be compared byte for byte.
	 */
	private static final byte[] APP = "app-binary".getBytes();
	private static final byte[] WEBPAGE = "webpage-binary".getBytes();

	/**
	 * The version is written into the descriptor so the mismatch test can make it differ from the
	 * one passed to signature().
	 */
	private File unsignedPackage(String version) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("Application.xml", TestSupport.bytes("<application><id>demo</id><version>" + version + "</version></application>"));
		entries.put("demo.app", APP);
		entries.put("webpage.zip", WEBPAGE);
		File file = new File(Files.createTempDirectory("sign").toFile(), "demo.gpk");
		FileUtils.writeByteArrayToFile(file, TestSupport.zip(entries));
		return file;
	}

	/**
	 * Reads one entry's bytes; try-with-resources closes the zip before returning.
	 */
	private static byte[] entry(File file, String name) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			return IOUtils.toByteArray(zip.getInputStream(zip.getEntry(name)));
		}
	}

	@Test
	void signedPackageIsEncryptedWithDefaultLogoAndVerifiesUntilChanged() throws Exception {
		File file = unsignedPackage("1.0");
		ApplicationSignature signature = new ApplicationSignatureDSAImpl(TestSupport.publicKey());
		signature.signature("demo", "演示应用", "1.0", false, 30, null, Collections.singletonMap("vendor", "calvito"), file, TestSupport.privateKey());

		// The AES key is the SHA-256 hex of the MD5 hex of "id&name&version".
		String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex("demo&演示应用&1.0"));
		assertArrayEquals(APP, AESUtils.decrypt(entry(file, "demo.app"), secretKey));
		assertArrayEquals(WEBPAGE, AESUtils.decrypt(entry(file, "webpage.zip"), secretKey));
		File again = unsignedPackage("1.0");
		signature.signature("demo", "演示应用", "1.0", false, 30, null, Collections.singletonMap("vendor", "calvito"), again, TestSupport.privateKey());
		// Two packages with the same content and key must still encrypt differently.
		assertFalse(Arrays.equals(entry(file, "demo.app"), entry(again, "demo.app")), "each encryption takes a new IV");
		// The unsigned package had no logo.png entry, so the signed one carries a default image
		// 100 pixels wide.
		BufferedImage logo = ImageIO.read(new ByteArrayInputStream(entry(file, "logo.png")));
		assertEquals(100, logo.getWidth());
		Element descriptor = DocumentHelper.parseText(new String(entry(file, "Application.xml"), "UTF-8")).getRootElement();
		assertEquals("30", descriptor.elementText("freeDay"));
		assertEquals("calvito", descriptor.element("extendProperties").element("property").getText());
		assertTrue(signature.verify(file));
		// The no-argument constructor uses its own key, which cannot verify a signature made with
		// the test key.
		assertFalse(new ApplicationSignatureDSAImpl().verify(file), "the vendor key does not verify the test's signature");

		// one byte of the package changed
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// Copies the four named entries so the zip can be rebuilt with a single change.
		for (String name : new String[] { "Application.xml", "demo.app", "webpage.zip", "logo.png" }) {
			entries.put(name, entry(file, name));
		}
		// Flips the low bit of webpage.zip's first byte.
		entries.get("webpage.zip")[0] ^= 1;
		FileUtils.writeByteArrayToFile(file, TestSupport.zip(entries));
		assertFalse(signature.verify(file));

		// the descriptor changed
		entries.get("webpage.zip")[0] ^= 1;
		// The flip above is undone first, so raising freeDay from 30 to 3000 is the only change.
		entries.put("Application.xml", TestSupport.bytes(new String(entries.get("Application.xml"), "UTF-8").replace("<freeDay>30<", "<freeDay>3000<")));
		FileUtils.writeByteArrayToFile(file, TestSupport.zip(entries));
		assertFalse(signature.verify(file));
	}

	@Test
	void signingRefusesAPackageOfAnotherVersion() throws Exception {
		File file = unsignedPackage("2.0");
		ERPException e = assertThrows(ERPException.class, () -> new ApplicationSignatureDSAImpl(TestSupport.publicKey())
				.signature("demo", "演示应用", "1.0", false, 30, null, null, file, TestSupport.privateKey()));
		assertTrue(e.getMessage().contains("版本不匹配"), e.getMessage());
	}
}
