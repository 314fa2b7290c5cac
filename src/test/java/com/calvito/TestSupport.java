/*
 * Builds test fixtures: temporary homes with a Config.xml, package files zipped in memory, and a
 * booted platform. Packages are signed with one DSA key pair generated once per JVM, and the
 * platform checks signatures with that same pair's public half. Builders nest: entity XML strings
 * go into a .got, which goes into a .gpk, .plugin, .app.ext or .lyr, and every archive passes
 * through zip(). The demo class is compiled at test time with the system Java compiler against the
 * platform classes. Call boot() before installing any package, since the signature binding happens
 * there.
 */
package com.calvito;

import com.calvito.tools.core.ApplicationSignature;
import com.calvito.tools.core.ApplicationSignatureDSAImpl;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.dom4j.Document;

/**
 * Builds packages the way the vendor does (signed with a key pair of the test's own) and boots the stand-in
 * platform in a fresh home.
 */
public final class TestSupport {
	/**
	 * Customer name written into Config.xml's license section; a license meant for this home names
	 * the same customer.
	 */
	public static final String CUSTOMER = "演示客户";
	/**
	 * Cached by keyPair(), so every package and the bound signature in one JVM use the same keys.
	 */
	private static KeyPair keyPair;

	/**
	 * Synchronized so concurrent first callers cannot generate two different pairs, which would
	 * leave packages signed with a key the platform does not check against.
	 */
	public static synchronized KeyPair keyPair() throws Exception {
		if (keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
			// 1024-bit DSA keys; generation is the slow step, which the cache pays once.
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		}
		return keyPair;
	}

	public static String publicKey() throws Exception {
		// Base64 of the key's standard encoded form (X.509 for a public key); privateKey() does
		// the same with the private key's PKCS#8 form.
		return Base64.encodeBase64String(keyPair().getPublic().getEncoded());
	}

	public static String privateKey() throws Exception {
		return Base64.encodeBase64String(keyPair().getPrivate().getEncoded());
	}

	/** A fresh home whose Config.xml names two data areas, the customer and the extra sections given. */
	public static File newHome(String extraSections) throws IOException {
		// A new temporary directory on each call, so each test class that calls it gets its own
		// home.
		File home = Files.createTempDirectory("dravedor-home").toFile();
		// extraSections is spliced in verbatim before the closing tag, so it must be well-formed
		// elements or empty; the names "dat,demo" give the two data areas the tests inspect.
		FileUtils.write(new File(home, "Config.xml"), "<configuration><license><property name=\"customer\">" + CUSTOMER
				+ "</property></license><dataareas><property name=\"names\">dat,demo</property></dataareas>"
				+ extraSections + "</configuration>", "UTF-8");
		return home;
	}

	/** Boots the platform on the home (any free port) and binds the test's own signature key. */
	public static void boot(File home) throws Exception {
		// The home goes to the server through this property, so it must be set before start.
		System.setProperty("dravedor.home", home.getAbsolutePath());
		// Port 0 asks for any free port.
		DravedorServer.start(0);
		// Binds a signature checker built from the test's public key, so packages signed by gpk()
		// with privateKey() check out.
		ObjectContainer.bind(ApplicationSignature.class, new ApplicationSignatureDSAImpl(publicKey()));
	}

	/** The entities of a demo application: a table, a class, a menu with one of two menu items, a form. */
	public static String[] demoEntities(String ns) {
		// Every id is prefixed with the namespace, so installs under different ids don't clash.
		// MI0001 points at form FM0001 and is the only item the menu references; MI0002 sits in no
		// menu. The table has one field, "code".
		return new String[] { table(ns + ".TB0001", ns + ".Customer", "code"),
				"<Class id='" + ns + ".CL0001' name='DemoJob'/>",
				"<MenuItem id='" + ns + ".MI0001' name='DemoItem'><Properties>" + property("Label", "客户")
						+ "<Property refentityid='" + ns + ".FM0001'><Name>Form</Name><Value>DemoForm</Value></Property></Properties></MenuItem>",
				"<MenuItem id='" + ns + ".MI0002' name='AloneItem'><Properties>" + property("Label", "独立") + "</Properties></MenuItem>",
				"<Menu id='" + ns + ".MN0001' name='DemoMenu'><Properties>" + property("Label", "演示")
						+ "</Properties><MenuItems><MenuItemRef id='r1' name='DemoItem'><Properties><Property refentityid='" + ns
						+ ".MI0001'><Name>MenuItem</Name><Value>DemoItem</Value></Property></Properties></MenuItemRef></MenuItems></Menu>",
				"<Form id='" + ns + ".FM0001' name='DemoForm'><Properties/><FormDesign><FormItem id='fi1' name='code'/>"
						+ "<FormItem id='fi2' name='save'/></FormDesign></Form>" };
	}

	public static String table(String id, String name, String... fields) {
		// Field ids equal field names and every field is typed String; table("x.TB1", "x.T", "a",
		// "b") gives two TableField entries, and no field names gives an empty Fields element.
		StringBuilder xml = new StringBuilder("<Table id='" + id + "' name='" + name + "'><Fields>");
		for (String field : fields) {
			xml.append("<TableField id='").append(field).append("' name='").append(field).append("' type='String'/>");
		}
		return xml.append("</Fields></Table>").toString();
	}

	public static String property(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/** A .got: the descriptor (or none), got/GOT.xml, the entity folders and one XML a given entity. */
	public static byte[] got(String descriptorName, String descriptor, String... entities) throws IOException {
		// Insertion order becomes the zip entry order: descriptor, got/GOT.xml, the folder
		// entries, then the entities.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// With no descriptor name the descriptor text is ignored; gpk() passes null for both.
		if (descriptorName != null)
			entries.put(descriptorName, bytes(descriptor));
		entries.put("got/GOT.xml", bytes("<GOT><Classes/><DataDictionary><Enums/><DataTypes/><Tables/></DataDictionary><Forms/><MenuItems/><Menus/></GOT>"));
		for (String folder : new String[] { "classes", "datadictionary/enums", "datadictionary/datatypes", "datadictionary/tables", "forms", "menuitems", "menus" }) {
			// A null value makes zip() write a bare folder entry.
			entries.put("got/" + folder + "/", null);
		}
		for (String entity : entities) {
			Document document = dravedor.erp.framework.util.FileUtils.parseStringToDocument(entity);
			String type = document.getRootElement().getName();
			// The root element picks the folder: Class, Enum, DataType and Table have fixed ones,
			// and any other takes its lower-cased name plus "s", so MenuItem goes to "menuitems"
			// and Form to "forms".
			String folder = "Class".equals(type) ? "classes" : "Enum".equals(type) ? "datadictionary/enums"
					: "DataType".equals(type) ? "datadictionary/datatypes" : "Table".equals(type) ? "datadictionary/tables" : type.toLowerCase() + "s";
			String id = document.getRootElement().attributeValue("id");
			// The file name is the id after its last dot, so "shop.TB0001" becomes
			// got/datadictionary/tables/TB0001.xml. An id with no dot is used whole, and two
			// entities with the same folder and suffix leave only the later one.
			entries.put("got/" + folder + "/" + id.substring(id.lastIndexOf('.') + 1) + ".xml", bytes(entity));
		}
		return zip(entries);
	}

	/** A signed application package (.gpk) of the demo class and the entities given, version and trial days given. */
	public static File gpk(File dir, String id, String version, int freeDay, String... entities) throws Exception {
		// The default page is page/index.html holding e.g. "<html>shop 1.0</html>", which the
		// lifecycle test reads back after install.
		return gpk(dir, id, version, freeDay, Collections.singletonMap("page/index.html", bytes("<html>" + id + " " + version + "</html>")), entities);
	}

	public static File gpk(File dir, String id, String version, int freeDay, Map<String, byte[]> webpage, String... entities) throws Exception {
		Map<String, byte[]> app = new LinkedHashMap<>();
		app.put("model/" + id + ".got", got(null, null, entities));
		// The class name matches the package line of demoClassSource(id), so the compiled file is
		// found at the entry name jar() builds.
		app.put("binary/" + id + ".jar", jar(id + ".layers.app.classes.CL0001", demoClassSource(id)));
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("Application.xml", bytes("<application><id>" + id + "</id><name>演示应用</name><version>" + version + "</version></application>"));
		// The .app and the page zip are zips nested inside the outer package, next to
		// Application.xml.
		entries.put(id + ".app", zip(app));
		entries.put("webpage.zip", zip(webpage));
		File gpk = new File(dir, id + ".gpk");
		FileUtils.writeByteArrayToFile(gpk, zip(entries));
		// Signing runs after the file is written, since it takes the file itself. The name and
		// version match Application.xml, and freeDay is what the lifecycle test reads back as
		// getFreeDay().
		new ApplicationSignatureDSAImpl(publicKey()).signature(id, "演示应用", version, false, freeDay, null,
				Collections.singletonMap("vendor", "calvito"), gpk, privateKey());
		return gpk;
	}

	/** A .plugin of the application: model/<name>.got with ApplicationPlugin.xml and the entities given. */
	public static File plugin(File dir, String appId, String name, String... entities) throws IOException {
		File plugin = new File(dir, name + ".plugin");
		// ApplicationPlugin.xml names the plugin and the application id it targets; the packages
		// test shows a plugin naming another id is refused.
		FileUtils.writeByteArrayToFile(plugin, zip(Collections.singletonMap("model/" + name + ".got", got("ApplicationPlugin.xml",
				"<ApplicationPlugin><name>" + name + "</name><solutionName>" + appId + "</solutionName></ApplicationPlugin>", entities))));
		return plugin;
	}

	/** An .app.ext of the application: model/<appId>.got with Extension.xml, binary/<appId>.ext.jar and binary/lib/ when asked. */
	public static File extension(File dir, String appId, boolean withLib, String... entities) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("model/" + appId + ".got", got("Extension.xml", "<Extension><solutionName>" + appId + "</solutionName></Extension>", entities));
		// The extension jar holds only a manifest.
		entries.put("binary/" + appId + ".ext.jar", zip(Collections.singletonMap("META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\n"))));
		// Without the binary/lib/ folder entry the installer refuses the extension, as the
		// packages test checks.
		if (withLib)
			entries.put("binary/lib/", null);
		File extension = new File(dir, appId + ".app.ext");
		FileUtils.writeByteArrayToFile(extension, zip(entries));
		return extension;
	}

	/** A .lyr: model/<layer>.got with Layer.xml naming the layer and the entities given. */
	public static byte[] lyr(String layerName, String... entities) throws IOException {
		return zip(Collections.singletonMap("model/" + layerName + ".got", got("Layer.xml", "<Layer><name>" + layerName + "</name></Layer>", entities)));
	}

	/** A .lyrs: a zip of the .lyr entries given (entry name -> .lyr). */
	public static File lyrs(File dir, Map<String, byte[]> layers) throws IOException {
		// Always named model.lyrs, so a second call with the same dir replaces the first file.
		File lyrs = new File(dir, "model.lyrs");
		FileUtils.writeByteArrayToFile(lyrs, zip(layers));
		return lyrs;
	}

	/** The demo class: a @ScheduleJob method, a method, a @Util method returning a record, newInstance() and util(). */
	public static String demoClassSource(String ns) {
		// The job's name is the namespace plus "Job". run() throws when the mode parameter is
		// "fail"; otherwise it records the mode in the system property <ns>.job so a test can see
		// the run, storing "null" when mode is absent.
		return "package " + ns + ".layers.app.classes;\n"
				+ "import java.util.Map;\nimport dravedor.erp.gotmodel.table.DravedorRecord;\n"
				+ "public class CL0001 extends dravedor.erp.gotmodel.cls.DravedorClass {\n"
				+ "  public static CL0001 newInstance() { return new CL0001(); }\n"
				+ "  public static CL0001 util() { return new CL0001(); }\n"
				+ "  @dravedor.erp.framework.scheduling.annotation.ScheduleJob(value = \"" + ns + "Job\", cron = \"0 0 1 * * ?\")\n"
				+ "  public void run(Map<String, String> params) {\n"
				+ "    if (\"fail\".equals(params.get(\"mode\"))) throw new IllegalStateException(\"任务失败\");\n"
				+ "    System.setProperty(\"" + ns + ".job\", String.valueOf(params.get(\"mode\")));\n  }\n"
				+ "  public String hello(String name, Integer times) { return \"hello \" + name + \" x\" + times; }\n"
				+ "  public long twice(long value) { return value * 2; }\n"
				+ "  @dravedor.erp.framework.core.Util\n"
				+ "  public DravedorRecord find(String code) { DravedorRecord record = new DravedorRecord(); record.setFieldValue(\"code\", code); return record; }\n"
				+ "}\n";
	}

	/** Compiles one class against the platform and packs it into a jar. */
	public static byte[] jar(String className, String source) throws IOException {
		File dir = Files.createTempDirectory("dravedor-src").toFile();
		// The source goes under its package path inside a fresh temporary directory, which also
		// receives the compiled class.
		File sourceFile = new File(dir, className.replace('.', '/') + ".java");
		FileUtils.write(sourceFile, source, "UTF-8");
		// The classpath is the jar or folder holding ScheduleJob, so the source sees the platform
		// types it extends and annotates.
		String platformClasses = new File(ScheduleJob.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
		// Returns null on a runtime without a compiler, which then fails on the next line; the
		// tests need a JDK.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// A non-zero exit status means compilation failed; the null streams send diagnostics to
		// the standard streams.
		if (compiler.run(null, null, null, "-encoding", "UTF-8", "-cp", platformClasses, "-d", dir.getPath(), sourceFile.getPath()) != 0)
			throw new IllegalStateException("编译失败：" + className);
		String classEntry = className.replace('.', '/') + ".class";
		// Packs only the one top-level class file; demoClassSource declares no nested classes, so
		// there is nothing else to add.
		return zip(Collections.singletonMap(classEntry, FileUtils.readFileToByteArray(new File(dir, classEntry))));
	}

	/** A zip of the entries (name -> bytes; null makes a folder entry). */
	public static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The stream closes before toByteArray() so the zip's central directory is written;
		// reading the output inside the try block would give an incomplete archive.
		try (ZipOutputStream zip = new ZipOutputStream(output)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				// Entry names are used as given, so folder names need their trailing slash.
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				if (entry.getValue() != null)
					zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return output.toByteArray();
	}

	public static byte[] bytes(String text) {
		// Always UTF-8, the encoding Config.xml and the XML with Chinese names are written in.
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
