/*
 * Tests the application manager's install, list, enable and disable, license, uninstall and
 * daily-check paths. It runs against a platform booted once for the class in a fresh home. Each
 * test installs under its own id, so the shared server and data areas carry state across tests
 * without clashing, whatever order JUnit picks. Helpers fetch the manager from the container on
 * each use and read a data area's database file straight from disk.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.Application;
import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationLifecycleTest {
	private static File home;
	private static File packages;

	@BeforeAll
	static void boot() throws Exception {
		// No extra Config.xml sections.
		home = TestSupport.newHome("");
		packages = Files.createTempDirectory("packages").toFile();
		TestSupport.boot(home);
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	static ApplicationManager manager() {
		return ObjectContainer.getInstance(ApplicationManager.class);
	}

	/**
	 * Builds a 1.0 package with a 30-day trial and the demo entities, and returns
	 * installApplication's result, which the first test expects to be the id.
	 */
	static String install(String id) throws Exception {
		return manager().installApplication(TestSupport.gpk(packages, id, "1.0", 30, TestSupport.demoEntities(id)), null);
	}

	static String database(String dataArea) throws Exception {
		File file = new File(home, "DataAreas/" + dataArea + ".xml");
		// A missing database file reads as "", so contains() checks fail instead of throwing.
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
	}

	@Test
	void installRegistersKeepsMergesStartsAndUnpacksATrialPackage() throws Exception {
		assertEquals("shop", install("shop"));

		assertTrue(ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered("shop"));
		// The package is kept under Solutions, and both data areas get the table.
		assertTrue(new File(home, "Solutions/shop.gpk").isFile());
		assertTrue(database("dat").contains("id=\"shop.TB0001\""));
		assertTrue(database("demo").contains("id=\"shop.TB0001\""));
		assertTrue(manager().getApplication("shop").isRuning());
		assertNotNull(ClassUtils.loadClass("shop.layers.app.classes.CL0001"));
		// The page zip is unpacked into a folder named after the id under apps.
		assertEquals("<html>shop 1.0</html>", FileUtils.readFileToString(new File(home, "Project/Client/DravedorERP/apps/shop/index.html"), "UTF-8"));

		// A second install of the same id is refused with a message containing "已安装".
		ERPException twice = assertThrows(ERPException.class, () -> install("shop"));
		assertTrue(twice.getMessage().contains("已安装"), twice.getMessage());
	}

	@Test
	void installRefusesABadSignatureAMissingBaseReferenceAndPagesOutsideTheirFolder() throws Exception {
		File tampered = TestSupport.gpk(packages, "bad", "1.0", 30, TestSupport.demoEntities("bad"));
		byte[] data = FileUtils.readFileToByteArray(tampered);
		try (ZipFile zip = new ZipFile(tampered)) {
			// Finds the stored bytes of the logo.png entry in the package file and flips the
			// lowest bit of their middle byte, so the signed content changes after signing.
			byte[] logo = IOUtils.toByteArray(zip.getInputStream(zip.getEntry("logo.png")));
			int at = indexOf(data, logo);
			data[at + logo.length / 2] ^= 1;
		}
		FileUtils.writeByteArrayToFile(tampered, data);
		ERPException signature = assertThrows(ERPException.class, () -> manager().installApplication(tampered, null));
		assertTrue(signature.getMessage().contains("签名错误"), signature.getMessage());

		// The table extends DT1001, an id this test never supplies, so the install fails naming it
		// and the id stays unregistered.
		File missing = TestSupport.gpk(packages, "lost", "1.0", 30, "<Table id='lost.TB0001' name='lost.Item'><Properties>"
				+ "<Property refentityid='DT1001'><Name>Extends</Name><Value>Code</Value></Property></Properties></Table>");
		ERPException reference = assertThrows(ERPException.class, () -> manager().installApplication(missing, null));
		assertTrue(reference.getMessage().contains("不兼容") && reference.getMessage().contains("DT1001"), reference.getMessage());
		assertFalse(ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered("lost"));

		// The only page entry climbs two folders up; install completes, but the application is
		// left stopped and no page.html appears above apps.
		File outside = TestSupport.gpk(packages, "page", "1.0", 30, Collections.singletonMap("page/../../page.html", TestSupport.bytes("<html/>")),
				TestSupport.demoEntities("page"));
		manager().installApplication(outside, null);
		assertFalse(manager().getApplication("page").isRuning());
		assertFalse(new File(home, "Project/Client/DravedorERP/page.html").exists());
	}

	@Test
	void listAndGetGiveTheRegistryEntriesWithTheirPackageDetails() throws Exception {
		install("crm");
		// Picks crm from the full list, which also holds applications other tests installed.
		Application application = manager().getApplicationList().stream().filter(a -> "crm".equals(a.getId())).findFirst().get();
		assertEquals("演示应用", application.getName());
		assertEquals("1.0", application.getVersion());
		assertEquals(Application.Type.Local, application.getType());
		assertEquals(Application.State.Enable, application.getStatus());
		assertEquals(30, application.getFreeDay());
		// The extended property is the map passed to the signature in TestSupport.gpk().
		assertEquals("calvito", application.getExtendProperties().get("vendor"));
		assertNotNull(application.getInstallDate());
		try (ZipFile zip = new ZipFile(new File(home, "Solutions/crm.gpk"))) {
			// The icon reported is the logo.png entry of the kept package.
			assertArrayEquals(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("logo.png"))), application.getIconImage());
		}
		assertTrue(application.isRuning());
		assertFalse(application.hasExtension());
		assertTrue(application.getPlugins().isEmpty());
		ERPException unknown = assertThrows(ERPException.class, () -> manager().getApplication("nothing"));
		assertTrue(unknown.getMessage().contains("未发现"), unknown.getMessage());
	}

	@Test
	void disableStopsAndMarksEnableMarksAndStarts() throws Exception {
		install("hr");
		manager().disableApplication("hr");
		assertEquals(Application.State.Disable, manager().getApplication("hr").getStatus());
		assertFalse(manager().getApplication("hr").isRuning());

		manager().enableApplication("hr");
		assertEquals(Application.State.Enable, manager().getApplication("hr").getStatus());
		assertTrue(manager().getApplication("hr").isRuning());
	}

	@Test
	void changeLicenseKeyChecksStoresAndStartsAnEnabledStoppedApplication() throws Exception {
		install("pay");
		// A license for the test customer running one year: 86,400,000 ms per day times 365,
		// signed with the test's private key.
		String license = new com.calvito.tools.core.ApplicationLicenseFactoryV1Impl().createLicense("pay", TestSupport.CUSTOMER,
				new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 86400000L * 365), TestSupport.privateKey());
		// The manager refuses it, and the registry keeps an empty key.
		assertThrows(com.calvito.license.LicenseException.class, () -> manager().changeLicenseKey("pay", license));
		assertTrue(ObjectContainer.getInstance(ApplicationRegistry.class).getLicenseKey("pay").isEmpty());

		// Unloads the solution directly so the application is enabled but stopped; an empty key
		// change then starts it again.
		ObjectContainer.getInstance(dravedor.erp.framework.core.SolutionLoader.class).unloadSolution("pay");
		manager().changeLicenseKey("pay", "");
		assertTrue(manager().getApplication("pay").isRuning());

		// Once disabled, the same change leaves it stopped.
		manager().disableApplication("pay");
		manager().changeLicenseKey("pay", "");
		assertFalse(manager().getApplication("pay").isRuning());
	}

	@Test
	void uninstallStopsDropsRemovesAndUnregisters() throws Exception {
		install("old");
		manager().uninstallApplication("old");

		assertFalse(ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered("old"));
		assertFalse(ObjectContainer.getInstance(dravedor.erp.framework.core.solution.SolutionDefinitionManager.class).solutionExists("old"));
		assertFalse(database("dat").contains("old.TB0001"));
		assertFalse(database("demo").contains("old.TB0001"));
		assertFalse(new File(home, "Solutions/old.gpk").exists());
		assertThrows(ERPException.class, () -> manager().uninstallApplication("old"));
	}

	@Test
	void dailyCheckStopsARunningApplicationWhoseLicenseFails() throws Exception {
		install("mes");
		// Stores a key through the registry directly, past the manager's checks, so only the daily
		// check meets it.
		ObjectContainer.getInstance(ApplicationRegistry.class).changeLicenseKey("mes", "bm90IHhtbA==");
		// Builds the first anonymous class of ApplicationManagerImpl through its first declared
		// constructor, passing the manager, and runs it as a TimerTask at once instead of waiting
		// for a timer.
		Object dailyCheck = Class.forName(ApplicationManagerImpl.class.getName() + "$1").getDeclaredConstructors()[0].newInstance(manager());
		((java.util.TimerTask) dailyCheck).run();
		assertFalse(manager().getApplication("mes").isRuning());
	}

	private static int indexOf(byte[] data, byte[] part) {
		// Naive search for the first index where part occurs in data, else -1; a part longer than
		// data gives -1 without entering the loop.
		outer: for (int i = 0; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
