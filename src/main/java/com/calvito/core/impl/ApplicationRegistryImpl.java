/*
 * Keeps a registry of installed applications in one XML file under the solutions root, where each
 * application element holds its fields plus a signature digest. Every read parses the file afresh
 * through getRegistryDocument, and every write goes through serializerRegistryDocument, which
 * re-signs all entries before saving. loadApplication rebuilds an ApplicationImpl from an entry
 * and checks its signature outside debug mode. For non-Elink types it reads the descriptor, extend
 * properties and logo from the package zip beside the registry file, then caches the result by id.
 * updateApplication and removeApplication evict that cache entry, and the mutating methods are
 * synchronized on the instance.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.ApplicationConstants;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class ApplicationRegistryImpl implements ApplicationRegistry {
	private static Logger log = Logger.getLogger(ApplicationRegistryImpl.class);

	/**
	 * Shared by the writer and loadApplication, so install dates round-trip as year/month/day text
	 * and lose their time of day.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	private static final String DIGEST_SALT = "Industrial Application";
	/**
	 * Filled only by loadApplication with fully built instances and evicted by updateApplication
	 * and removeApplication; it is also read by unsynchronized methods such as isRuning, hence a
	 * concurrent map.
	 */
	private Map<String, ApplicationImpl> applicationCache = new ConcurrentHashMap<>();
	/**
	 * Static and reassigned by every constructor call; its parent directory also holds the
	 * application package files used by getLocalAppPackagePath.
	 */
	private static File REGISTRY_FILE = null;

	/**
	 * Every other method dereferences REGISTRY_FILE, so an instance must be constructed before any
	 * of them is called.
	 */
	public ApplicationRegistryImpl() {
		REGISTRY_FILE = new File(ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot(), "ApplicationRegistry");
	}

	public synchronized void registerApplication(Application application) {
		Objects.requireNonNull(application, "application 不允许为空");
		// isRegistered re-reads the file, and the synchronized method keeps two registrations on
		// this instance from both passing this check.
		if (isRegistered(application.getId())) {
			throw new ERPException(String.format("应用【%s】已注册，不允许重复注册", application.getId()));
		}

		log.info(String.format("注册%s应用信息", application.getId()));
		Document registryDocument = getRegistryDocument();
		Element applicationElement = registryDocument.getRootElement().addElement("application");

		applicationElement.addElement(PROPERTY_KEY_ID).setText(application.getId());
		applicationElement.addElement(PROPERTY_KEY_NAME).setText(application.getName());
		applicationElement.addElement(PROPERTY_KEY_VERSION).setText(application.getVersion());
		applicationElement.addElement(PROPERTY_KEY_TYPE).setText(application.getType().name());
		applicationElement.addElement(PROPERTY_KEY_STATUS).setText(application.getStatus().name());
		applicationElement.addElement(PROPERTY_KEY_URL).setText(application.getUrl());
		applicationElement.addElement(PROPERTY_KEY_INSTALL_DATE).setText(dateFormat.format(application.getInstallDate()));

		Element licenseKeyElement = applicationElement.addElement(PROPERTY_KEY_LICENSE_KEY);
		String licenseKey = application.getLicenseKey();
		// A null or whitespace-only key is stored as empty text, so the licenseKey element always
		// exists and getLicenseKey returns "" rather than null for this entry.
		if (StringUtils.isNotBlank(licenseKey)) {
			licenseKeyElement.setText(licenseKey);
		} else {
			licenseKeyElement.setText("");
		}

		Element extendPropertiesElement = applicationElement.addElement("extendProperties");
		// Local entries keep an empty extendProperties element because loadApplication takes their
		// properties from the package descriptor; generateDigest still needs the element to exist.
		if (application.getType() != Application.Type.Local) {
			Map<String, String> extendProperties = application.getExtendProperties();
			for (Map.Entry<String, String> entry : extendProperties.entrySet()) {
				Element propertyElement = extendPropertiesElement.addElement("property");
				propertyElement.addAttribute("name", entry.getKey());
				propertyElement.setText(entry.getValue());
			}
		}

		// Saving re-signs every entry, and signing a Local entry requires its package file, so a
		// missing package for any Local app makes this registration fail.
		serializerRegistryDocument(registryDocument);
	}

	public synchronized void updateApplication(Application application) {
		Document registryDocument = getRegistryDocument();
		// The XPath picks the id child whose text equals the id and steps to its parent
		// application element. Only name, version, status and url are overwritten; the other
		// stored fields are kept.
		Element applicationElement = (Element) registryDocument.getRootElement().selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, application.getId()));
		if (applicationElement == null) {
			throw new ERPException(String.format("应用%s注册信息未找到", application.getId()));
		}

		applicationElement.element(PROPERTY_KEY_NAME).setText(application.getName());
		applicationElement.element(PROPERTY_KEY_VERSION).setText(application.getVersion());
		applicationElement.element(PROPERTY_KEY_STATUS).setText(application.getStatus().name());
		applicationElement.element(PROPERTY_KEY_URL).setText(application.getUrl());

		serializerRegistryDocument(registryDocument);
		// Evicting after the save makes the next loadApplication re-read and re-verify the updated
		// entry.
		this.applicationCache.remove(application.getId());
	}

	public synchronized void removeApplication(String appId) {
		Document registryDocument = getRegistryDocument();
		Element applicationElement = (Element) registryDocument.getRootElement().selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, appId));
		if (applicationElement == null) {
			throw new ERPException(String.format("应用%s注册信息未找到", appId));
		}
		registryDocument.getRootElement().remove(applicationElement);
		// The remaining entries are re-signed on save; the package file on disk is left in place.
		serializerRegistryDocument(registryDocument);

		this.applicationCache.remove(appId);
	}

	/**
	 * Only checks that a matching entry exists; unlike loadApplication it does not verify the
	 * signature.
	 */
	public boolean isRegistered(String appId) {
		Element applicationRegistryElement = getRegistryDocument().getRootElement();
		Element applicationElement = (Element) applicationRegistryElement.selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, appId));
		if (applicationElement != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when unregistered. A registered Local app counts as running only if its
	 * solution exists, and any other type always counts. loadApplication may throw here on a bad
	 * signature or package.
	 */
	public boolean isRuning(String appId) {
		if (isRegistered(appId)) {
			ApplicationImpl application = loadApplication(appId);

			if (application.getType() == Application.Type.Local) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
				return solutionDefinitionManager.solutionExists(appId);
			}
			return true;
		}
		return false;
	}

	public List<Application> loadApplications() {
		List<Application> applications = new ArrayList<>();

		Element applicationRegistryElement = getRegistryDocument().getRootElement();
		// Entries that fail to load, for example with a bad signature or a missing package, are
		// logged and skipped. The result can therefore be shorter than the number of entries.
		List<Element> applicationElements = applicationRegistryElement.selectNodes("./application");
		for (Element applicationElement : applicationElements) {
			String appId = applicationElement.elementText(PROPERTY_KEY_ID);
			try {
				ApplicationImpl application = loadApplication(appId);
				applications.add(application);
			} catch (Exception e) {
				log.warn(String.format("应用【%s】加载失败：%s", appId, e.getLocalizedMessage()));
			}
		}
		return applications;
	}

	public List<Application> loadApplication(Application.Type type) {
		List<Application> applications = loadApplications();
		// Filters in place through the iterator so removal during traversal does not throw
		// ConcurrentModificationException.
		ListIterator<Application> iterator = applications.listIterator();
		while (iterator.hasNext()) {
			Application application = iterator.next();
			if (application.getType() != type) {
				iterator.remove();
			}
		}
		return applications;
	}

	public ApplicationImpl loadApplication(String appId) {
		// A cache hit returns the same instance without re-reading the file or re-checking the
		// signature.
		ApplicationImpl application = this.applicationCache.get(appId);
		if (application != null) {
			return application;
		}
		Element applicationRegistryElement = getRegistryDocument().getRootElement();
		Element applicationElement = (Element) applicationRegistryElement.selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, appId));
		if (applicationElement == null) {
			throw new ERPException(String.format("应用注册中心未发现应用【%s】", appId));
		}

		// Recomputes the digest from the stored fields, properties and, for Local apps, the
		// package bytes; any difference from the stored signature rejects the entry. Debug mode
		// skips the check.
		if (!FrameworkEnvironment.isDebug()) {
			String digest = generateDigest(applicationElement);
			if (!digest.equals(applicationElement.elementText("signature"))) {
				throw new ERPException(String.format("【%s】注册信息无效", new Object[] { appId }));
			}
		}

		application = new ApplicationImpl();
		application.setId(appId);
		application.setName(applicationElement.elementText(PROPERTY_KEY_NAME));
		application.setVersion(applicationElement.elementText(PROPERTY_KEY_VERSION));
		// valueOf throws IllegalArgumentException when the stored text is not an exact constant
		// name; the status line below has the same rule.
		application.setType(Application.Type.valueOf(applicationElement.elementText(PROPERTY_KEY_TYPE)));
		application.setUrl(applicationElement.elementText(PROPERTY_KEY_URL));
		application.setStatus(Application.State.valueOf(applicationElement.elementText(PROPERTY_KEY_STATUS)));
		try {
			application.setInstallDate(dateFormat.parse(applicationElement.elementText(PROPERTY_KEY_INSTALL_DATE)));
		} catch (ParseException e) {
			throw new ERPException(String.format("安装日期解析错误：%s", new Object[] { appId }));
		}

		// Only Elink takes extend properties from the registry; every other type, Local included,
		// reads the package zip.
		if (application.getType() == Application.Type.Elink) {
			List<Element> propertyElements = applicationElement.element("extendProperties").elements("property");
			for (Element propertyElement : propertyElements) {
				String name = propertyElement.attributeValue("name");
				String value = propertyElement.getText();
				application.addExtendProperty(name, value);
			}
		} else {
			File localAppPackagePath = getLocalAppPackagePath(appId);
			try (ZipFile applicationPackageFile = new ZipFile(localAppPackagePath)) {
				ZipEntry entry = applicationPackageFile.getEntry(ApplicationConstants.APPLICATION_DESCRIPTOR_FILE);
				SAXReader reader = new SAXReader();
				// Do not resolve external entities or DTDs from the package descriptor
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document document = reader.read(applicationPackageFile.getInputStream(entry));
				Element rootElement = document.getRootElement();

				// The registered version must equal the descriptor version exactly, or loading
				// fails.
				if (!application.getVersion().equals(rootElement.elementText("version"))) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("应用%s注册版本%s与安装包版本%s不一致", application.getId(), application.getVersion(),
							rootElement.elementText("version")));
				}

				String freeDay = rootElement.elementText("freeDay");
				// A missing or non-numeric freeDay throws NumberFormatException, which the
				// IOException/DocumentException catch below does not wrap.
				application.setFreeDay(Integer.valueOf(freeDay));
				String systemApp = rootElement.elementText("system");
				// parseBoolean gives true only for "true" in any case; a missing element gives
				// false.
				application.setSystemAPP(Boolean.parseBoolean(systemApp));

				List<Element> propertyElements = rootElement.element("extendProperties").elements("property");
				for (Element propertyElement : propertyElements) {
					String name = propertyElement.attributeValue("name");
					String value = propertyElement.getText();
					application.addExtendProperty(name, value);
				}

				// The whole logo.png entry is read into memory as the icon image.
				entry = applicationPackageFile.getEntry("logo.png");
				InputStream logoInputStream = applicationPackageFile.getInputStream(entry);
				byte[] logoImageByteArray = IOUtils.toByteArray(logoInputStream);
				application.setIconImage(logoImageByteArray);
			} catch (IOException | DocumentException e) {
				// I/O and XML parse failures are wrapped with the original exception kept as the
				// cause.
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析本地应用%s包错误", appId), e);
			}
		}
		this.applicationCache.put(appId, application);
		return application;
	}

	/**
	 * Reads straight from the file without signature checks; returns null only when no entry
	 * matches.
	 */
	public String getLicenseKey(String appId) {
		Document registryDocument = getRegistryDocument();
		Element applicationElement = (Element) registryDocument.getRootElement().selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, appId));
		if (applicationElement != null) {
			return applicationElement.elementText(PROPERTY_KEY_LICENSE_KEY);
		}
		return null;
	}

	/**
	 * loadApplication runs first, so an unregistered or invalid entry throws. Only Local apps get
	 * a new key; for other types the call changes nothing.
	 */
	public synchronized void changeLicenseKey(String appId, String licenseKey) {
		ApplicationImpl application = loadApplication(appId);
		Document registryDocument = getRegistryDocument();
		if (application.getType() == Application.Type.Local) {
			Element applicationElement = (Element) registryDocument.getRootElement().selectSingleNode(String.format("./application/%s[text()='%s']/..", PROPERTY_KEY_ID, application.getId()));
			applicationElement.element(PROPERTY_KEY_LICENSE_KEY).setText(licenseKey);
			serializerRegistryDocument(registryDocument);
		}
	}

	/**
	 * Does nothing when already enabled. Otherwise it sets the status on the loaded, possibly
	 * cached, instance, and updateApplication persists it and evicts the cache entry.
	 * disableApplication mirrors this.
	 */
	public synchronized void enableApplication(String appId) {
		ApplicationImpl application = loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未注册", appId));
		}
		if (application.getStatus() == Application.State.Enable) {
			return;
		}
		application.setStatus(Application.State.Enable);
		updateApplication(application);
	}

	public synchronized void disableApplication(String appId) {
		ApplicationImpl application = loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未注册", appId));
		}
		if (application.getStatus() == Application.State.Disable) {
			return;
		}
		application.setStatus(Application.State.Disable);
		updateApplication(application);
	}

	public File getLocalAppPackagePath(String appId) {
		// For example, appId "crm" resolves to "crm" plus PACKAGE_SUFFIX inside the registry
		// file's directory.
		File localAppPackageFile = new File(REGISTRY_FILE.getParentFile(), appId + ApplicationConstants.PACKAGE_SUFFIX);
		return localAppPackageFile;
	}

	private Document getRegistryDocument() {
		try {
			Document document = null;

			// A missing file yields an in-memory document with an empty application-registry root.
			// It is written only when a later save happens.
			if (!REGISTRY_FILE.exists()) {
				document = DocumentHelper.createDocument();
				document.addElement("application-registry");
			} else {
				document = FileUtils.readFileToDocument(REGISTRY_FILE);
			}

			return document;
		} catch (Exception e) {
			throw new ERPException("加载应用注册信息异常", e);
		}
	}

	private void serializerRegistryDocument(Document registryDocument) {
		try {
			// Every entry is re-signed, not just the changed one. The signature element is added
			// when absent and otherwise overwritten.
			List<Element> applicationElements = registryDocument.getRootElement().elements("application");
			for (Element applicationElement : applicationElements) {
				String signature = generateDigest(applicationElement);
				Element signatureElement = applicationElement.element(PROPERTY_KEY_SIGNATURE);
				if (signatureElement == null) {
					signatureElement = applicationElement.addElement(PROPERTY_KEY_SIGNATURE);
				}
				signatureElement.setText(signature);
			}

			FileIOXML.saveDocument(REGISTRY_FILE.getAbsolutePath(), registryDocument);
		} catch (Exception e) {
			throw new ERPException("保存应用注册信息失败", e);
		}
	}

	/**
	 * The signature element is never read here, so re-signing an unchanged entry gives the same
	 * value. Null version, url and licenseKey become "", and other null fields print as "null".
	 */
	private String generateDigest(Element applicationElement) {
		StringBuffer buffer = new StringBuffer();

		String id = applicationElement.elementText(PROPERTY_KEY_ID);
		// The text grows as
		// "id=a&name=b&version=1&type=Local&status=...&url=&installDate=...&licenseKey=" followed
		// by one "&property.x=y" pair per property.
		buffer.append(String.format("id=%s", new Object[] { id }));

		String name = applicationElement.elementText(PROPERTY_KEY_NAME);
		buffer.append("&").append(String.format("name=%s", new Object[] { name }));

		String version = applicationElement.elementText(PROPERTY_KEY_VERSION);
		buffer.append("&").append(String.format("version=%s", new Object[] { version == null ? "" : version }));

		String type = applicationElement.elementText(PROPERTY_KEY_TYPE);
		buffer.append("&").append(String.format("type=%s", new Object[] { type }));

		String status = applicationElement.elementText(PROPERTY_KEY_STATUS);
		buffer.append("&").append(String.format("status=%s", new Object[] { status }));

		String url = applicationElement.elementText(PROPERTY_KEY_URL);
		buffer.append("&").append(String.format("url=%s", new Object[] { url == null ? "" : url }));

		String installDate = applicationElement.elementText(PROPERTY_KEY_INSTALL_DATE);
		buffer.append("&").append(String.format("installDate=%s", new Object[] { installDate }));

		String licenseKey = applicationElement.elementText(PROPERTY_KEY_LICENSE_KEY);
		buffer.append("&").append(String.format("licenseKey=%s", new Object[] { licenseKey == null ? "" : licenseKey }));

		List<Element> propertyElements = applicationElement.element("extendProperties").elements("property");
		for (Element propertyElement : propertyElements) {
			buffer.append("&").append(String.format("property.%s=%s", new Object[] { propertyElement.attributeValue(name), propertyElement.getText() }));
		}

		if (type.equals(Application.Type.Local.name())) {
			File localAppPackagePath = getLocalAppPackagePath(id);
			// Fails when the package is missing or is not a regular file, such as a directory with
			// that name.
			if ((!localAppPackagePath.exists()) || ((localAppPackagePath.exists()) && (!localAppPackagePath.isFile()))) {
				throw new ERPException(String.format("应用%s安装包文件未找到", new Object[] { id }));
			}
			try {
				// Including the package's SHA-256 hex means any change to the package bytes
				// invalidates the stored signature.
				String localAppPackageFileDigest = DigestUtils.sha256Hex(FileUtils.readFileToByteArray(localAppPackagePath));
				buffer.append("&").append(localAppPackageFileDigest);
			} catch (IOException e) {
				throw new ERPException(String.format("应用%s安装包文件读取错误", new Object[] { id }));
			}
		}

		// A fixed MD5 hex string is appended directly, with no separator, after the last field.
		buffer.append(DigestUtils.md5Hex("Industrial Application"));
		// The digest is the MD5 hex of the SHA-512 hex of the text, uppercased, giving 32
		// characters from 0-9 and A-F.
		String digest = DigestUtils.md5Hex(DigestUtils.sha512Hex(buffer.toString()));
		return digest.toUpperCase();
	}

	/**
	 * Element names shared by the writer, loadApplication and generateDigest; renaming one changes
	 * the stored format and every existing signature.
	 */
	private static final String PROPERTY_KEY_ID = "id";
	private static final String PROPERTY_KEY_NAME = "name";
	private static final String PROPERTY_KEY_VERSION = "version";
	private static final String PROPERTY_KEY_TYPE = "type";
	private static final String PROPERTY_KEY_STATUS = "status";
	private static final String PROPERTY_KEY_URL = "url";
	private static final String PROPERTY_KEY_INSTALL_DATE = "installDate";
	private static final String PROPERTY_KEY_LICENSE_KEY = "licenseKey";
	private static final String PROPERTY_KEY_SIGNATURE = "signature";
}
