/*
 * Runs model updates against one shared home that starts with sys and ent layers, an installed
 * application bm whose table fields extend data type DT1001, and a plugin bmx with its own table.
 * updateModel takes a folder of layer files plus application packages. The tests check that a
 * consistent set is written to the data areas, the layer folder and the Solutions folder. They
 * also check that a stray entry, an unknown layer, a missing referenced data type or a data area
 * out of step with the model each raise ERPException. Test order is not fixed, so the test that
 * edits demo.xml restores it in a finally block.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;
import com.calvito.core.BusinessModelManager;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BusinessModelManagerTest {
	/**
	 * The sys layer's data type that every field built by customer() extends; leaving it out of
	 * the sys layer is how the reference test breaks compatibility.
	 */
	private static final String CODE_TYPE = "<DataType id='DT1001' name='Code' type='String'/>";
	/**
	 * Set once in boot and shared by every test.
	 */
	private static File home;

	@BeforeAll
	static void boot() throws Exception {
		home = TestSupport.newHome("");
		FileUtils.writeByteArrayToFile(new File(home, "Layers/layer_sys.lyr"), TestSupport.lyr("sys", CODE_TYPE));
		FileUtils.writeByteArrayToFile(new File(home, "Layers/layer_ent.lyr"), TestSupport.lyr("ent", TestSupport.table("TB4001", "Company", "code")));
		TestSupport.boot(home);
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		// Installed at version 1.0 so the update test can see it move to 2.0.
		manager.installApplication(TestSupport.gpk(dir(), "bm", "1.0", 30, customer("code")), null);
		// The plugin adds table bmx.TB0001, whose data area entry the last test edits.
		manager.installApplicationPlugin("bm", TestSupport.plugin(dir(), "bm", "bmx", TestSupport.table("bmx.TB0001", "bmx.Extra", "note")));
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	/**
	 * A new temp directory per call keeps each layer set and package apart from the others.
	 */
	private static File dir() throws Exception {
		return Files.createTempDirectory("package").toFile();
	}

	/** The application's table, its fields extending the base data type DT1001. */
	private static String customer(String... fields) {
		// For example customer("code", "name") yields one Table with two TableField elements, each
		// carrying an Extends property that refers to DT1001.
		StringBuilder xml = new StringBuilder("<Table id='bm.TB0001' name='bm.Customer'><Fields>");
		for (String field : fields) {
			xml.append("<TableField id='").append(field).append("' name='").append(field).append("' type='String'><Properties>")
					.append("<Property refentityid='DT1001'><Name>Extends</Name><Value>Code</Value></Property></Properties></TableField>");
		}
		return xml.append("</Fields></Table>").toString();
	}

	/**
	 * Builds a full layer set in insertion order: sys (holding sysEntity, or empty when it is
	 * null), obj, iny, and an ent layer that adds TB4002 next to TB4001. Passing null drops
	 * DT1001, so bm's fields can no longer resolve their reference.
	 */
	private static Map<String, byte[]> layers(String sysEntity) throws Exception {
		Map<String, byte[]> layers = new LinkedHashMap<>();
		layers.put("layer_sys.lyr", sysEntity == null ? TestSupport.lyr("sys") : TestSupport.lyr("sys", sysEntity));
		layers.put("layer_obj.lyr", TestSupport.lyr("obj"));
		layers.put("layer_iny.lyr", TestSupport.lyr("iny"));
		layers.put("layer_ent.lyr", TestSupport.lyr("ent", TestSupport.table("TB4001", "Company", "code"), TestSupport.table("TB4002", "Branch", "code")));
		return layers;
	}

	private static BusinessModelManager businessModel() {
		return ObjectContainer.getInstance(BusinessModelManager.class);
	}

	private static String database(String dataArea) throws Exception {
		return FileUtils.readFileToString(new File(home, "DataAreas/" + dataArea + ".xml"), "UTF-8");
	}

	@Test
	void updateModelChecksMergesAndDeploysLayersAndApplication() throws Exception {
		Map<String, byte[]> layers = layers(CODE_TYPE);
		File lyrs = TestSupport.lyrs(dir(), layers);
		File gpk = TestSupport.gpk(dir(), "bm", "2.0", 30, customer("code", "name"));
		businessModel().updateModel(lyrs, Collections.singletonList(gpk), null, null);

		// Both data areas must receive the new TB4002 table and bm's new name field.
		for (String dataArea : new String[] { "dat", "demo" }) {
			assertTrue(database(dataArea).contains("id=\"TB4002\""), dataArea);
			assertTrue(database(dataArea).contains("id=\"name\""), dataArea);
		}
		// The deployed layer and package must match the inputs byte for byte.
		assertArrayEquals(layers.get("layer_ent.lyr"), FileUtils.readFileToByteArray(new File(home, "Layers/layer_ent.lyr")));
		assertArrayEquals(FileUtils.readFileToByteArray(gpk), FileUtils.readFileToByteArray(new File(home, "Solutions/bm.gpk")));
		assertEquals("2.0", ObjectContainer.getInstance(ApplicationManager.class).getApplication("bm").getVersion());
	}

	@Test
	void updateModelRefusesInvalidLayersAndIncompatibleReferences() throws Exception {
		Map<String, byte[]> badEntry = layers(CODE_TYPE);
		// base.lyr holds an ordinary sys layer, so the refusal checked below is tied to the extra
		// entry rather than its content.
		badEntry.put("base.lyr", TestSupport.lyr("sys"));
		ERPException entry = assertThrows(ERPException.class, () -> businessModel().updateModel(TestSupport.lyrs(dir(), badEntry), null, null, null));
		assertTrue(entry.getMessage().contains("不是一个有效的二进制层"), entry.getMessage());

		Map<String, byte[]> badLayer = layers(CODE_TYPE);
		// A layer file named like the others whose layer, abc, is refused; the message must name
		// the file.
		badLayer.put("layer_abc.lyr", TestSupport.lyr("abc"));
		ERPException layer = assertThrows(ERPException.class, () -> businessModel().updateModel(TestSupport.lyrs(dir(), badLayer), null, null, null));
		assertTrue(layer.getMessage().contains("layer_abc.lyr") && layer.getMessage().contains("不是有效的业务对象层"), layer.getMessage());

		// Without DT1001 the outer message is generic, and its cause names the missing type.
		ERPException reference = assertThrows(ERPException.class, () -> businessModel().updateModel(TestSupport.lyrs(dir(), layers(null)), null, null, null));
		assertEquals("升级资源文件与当前运行环境不兼容", reference.getMessage());
		assertTrue(reference.getCause().getMessage().contains("DT1001"), reference.getCause().getMessage());
	}

	@Test
	void updateModelRefusesADataAreaWhoseTableDiffersFromTheModel() throws Exception {
		File database = new File(home, "DataAreas/demo.xml");
		String original = FileUtils.readFileToString(database, "UTF-8");
		// Adds an extra field x to bmx.Extra in demo.xml only, so the stored table no longer
		// matches the model.
		FileUtils.write(database, original.replace("name=\"bmx.Extra\"><Fields>", "name=\"bmx.Extra\"><Fields><TableField id=\"x\" name=\"x\"/>"), "UTF-8");
		try {
			ERPException e = assertThrows(ERPException.class, () -> businessModel().updateModel(TestSupport.lyrs(dir(), layers(CODE_TYPE)), null, null, null));
			assertTrue(e.getMessage().contains("数据结构不一致"), e.getMessage());
			assertTrue(e.getCause().getMessage().contains("bmx.TB0001"), e.getCause().getMessage());
		} finally {
			// Restores the original file so the other tests, whatever order they run in, see an
			// unchanged data area.
			FileUtils.write(database, original, "UTF-8");
		}
	}
}
