/*
 * Boots once with two installed demo applications, auth and authx, then reads auth's menus,
 * stand-alone menu items and forms through ApplicationAuthorityService. The checks show that
 * results are limited to the named application and that an unknown application is refused. Results
 * come back either as JSON text, parsed with fastjson, or as maps.
 */
package com.calvito.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationAuthorityServiceTest {

	@BeforeAll
	static void boot() throws Exception {
		TestSupport.boot(TestSupport.newHome(""));
		File packages = Files.createTempDirectory("packages").toFile();
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		manager.installApplication(TestSupport.gpk(packages, "auth", "1.0", 30, TestSupport.demoEntities("auth")), null);
		// The second application lets the test show that auth's results leave out authx's menu
		// items.
		manager.installApplication(TestSupport.gpk(packages, "authx", "1.0", 30, TestSupport.demoEntities("authx")), null);
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	private static ApplicationAuthorityService service() {
		return ObjectContainer.getInstance(ApplicationAuthorityService.class);
	}

	@Test
	void menusMenuItemsAndFormsOfAnApplication() {
		JSONObject mainMenu = JSON.parseObject(service().loadApplicationMainMenu("auth"));
		assertEquals("auth.MN0001", mainMenu.getString("id"));
		assertEquals("客户", mainMenu.getJSONArray("menuItems").getJSONObject(0).getString("label"));

		JSONObject menuItems = JSON.parseObject(service().loadApplicationSeparateMenuItem("auth"));
		// Keyed by menu item id; this object uses a capitalised Label key, while the main menu
		// uses label.
		assertEquals("客户", menuItems.getJSONObject("auth.MI0001").getString("Label"));
		assertEquals("独立", menuItems.getJSONObject("auth.MI0002").getString("Label"));
		assertFalse(menuItems.containsKey("authx.MI0001"));

		// Only MI0002 is stand-alone; an unknown application yields an empty list here rather than
		// the error that loadApplicationSeparateMenuItem raises below.
		assertEquals(Collections.singletonList("auth.MI0002"), service().getStandAloneMenuItems("auth"));
		assertTrue(service().getStandAloneMenuItems("nothing").isEmpty());

		// The map holds the form XML and a map from item ids to their property; item fi2 carries
		// save.
		Map<String, Object> form = service().loadApplicationForm("auth", "auth.FM0001");
		assertTrue(((String) form.get("formXML")).contains("<FormDesign>"));
		assertEquals("save", ((Map<?, ?>) form.get("mapItemProperty")).get("fi2"));
	}

	@Test
	void anUnknownApplicationIsRefused() {
		ERPException e = assertThrows(ERPException.class, () -> service().loadApplicationSeparateMenuItem("nothing"));
		assertTrue(e.getMessage().contains("nothing"), e.getMessage());
		// Form loading is refused for an unknown application even when the form id exists.
		assertThrows(ERPException.class, () -> service().loadApplicationForm("nothing", "auth.FM0001"));
	}
}
