/*
 * Tests the application manager's plugin, extension and update handling on a platform booted once
 * for the class in a fresh home. Each test installs its own demo application and builds packages
 * in new temporary folders. It checks the results through the field counts of tables in both data
 * areas' database files, the files kept under the home, and what the manager reports. The update
 * tests also check that a refused update leaves tables, files and the version as they were.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationPackagesTest {
	private static File home;
	private static File packages;

	@BeforeAll
	static void boot() throws Exception {
		home = TestSupport.newHome("");
		packages = Files.createTempDirectory("packages").toFile();
		TestSupport.boot(home);
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	private static ApplicationManager manager() {
		return ObjectContainer.getInstance(ApplicationManager.class);
	}

	private static void install(String id) throws Exception {
		manager().installApplication(TestSupport.gpk(packages, id, "1.0", 30, TestSupport.demoEntities(id)), null);
	}

	/**
	 * A new folder per call, so packages with the same file name don't overwrite each other.
	 */
	private static File dir() throws Exception {
		return Files.createTempDirectory("package").toFile();
	}

	/** The number of fields of the table in each data area's database, none where the table is absent. */
	private static String fields(String tableId) {
		// For example "dat:1;demo:1;" when each data area's table has one field, or "dat:;demo:;"
		// when the table or the database file is missing; areas always come in this order.
		StringBuilder fields = new StringBuilder();
		for (String dataArea : new String[] { "dat", "demo" }) {
			File database = new File(home, "DataAreas/" + dataArea + ".xml");
			// Looks the table up by id among the root's direct Table children.
			Element table = database.exists() ? (Element) FileUtils.readFileToDocument(database).getRootElement()
					.selectSingleNode("./Table[@id='" + tableId + "']") : null;
			fields.append(dataArea).append(':').append(table == null ? "" : table.selectNodes("./Fields/TableField").size()).append(';');
		}
		return fields.toString();
	}

	@Test
	void installPluginMergesItsTablePlacesItsFileAndRestartsTheApplication() throws Exception {
		install("p1");
		// Plugin p1x names p1 as its application and brings one table with one field.
		manager().installApplicationPlugin("p1", TestSupport.plugin(dir(), "p1", "p1x", TestSupport.table("p1x.TB0001", "p1x.Extra", "note")));

		assertEquals("dat:1;demo:1;", fields("p1x.TB0001"));
		// Plugins are kept per application as SolutionPlugins/<appId>/<name>.plugin.
		assertTrue(new File(home, "SolutionPlugins/p1/p1x.plugin").isFile());
		assertEquals(Collections.singletonList("p1x"), manager().getApplication("p1").getPlugins());
		assertTrue(manager().getApplication("p1").isRuning());

		// This plugin names the application "other", so installing it into p1 is refused with
		// "不匹配".
		File foreign = TestSupport.plugin(dir(), "other", "p1y", TestSupport.table("p1y.TB0001", "p1y.Extra", "note"));
		ERPException e = assertThrows(ERPException.class, () -> manager().installApplicationPlugin("p1", foreign));
		assertTrue(e.getMessage().contains("不匹配"), e.getMessage());
	}

	@Test
	void uninstallPluginDropsItsTableAndRemovesItsFile() throws Exception {
		install("p2");
		manager().installApplicationPlugin("p2", TestSupport.plugin(dir(), "p2", "p2x", TestSupport.table("p2x.TB0001", "p2x.Extra", "note")));
		manager().uninstallApplicationPlugin("p2", "p2x");

		assertEquals("dat:;demo:;", fields("p2x.TB0001"));
		assertFalse(new File(home, "SolutionPlugins/p2/p2x.plugin").exists());
		assertTrue(manager().getApplication("p2").getPlugins().isEmpty());
		assertTrue(manager().getApplication("p2").isRuning());
		// A second uninstall of the same plugin fails because its file is gone ("文件缺失").
		ERPException e = assertThrows(ERPException.class, () -> manager().uninstallApplicationPlugin("p2", "p2x"));
		assertTrue(e.getMessage().contains("文件缺失"), e.getMessage());
	}

	@Test
	void installExtensionMakesTheLayerMergesItsTableAndPlacesItsFile() throws Exception {
		install("e1");
		// Without the binary/lib/ folder entry the extension is refused with "结构错误".
		ERPException e = assertThrows(ERPException.class, () -> manager().installApplicationExtension("e1",
				TestSupport.extension(dir(), "e1", false, TestSupport.table("e1.TB0009", "e1.ExtTable", "flag"))));
		assertTrue(e.getMessage().contains("结构错误"), e.getMessage());

		manager().installApplicationExtension("e1", TestSupport.extension(dir(), "e1", true, TestSupport.table("e1.TB0009", "e1.ExtTable", "flag")));
		// Installing the extension makes the layer "ext" exist.
		assertTrue(ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("ext"));
		assertEquals("dat:1;demo:1;", fields("e1.TB0009"));
		assertTrue(new File(home, "SolutionExtensions/e1.app.ext").isFile());
		assertTrue(manager().getApplication("e1").hasExtension());
	}

	@Test
	void uninstallExtensionDropsItsTableAndRemovesItsFile() throws Exception {
		install("e2");
		manager().installApplicationExtension("e2", TestSupport.extension(dir(), "e2", true, TestSupport.table("e2.TB0009", "e2.ExtTable", "flag")));
		manager().uninstallApplicationExtension("e2");

		assertEquals("dat:;demo:;", fields("e2.TB0009"));
		assertFalse(new File(home, "SolutionExtensions/e2.app.ext").exists());
		assertFalse(manager().getApplication("e2").hasExtension());
	}

	@Test
	void updateApplicationWithPluginAndExtensionMergesReplacesAndRegistersVersion2() throws Exception {
		install("u1");
		// Version 2.0 carries only the class entity and the table, now with the fields code and
		// name.
		File gpk = TestSupport.gpk(dir(), "u1", "2.0", 30, TestSupport.table("u1.TB0001", "u1.Customer", "code", "name"), "<Class id='u1.CL0001' name='DemoJob'/>");
		File plugin = new File(dir(), "u1x-2.plugin");
		// Built in one folder and renamed to another file name; after the update it is still
		// stored as u1x.plugin.
		TestSupport.plugin(dir(), "u1", "u1x", TestSupport.table("u1x.TB0001", "u1x.Extra", "note")).renameTo(plugin);
		// A component data type with street and city, a table whose field addr extends it, and a
		// form item bound to addr.street through that field.
		String[] site = { TestSupport.table("u1.TB0009", "u1.ExtTable", "flag"),
				"<DataType id='u1.DT0001' name='u1.Address' type='Component'><DataTypeArray><DataTypeArrayItem id='street' name='street'/>"
						+ "<DataTypeArrayItem id='city' name='city'/></DataTypeArray></DataType>",
				"<Table id='u1.TB0902' name='u1.Site'><Fields><TableField id='F_addr' name='addr' type='Component'><Properties>"
						+ "<Property refentityid='u1.DT0001'><Name>Extends</Name><Value>u1.Address</Value></Property></Properties></TableField></Fields></Table>",
				"<Form id='u1.FM0902' name='SiteForm'><Properties/><FormDesign><FormItem id='fi1' name='street'><Properties><Property refentityid='u1.TB0902'"
						+ " refinnerid='F_addr'><Name>DataField</Name><Value>addr.street</Value></Property></Properties></FormItem></FormDesign></Form>" };
		File extension = TestSupport.extension(dir(), "u1", true, site);
		String[] unknownItem = site.clone();
		// Binds the form item to addr.zip, an item the data type lacks.
		unknownItem[3] = site[3].replace("addr.street", "addr.zip");
		File wrongItem = TestSupport.extension(dir(), "u1", true, unknownItem);
		// The extension table extends u1.TB0404, which nothing defines.
		File broken = TestSupport.extension(dir(), "u1", true, TestSupport.table("u1.TB0009", "u1.ExtTable", "flag")
				.replace("<Fields>", "<Properties><Property refentityid='u1.TB0404'><Name>Extends</Name><Value>Missing</Value></Property></Properties><Fields>"));
		// Each refused update throws with a cause naming the bad reference. It leaves one field in
		// the table, no extension table, no plugin or extension file, version 1.0 and the
		// application running.
		ERPException incompatible = assertThrows(ERPException.class, () -> manager().updateApplication("u1", gpk, Arrays.asList(plugin), broken));
		assertTrue(incompatible.getMessage().contains("不兼容") && incompatible.getCause().getMessage().contains("u1.TB0404"), incompatible.getMessage());
		ERPException noSuchItem = assertThrows(ERPException.class, () -> manager().updateApplication("u1", gpk, Arrays.asList(plugin), wrongItem));
		assertTrue(noSuchItem.getCause().getMessage().contains("addr.zip"), noSuchItem.getCause().getMessage());
		assertEquals("dat:1;demo:1;", fields("u1.TB0001"));
		assertEquals("dat:;demo:;", fields("u1.TB0009"));
		assertFalse(new File(home, "SolutionExtensions/u1.app.ext").exists() || new File(home, "SolutionPlugins/u1/u1x.plugin").exists());
		assertEquals("1.0", manager().getApplication("u1").getVersion());
		assertTrue(manager().getApplication("u1").isRuning());

		// The same package and plugin with a valid extension now go through.
		manager().updateApplication("u1", gpk, Arrays.asList(plugin), extension);

		// u1.TB0001 now has two fields in each data area, and the plugin and extension tables are
		// merged.
		assertEquals("dat:2;demo:2;", fields("u1.TB0001"));
		assertEquals("dat:1;demo:1;", fields("u1x.TB0001"));
		assertEquals("dat:1;demo:1;", fields("u1.TB0009"));
		assertTrue(new File(home, "SolutionPlugins/u1/u1x.plugin").isFile());
		assertTrue(new File(home, "SolutionExtensions/u1.app.ext").isFile());
		assertEquals("2.0", manager().getApplication("u1").getVersion());
		assertTrue(manager().getApplication("u1").isRuning());

		File another = TestSupport.gpk(dir(), "u9", "2.0", 30, TestSupport.demoEntities("u9"));
		// A package whose id is u9 cannot update u1.
		ERPException mismatch = assertThrows(ERPException.class, () -> manager().updateApplication("u1", another, null, null));
		assertTrue(mismatch.getMessage().contains("不匹配"), mismatch.getMessage());
		// All three inputs null are refused with "更新文件不允许为空".
		ERPException empty = assertThrows(ERPException.class, () -> manager().updateApplication("u1", null, null, null));
		assertTrue(empty.getMessage().contains("更新文件不允许为空"), empty.getMessage());
	}

	@Test
	void deprecatedSinglePackageUpdatesMergeTheChangedTableAndReplaceTheirFile() throws Exception {
		install("u2");
		manager().installApplicationPlugin("u2", TestSupport.plugin(dir(), "u2", "u2x", TestSupport.table("u2x.TB0001", "u2x.Extra", "note")));
		manager().installApplicationExtension("u2", TestSupport.extension(dir(), "u2", true, TestSupport.table("u2.TB0009", "u2.ExtTable", "flag")));

		// The single-package update merges the Customer table's new field and raises the version.
		manager().updateApplication(TestSupport.gpk(dir(), "u2", "2.0", 30, TestSupport.table("u2.TB0001", "u2.Customer", "code", "name")));
		assertEquals("dat:2;demo:2;", fields("u2.TB0001"));
		assertEquals("2.0", manager().getApplication("u2").getVersion());

		// Same plugin name, with one more field, memo.
		File plugin = TestSupport.plugin(dir(), "u2", "u2x", TestSupport.table("u2x.TB0001", "u2x.Extra", "note", "memo"));
		manager().updateApplicationPlugin("u2", plugin);
		assertEquals("dat:2;demo:2;", fields("u2x.TB0001"));
		// Read as ISO-8859-1 so each byte maps to one char and the comparison is byte for byte.
		assertEquals(org.apache.commons.io.FileUtils.readFileToString(plugin, "ISO-8859-1"),
				org.apache.commons.io.FileUtils.readFileToString(new File(home, "SolutionPlugins/u2/u2x.plugin"), "ISO-8859-1"));

		// A second field on the extension table; the application still runs afterwards.
		manager().updateExtension("u2", TestSupport.extension(dir(), "u2", true, TestSupport.table("u2.TB0009", "u2.ExtTable", "flag", "mark")));
		assertEquals("dat:2;demo:2;", fields("u2.TB0009"));
		assertTrue(manager().getApplication("u2").isRuning());
	}
}
