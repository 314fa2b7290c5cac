/*
 * Boots a platform home, installs two applications, disables one and deletes the deployed web apps
 * folder, then boots the same home again to check that startup brings back the stored state. It
 * then alters first one package's bytes and then the registry's last licenseKey element, booting
 * after each change, to check that altered entries are refused while untouched ones still load.
 * Every boot reuses the same home, so the steps must run in this order.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ApplicationRestartTest {

	@AfterAll
	static void stop() throws Exception {
		// Stops the server started by the last TestSupport.boot call.
		DravedorServer.stop();
	}

	/**
	 * Fetched anew on every use so each call sees whatever the container holds after the latest
	 * boot.
	 */
	private static ApplicationManager manager() {
		return ObjectContainer.getInstance(ApplicationManager.class);
	}

	@Test
	void afterARestartEnabledApplicationsRunAgainAndDisabledOnesDoNot() throws Exception {
		File home = TestSupport.newHome("");
		File packages = Files.createTempDirectory("packages").toFile();
		TestSupport.boot(home);
		manager().installApplication(TestSupport.gpk(packages, "crm", "1.0", 30, TestSupport.demoEntities("crm")), null);
		manager().installApplication(TestSupport.gpk(packages, "hr", "1.0", 30, TestSupport.demoEntities("hr")), null);
		manager().disableApplication("hr");
		// Removing the deployed apps folder lets the later index.html check show that the reboot
		// deploys crm again from its package.
		FileUtils.deleteDirectory(new File(home, "Project/Client/DravedorERP/apps"));

		TestSupport.boot(home);
		assertTrue(ObjectContainer.getInstance(SolutionDefinitionManager.class) instanceof ApplicationDefinitionManagerImpl);
		assertTrue(ObjectContainer.getInstance(SolutionDefinitionManager.class).haveSolutions());
		assertTrue(manager().getApplication("crm").isRuning());
		assertNotNull(ClassUtils.loadClass("crm.layers.app.classes.CL0001"));
		assertTrue(new File(home, "Project/Client/DravedorERP/apps/crm/index.html").isFile());
		// hr stays stopped because its disabled state survived the reboot.
		assertFalse(manager().getApplication("hr").isRuning());

		// a package or a registry entry changed by hand is refused outside debug mode; an untouched one still loads
		manager().enableApplication("hr");
		File crmPackage = new File(home, "Solutions/crm.gpk");
		byte[] bytes = FileUtils.readFileToByteArray(crmPackage);
		// Flips the lowest bit of the middle byte, for example byte 500 of a 1000-byte package.
		bytes[bytes.length / 2] ^= 1;
		FileUtils.writeByteArrayToFile(crmPackage, bytes);
		TestSupport.boot(home);
		ERPException refused = assertThrows(ERPException.class, () -> ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication("crm"));
		assertTrue(refused.getMessage().contains("注册信息无效"), refused.getMessage());
		// After crm is refused, one application is listed: hr, which was enabled before this boot.
		assertEquals(1, manager().getApplicationList().size());
		assertTrue(manager().getApplication("hr").isRuning());

		File registry = new File(home, "Solutions/ApplicationRegistry");
		String text = FileUtils.readFileToString(registry, "UTF-8");
		// lastIndexOf takes the final licenseKey element, the second installed application's
		// entry; the pattern matches both the self-closing and the empty-pair form.
		int hr = text.lastIndexOf("<licenseKey");
		FileUtils.write(registry, text.substring(0, hr) + text.substring(hr).replaceFirst("<licenseKey\\s*/>|<licenseKey></licenseKey>", "<licenseKey>HANDMADE</licenseKey>"), "UTF-8");
		TestSupport.boot(home);
		// With crm's package and hr's registry entry both altered, this boot lists no application
		// at all.
		assertTrue(manager().getApplicationList().isEmpty());
	}
}
