/*
 * Installs, updates and removes locally packaged applications together with their plugins and
 * extension, and starts, stops and relicenses them. Each change to the data model builds a source
 * data dictionary for the model before the change and a target one for the model after it, then
 * hands both to mergeDBSchema. That method checks existing data in every data area and then alters
 * each data area's database structure in its own transaction. A running application is unloaded
 * before its files or schema change and, where the operation keeps it, loaded again afterwards. A
 * static daemon timer rechecks the licenses of running applications once a day.
 */
package com.calvito.core.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.Application.Type;
import com.calvito.ApplicationConstants;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.exception.ApplicationException;
import com.calvito.license.LicenseException;
import com.calvito.license.LicenseManager;
import com.calvito.tools.core.ApplicationSignature;
import com.calvito.tools.util.AESUtils;
import com.calvito.util.ApplicationSecurityUtils;
import com.calvito.util.GOTXmlHelper;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.SolutionLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.beans.Introspector;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;
import org.xml.sax.SAXException;

/**
 * Holds no instance state and fetches every collaborator from ObjectContainer on each call.
 * installApplication, installApplicationPlugin and installApplicationExtension are synchronized on
 * the instance; the update, uninstall, enable, disable and license methods are not.
 */
public class ApplicationManagerImpl implements ApplicationManager {
	private static Logger log = Logger.getLogger(ApplicationManagerImpl.class);
	/**
	 * Set by each constructor call to a newly started timer; this class never cancels it.
	 */
	private static Timer licenseCheckTimer;
	/**
	 * Starts the license-check timer as a side effect of construction, so every instance created
	 * schedules its own daily check.
	 */
	public ApplicationManagerImpl() {
		// The second argument makes the timer thread a daemon, so a pending check never keeps the
		// JVM alive.
		licenseCheckTimer = new Timer("Application License Check", true);
		// The first check runs 10 × 60000 = 600,000 ms (ten minutes) after construction. Later
		// checks run every 24 × 60 × 60000 = 86,400,000 ms (one day), timed at a fixed rate from
		// the first scheduled run.
		licenseCheckTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				ApplicationRegistry registryManager = (ApplicationRegistry) ObjectContainer
						.getInstance(ApplicationRegistry.class);
				// Only Local applications are checked, and the list is loaded fresh from the
				// registry on every run.
				List<Application> applications = registryManager.loadApplication(Type.Local);
				for (Application application : applications) {
					// Stopped applications are skipped entirely; their registration is not touched
					// by this check.
					if (registryManager.isRuning(application.getId())) {
						try {
							// An invalid key surfaces as LicenseException and stops the
							// application. Any other failure during validation is only logged, and
							// the application keeps running.
							LicenseManager.validateLicense(application, application.getLicenseKey());
						} catch (LicenseException e) {
							try {
								log.info(String.format("应用%s授权无效，停止应用", application.getId()), e);
								// Unloading runs on the timer thread. If it throws, a warning is
								// logged and the loop moves on to the next application.
								unloadLocalApp(application.getId());
							} catch (Exception ex) {
								log.warn(String.format("应用%s停止异常", application.getId()), ex);
							}
						} catch (Throwable e) {
							log.warn("应用授权信息校验异常", e);
						}
					}
				}
			}
		}, 10 * 60000L, 24 * 60 * 60000L);
	}

	/**
	 * Passes the registry's loadApplications result through unchanged.
	 */
	@Override
	public List<Application> getApplicationList() {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		return registryManager.loadApplications();
	}

	/**
	 * Passes the registry lookup through unchanged. Other methods here treat a null result as "not
	 * installed".
	 */
	@Override
	public Application getApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		return registryManager.loadApplication(appId);
	}

	/**
	 * First validates the package: its signature and its references into the running platform. It
	 * rejects an id that is already registered. In one try block it then checks the optional
	 * license, creates the application's tables by merging from an empty dictionary, copies the
	 * package to its registry path and registers it. Any failure inside that block removes the
	 * registration and the stored package again. The license key is stored and the application
	 * started only after the block succeeds. Returns the id read from the package descriptor.
	 */
	@Override
	public synchronized String installApplication(File applicationFile, String licenseKey) {
		// This validation extracts and decrypts the package by itself. The extraction further down
		// is a second, separate one, whose directory the finally block deletes.
		validateApplicationFile(applicationFile);
		Element applicationDescription = readApplicationDescription(applicationFile);
		// The id comes from the package descriptor, not from the file name, and it drives every
		// later path. For example, id crm leads to model/crm.got inside the package.
		String applicationId = applicationDescription.elementText("id");
		if (ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered(applicationId)) {
			throw new ERPException(String.format("应用%s已安装，不允许重复安装", applicationId));
		}
		// The "app" layer is created only for the first application installed; later installs
		// reuse it.
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("app")) {
			ObjectContainer.getInstance(LayerDefinationManager.class).initSolutionLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionLayer();
		}
		File unpackApplicationDir = decryptExtractApplication(applicationFile);
		try {
			// Built locally and registered only at the end of the try block, so a failure before
			// registration leaves nothing in the registry.
			ApplicationImpl application = new ApplicationImpl();
			application.setId(applicationDescription.elementText("id"));
			application.setName(applicationDescription.elementText("name"));
			application.setVersion(applicationDescription.elementText("version"));
			application.setType(Type.Local);
			application.setInstallDate(new Date());
			if (StringUtils.isNotBlank(licenseKey)) {
				// With a blank key, the license is not checked at install time. An invalid key
				// throws here before the schema or files are touched, and the catch block below
				// still runs its cleanup.
				LicenseManager.validateLicense(application, licenseKey);
			}
			ApplicationDatadictionary destApplicationDatadictionary = new ApplicationDatadictionary();
			// For id crm this resolves to <unpack dir>/model/crm.got, the layout produced by
			// decryptExtractApplication.
			File applicationGOTFile = new File(unpackApplicationDir,
					String.format("/model/%s%s", applicationId, ".got"));
			destApplicationDatadictionary.addGOTFile(applicationGOTFile);
			// The source dictionary has no GOT files added, so every table, data type and enum in
			// the application's model is treated as new in each data area.
			mergeDBSchema(new ApplicationDatadictionary(), destApplicationDatadictionary);
			File applicationPackageFile = ObjectContainer
					.getInstance(ApplicationRegistry.class).getLocalAppPackagePath(applicationId);
			// The package is copied before registration. If registration then fails, the cleanup
			// below removes this copy.
			FileUtils.copyFile(applicationFile, applicationPackageFile);
			ObjectContainer.getInstance(ApplicationRegistry.class)
					.registerApplication(application);
		} catch (Exception e) {
			// Rolls back the registration and the stored package. Errors in this rollback are
			// swallowed so that the original failure is the one rethrown.
			try {
				ObjectContainer.getInstance(ApplicationRegistry.class)
						.removeApplication(applicationId);
				File localAppPackagePath = ObjectContainer.getInstance(ApplicationRegistry.class)
						.getLocalAppPackagePath(applicationId);
				if (localAppPackagePath.exists())
					localAppPackagePath.delete();
			} catch (Exception exception) {
			}
			// An ERPException keeps its original message. Any other exception type is wrapped with
			// the package file name.
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException(String.format("应用安装异常：%s", applicationFile.getName()), e);
		} finally {
			try {
				FileUtils.deleteDirectory(unpackApplicationDir);
			} catch (IOException e) {}
		}
		// Stored after registration and outside the rollback, so a failure here leaves the
		// application installed.
		if (StringUtils.isNotBlank(licenseKey))
			ObjectContainer.getInstance(ApplicationRegistry.class)
					.changeLicenseKey(applicationId, licenseKey);
		// Reloaded from the registry so the check below sees the license key just stored and the
		// registry's free-day value.
		Application application = ObjectContainer.getInstance(ApplicationRegistry.class)
				.loadApplication(applicationId);
		// Started only if a license key is present or freeDay is above zero; otherwise the
		// application stays installed but stopped.
		if (StringUtils.isNotBlank(application.getLicenseKey()) || application.getFreeDay() > 0)
			try {
				// A load failure is logged but does not undo the install; the id is still
				// returned.
				loadLocalApp(applicationId);
			} catch (Exception e) {
				log.warn(String.format("应用%s加载错误", application.getId()), e);
			}
		return applicationId;
	}

	/**
	 * Rejects a null, missing, wrongly formatted or badly signed package. It then checks every
	 * property that references an entity outside the solution. The referenced entity must exist in
	 * the running platform, and if the property names an inner node, that node must exist inside
	 * the entity. Problems are collected per referencing entity and thrown together as one
	 * ERPException. The method returns normally when none are found.
	 */
	private void validateApplicationFile(File applicationFile) {
		if (applicationFile == null) {
			throw new ERPException("应用文件不允许为空");
		}
		if (!applicationFile.exists()) {
			throw new ERPException(String.format("应用文件不存在:%s", applicationFile.getName()));
		}
		// Format and signature are checked before anything is extracted, so decryption is only
		// attempted on signed packages.
		if (!ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(applicationFile)) {
			throw new ERPException(String.format("应用文件格式错误：%s", applicationFile.getName()));
		}
		ApplicationSignature applicationSignature = ObjectContainer
				.getInstance(ApplicationSignature.class);
		if (!applicationSignature.verify(applicationFile)) {
			throw new ERPException(String.format("应用文件签名错误：%s", applicationFile.getName()));
		}
		// Extracted to a temporary directory that the finally block deletes on both success and
		// failure.
		File unpackApplicationDir = decryptExtractApplication(applicationFile);
		try {
			Element applicationDescription = readApplicationDescription(applicationFile);
			String applicationId = applicationDescription.elementText("id");
			File applicationGOTFile = new File(unpackApplicationDir,
					String.format("/model/%s%s", applicationId, ".got"));
			Element gotElement = GOTXmlHelper.loadGOTElement(applicationGOTFile);
			// Keyed first by the referencing entity id, then by the referenced id (or id#innerId).
			// Each broken reference is therefore reported once per entity, even when several
			// properties use it.
			Map<String, Map<String, String>> refEntityErrors = new HashMap<>();
			// Matches Property elements that carry a refentityid attribute, at any depth below a
			// Properties element.
			List<Element> refEntityPropertys = gotElement.selectNodes(".//Properties/Property[@refentityid]");
			refEntityPropertys.forEach(property -> {
				String refEntityId = property.attributeValue("refentityid");
				// References accepted by isSolutionEntityId point inside the application itself
				// and are not checked against the platform.
				if (!ObjectContainer.getInstance(LayeredGOTEntityManager.class)
						.isSolutionEntityId(refEntityId)) {
					Element entityElement = GOTXmlHelper.getEntityElement(property);
					String entityId = entityElement.attributeValue("id");
					GOT_Entity refEntity = ObjectContainer.getInstance(GOTManager.class)
							.getEntity(refEntityId);
					// The referenced entity is missing from the platform's GOTManager.
					if (refEntity == null) {
						Map<String, String> refEntityError = refEntityErrors.get(entityId);
						if (refEntityError == null) {
							refEntityError = new HashMap<>();
							refEntityErrors.put(entityId, refEntityError);
						}
						// The first message for a given referenced id wins; later properties that
						// point at the same missing entity add nothing.
						if (!refEntityError.containsKey(refEntityId)) {
							refEntityError.put(refEntityId, String.format("关联%s类型实体节点【%s %s】不存在",
									ObjectContainer
													.getInstance(LayeredGOTEntityManager.class)
															.getEntityType(refEntityId),
											refEntityId, property.elementText("Value")));
						}
					} else {
						Attribute refInnerIdAttribute = property.attribute("refinnerid");
						// An absent or blank refinnerid means the whole entity is referenced, and
						// the entity's existence has already passed above.
						if (refInnerIdAttribute != null && StringUtils.isNotBlank(refInnerIdAttribute.getValue()))
							try {
								String refInnerId = refInnerIdAttribute.getValue();
								// The referenced entity's XML is parsed again for every matching
								// property. A parse failure is swallowed below, so that reference
								// yields no error.
								Element refEntityElement = DocumentHelper.parseText(refEntity.getEntityXml())
										.getRootElement();
								List<Element> refInnerElements = refEntityElement
										.selectNodes(String.format(".//*[@id='%s']", refInnerId));
								if (refInnerElements == null || refInnerElements.isEmpty()) {
									Map<String, String> refEntityError = refEntityErrors.get(entityId);
									if (refEntityError == null) {
										refEntityError = new HashMap<>();
										refEntityErrors.put(entityId, refEntityError);
									}
									// The composite key keeps separate messages for different
									// inner nodes of the same entity, for example A1#F1 and A1#F2.
									if (!refEntityError
											.containsKey(String.format("%s#%s", refEntityId, refInnerId)))
										refEntityError.put(String.format("%s#%s", refEntityId, refInnerId), String.format("关联%s类型实体【%s %s】内部节点【%s %s】不存在",
												ObjectContainer
																.getInstance(LayeredGOTEntityManager.class)
																		.getEntityType(refEntityId),
														refEntityId, refEntity.getName(), refInnerId,
														property.elementText("Value")));
								}
							} catch (DocumentException e) {}
					}
				}
			});
			if (!refEntityErrors.isEmpty()) {
				// Writes one header per referencing entity, followed by that entity's messages.
				// Each message is prefixed by four spaces, and a line separator follows only the
				// last one.
				StringBuilder errorBuilder = new StringBuilder();
				refEntityErrors.entrySet().forEach(entry -> {
					Map<String, String> refEntityError = entry.getValue();
					if (refEntityError != null && !refEntityError.isEmpty()) {
						errorBuilder
								.append(String.format("%s类型实体节点%s存在关联错误：%s",
										ObjectContainer
												.getInstance(LayeredGOTEntityManager.class)
														.getEntityType(entry.getKey()),
												entry.getKey(),
												System.getProperty("line.separator")));
						entry.getValue().values().forEach(message -> errorBuilder.append("    ")
								.append(message));
						errorBuilder.append(System.getProperty("line.separator"));
					}
				});
				// Installation is refused when any reference fails. The message starts on a new
				// line and lists every entity with problems.
				throw new ERPException(String.format("应用与数字化底座不兼容：%s%s", System.getProperty("line.separator"), errorBuilder.toString()));
			}
		} finally {
			// Deletion errors are ignored so that a cleanup problem never hides the validation
			// result.
			try {
				FileUtils.deleteDirectory(unpackApplicationDir);
			} catch (Exception exception) {}
		}
	}

	/**
	 * Opens the package as a zip archive and parses the descriptor entry named by
	 * ApplicationConstants.APPLICATION_DESCRIPTOR_FILE. Parsing uses UTF-8 with external entities
	 * turned off, and the root element is returned. A missing entry, a parse error or an
	 * unreadable archive each become an ERPException. Try-with-resources closes the stream and the
	 * archive before the method returns.
	 */
	private Element readApplicationDescription(File applicationFile) {
		try {
			try (ZipFile applicationZipFile = new ZipFile(applicationFile)) {
				ZipEntry descriptorEntry = applicationZipFile.getEntry(ApplicationConstants.APPLICATION_DESCRIPTOR_FILE);
				if (descriptorEntry == null)
					throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));
				try {
					try (InputStream appDescriptorInput = applicationZipFile.getInputStream(descriptorEntry)) {
						SAXReader saxReader = new SAXReader();
						disableExternalEntities(saxReader);
						saxReader.setEncoding("UTF-8");
						// The whole descriptor is read into memory here, so the returned element
						// stays usable after the archive is closed.
						Document applicationDocument = saxReader.read(appDescriptorInput);
						return applicationDocument.getRootElement();
					}
				} catch (DocumentException e) {
					throw new ERPException(String.format("解析应用描述信息文件错误", applicationFile.getName()), e);
				}
			}
		} catch (IOException e) {
			throw new ERPException(String.format("应用安装包解析错误：%s", applicationFile.getName()), e);
		}
	}

	// Turns off external entity and external DTD resolution for descriptors taken from uploaded packages
	private static void disableExternalEntities(SAXReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If the parser rejects one feature, the features after it in the block are not set.
			// Parsing still goes ahead after the warning.
			log.warn("XML解析器安全特性设置失败", e);
		}
	}

	/**
	 * Unpacks a package into a new temporary directory. It takes only the entry <id>.app and
	 * decrypts it in place with the id, name and version from the descriptor. It then unzips that
	 * entry's content next to it and deletes the decrypted archive. The caller owns the returned
	 * directory and must delete it. For id crm, the model ends up at <dir>/model/crm.got.
	 */
	private File decryptExtractApplication(File applicationFile) {
		File tempDir = FileUtils.mkTempDir();
		Element applicationDescription = readApplicationDescription(applicationFile);
		String applicationId = applicationDescription.elementText("id");
		File solutionPackageFile = new File(tempDir, applicationId + ".app");
		ZipUtils.unZipFiles(applicationFile, solutionPackageFile.getName(), tempDir);
		ApplicationSecurityUtils.decryptFile(applicationId, applicationDescription.elementText("name"),
				applicationDescription.elementText("version"), solutionPackageFile);
		ZipUtils.unZipFiles(solutionPackageFile, tempDir);
		// Only the unpacked content remains, so callers see the application's own file layout
		// rather than an archive.
		solutionPackageFile.delete();
		return tempDir;
	}

	/**
	 * Adds or replaces one plugin of an installed Local application. It validates the plugin file,
	 * creates the "plg" layer on first use and stops the application if it is running. It then
	 * migrates the database from the model with the currently installed plugins to the model that
	 * includes the new one. The file is stored as <plugins root>/<application id>/<plugin
	 * name>.plugin and the application restarted. Any exception before the restart leaves the
	 * application stopped.
	 */
	@Override
	public synchronized void installApplicationPlugin(String applicationId, File applicationPluginFile) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装，无法安装插件", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持安装插件", applicationId));
		}
		// Also checks that the plugin declares this application as its solution, and returns the
		// plugin name used for the stored file.
		String solutionPluginName = validateSolutionPluginPackageFile(applicationId, applicationPluginFile);
		if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("plg")) {
			ObjectContainer.getInstance(LayerDefinationManager.class)
					.initSolutionPluginLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionPluginLayer();
		}

		// The running state is read from the loaded Application object before unloading, and
		// decides whether to restart at the end.
		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}

		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = new File(tempDir, UUID.randomUUID().toString());
			sourceTempDir.mkdirs();
			File gpkPackageFile = registryManager.getLocalAppPackagePath(applicationId);
			// Only the encrypted <id>.app entry is taken from the stored package. It is decrypted
			// in place and resolved as a whole, without being unzipped.
			ZipUtils.unZipFiles(gpkPackageFile, applicationId + ".app", sourceTempDir);
			File appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			SolutionDefinition solutionDefinition;
			try {
				solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(appPackageFile);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("解析应用包错误：%s", gpkPackageFile.getAbsolutePath()), e);
			}
			SolutionPluginDefinition solutionPluginDefinition;
			try {
				solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugin(applicationPluginFile);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("解析应用插件包错误：%s", applicationPluginFile.getAbsolutePath()), e);
			}

			// Platform documents for tables, data types and enums, merged layer by layer in the
			// order sys, obj, iny, ent. A later layer wins when two layers define the same id.
			// Both dictionaries below start from these documents.
			Map<EntityType, Map<String, String>> objectDocuments = new HashMap<>();
			EntityType.stream().forEach(entityType -> {
				if (entityType == EntityType.Table || entityType == EntityType.DataType || entityType == EntityType.Enum) {
					LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
					Map<String, String> documentMap = new HashMap<>();
					documentMap.putAll(layerDefinationManager.getLayer("sys").getEntityDocumentMap(entityType));
					documentMap.putAll(layerDefinationManager.getLayer("obj").getEntityDocumentMap(entityType));
					documentMap.putAll(layerDefinationManager.getLayer("iny").getEntityDocumentMap(entityType));
					documentMap.putAll(layerDefinationManager.getLayer("ent").getEntityDocumentMap(entityType));
					objectDocuments.put(entityType, documentMap);
				}
			});

			// The source model is the platform documents plus the solution with every installed
			// plugin and the extension, i.e. the schema as it stands before this install.
			MemoryDatadictionary sourceDatadictionary = new MemoryDatadictionary();
			EntityType.stream().forEach(entityType -> {
				if(entityType == EntityType.Table || entityType == EntityType.DataType || entityType == EntityType.Enum) {
					// A copy, so the increments merged below do not alter the map held by the
					// solution definition.
					Map<String,String> documentMap = new HashMap<>(solutionDefinition.getEntityDocumentMap(entityType));
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName());
					for(SolutionPluginDefinition solutionPlugin : solutionPlugins){
						// Each installed plugin's increment is merged into the solution documents
						// first. The plugins' own documents are laid over them next, and the
						// extension's documents last, so the extension wins on equal ids.
						solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPlugin);
					}
					for(SolutionPluginDefinition solutionPlugin : solutionPlugins){
						documentMap.putAll(solutionPlugin.getEntityDocumentMap(entityType));
					}
					SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
							.getSolutionExtension(solutionDefinition.getSolutionName());
					if(solutionExtension != null){
						documentMap.putAll(solutionExtension.getEntityDocumentMap(entityType));
					}
					String[] documentArray = documentMap.values().toArray(new String[documentMap.size()]);
					if(entityType == EntityType.Table){
						// Platform documents are added one at a time, before the solution
						// documents, which go in as one array.
						objectDocuments.get(entityType).values().forEach(document -> sourceDatadictionary.addTableDocuments(new String[] { document }));
						sourceDatadictionary.addTableDocuments(documentArray);
					}else if(entityType == EntityType.DataType){
						objectDocuments.get(entityType).values().forEach(document -> sourceDatadictionary.addDataTypeDocuments(new String[] { document }));
						sourceDatadictionary.addDataTypeDocuments(documentArray);
					}else if(entityType == EntityType.Enum){
						objectDocuments.get(entityType).values().forEach(document -> sourceDatadictionary.addEnumDocuments(new String[] { document }));
						sourceDatadictionary.addEnumDocuments(documentArray);
					}
				}
			});

			// The target model is built the same way, except that the new plugin's increment is
			// merged first and its own documents are added last, so they override anything with
			// the same id.
			MemoryDatadictionary targetDatadictionary = new MemoryDatadictionary();
			EntityType.stream().forEach(entityType -> {
				if(entityType == EntityType.Table || entityType == EntityType.DataType || entityType == EntityType.Enum) {
					Map<String,String> documentMap = new HashMap<>(solutionDefinition.getEntityDocumentMap(entityType));
					solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPluginDefinition);
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName());
					for(SolutionPluginDefinition solutionPlugin : solutionPlugins){
						// An installed plugin with the same name as the new one is skipped for
						// increment merging, so a reinstall applies only the new increment. The
						// old plugin's documents are still added below, but the new plugin's
						// documents overwrite equal ids.
						if(!solutionPlugin.getName().equals(solutionPluginDefinition.getName())){
							solutionDefinition.mergeSolutionPluginIncrement(documentMap, solutionPlugin);
						}
					}
					for(SolutionPluginDefinition solutionPlugin : solutionPlugins){
						documentMap.putAll(solutionPlugin.getEntityDocumentMap(entityType));
					}
					SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
							.getSolutionExtension(solutionDefinition.getSolutionName());
					if(solutionExtension != null){
						documentMap.putAll(solutionExtension.getEntityDocumentMap(entityType));
					}
					documentMap.putAll(solutionPluginDefinition.getEntityDocumentMap(entityType));
					String[] documentArray = documentMap.values().toArray(new String[documentMap.size()]);
					if(entityType == EntityType.Table){
						objectDocuments.get(entityType).values().forEach(document -> targetDatadictionary.addTableDocuments(new String[] { document }));
						targetDatadictionary.addTableDocuments(documentArray);
					}else if(entityType == EntityType.DataType){
						objectDocuments.get(entityType).values().forEach(document -> targetDatadictionary.addDataTypeDocuments(new String[] { document }));
						targetDatadictionary.addDataTypeDocuments(documentArray);
					}else if(entityType == EntityType.Enum){
						objectDocuments.get(entityType).values().forEach(document -> targetDatadictionary.addEnumDocuments(new String[] { document }));
						targetDatadictionary.addEnumDocuments(documentArray);
					}
				}
			});

			// Validates data and alters every data area from the source model to the target model,
			// before the plugin file is stored.
			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}

		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		// For application crm and plugin report, the file is stored as <plugins
		// root>/crm/report.plugin.
		File solutionPluginPath = new File(solutionPluginLocator.getSolutionPluginsRoot(),
				applicationId + "/" + solutionPluginName + ".plugin");
		try {
			// An existing file of that name is removed before copying, replacing an earlier
			// version of the same plugin.
			if (solutionPluginPath.exists())
				solutionPluginPath.delete(); 
			FileUtils.copyFile(applicationPluginFile, solutionPluginPath);
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s插件错误", applicationId), e);
		}

		// Restarts only when the application was running at the start of this call.
		if (running)
			loadLocalApp(applicationId);
	}

	/**
	 * Checks that the plugin file is non-null, exists, is a readable regular file and ends in
	 * .plugin. It then unzips the file and reads ApplicationPlugin.xml from the first .got archive
	 * listed under model. After confirming that solutionName equals applicationId, it returns the
	 * plugin's name element. A null file throws NullPointerException with the given message; other
	 * checked failures throw ApplicationException.
	 */
	private String validateSolutionPluginPackageFile(String applicationId, File solutionPluginPackageFile) {
		Objects.requireNonNull(solutionPluginPackageFile,"应用插件文件不允许为空");
		if (!solutionPluginPackageFile.exists() || !solutionPluginPackageFile.isFile())
			throw new ApplicationException(String.format("应用%s插件文件不存在：%s",
					applicationId, solutionPluginPackageFile.getName()));
		if (!solutionPluginPackageFile.getName().endsWith(".plugin")) {
			throw new ApplicationException(String.format("无效的应用插件文件格式：%s",
					solutionPluginPackageFile.getName()));
		}
		if (!solutionPluginPackageFile.canRead()) {
			throw new ApplicationException(String.format("应用插件文件无法读取：%s",
					solutionPluginPackageFile.getName()));
		}
		File tempDir = FileUtils.mkTempDir();
		try {
			ZipUtils.unZipFiles(solutionPluginPackageFile, tempDir);
			// Uses element 0 of listFiles, whose order the JDK does not define, so a plugin is
			// expected to hold exactly one .got file. With no model directory or no .got file,
			// this line fails with an unchecked exception.
			File applicationPluginGOTFile = (new File(tempDir, "model")).listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.getName().endsWith(".got");
				}
			})[0];
			// The .got file is itself a zip archive that contains the plugin descriptor.
			try (ZipFile zip = new ZipFile(applicationPluginGOTFile))
			{
				InputStream input = zip.getInputStream(zip.getEntry("ApplicationPlugin.xml"));
				// A non-validating reader, with external entities disabled in the same way as for
				// the application descriptor.
				SAXReader saxReader = new SAXReader(false);
				disableExternalEntities(saxReader);
				Element element = saxReader.read(input).getRootElement();
				// A plugin built for another application is rejected, for example solutionName crm
				// when installing into erp.
				if (!applicationId.equals(element.elementText("solutionName")))
					throw new ApplicationException(
							String.format("应用插件文件与应用%s不匹配：%s",applicationId, solutionPluginPackageFile.getName()));
				return element.elementText("name");
			}
		} catch (IOException | DocumentException e) {
			throw new ApplicationException(String.format("应用插件文件解析错误：%s",
					solutionPluginPackageFile.getAbsolutePath()));
		} finally {
			// The extracted copy is removed whether validation passed or failed.
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Installs the extension of an installed Local application. It validates the extension
	 * archive, stops the application if it is running and creates the "ext" layer on first use. It
	 * then migrates the database from the application plus its plugins to the same model plus the
	 * extension. The file is stored as <extensions root>/<id>.app.ext and the application
	 * restarted. The source model contains no extension model, so the whole extension model is
	 * treated as new.
	 */
	@Override
	public synchronized void installApplicationExtension(String applicationId, File extensionFile) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装，无法安装扩展", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持安装扩展", applicationId));
		}
		validateSolutionExtensionFile(applicationId, extensionFile);

		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}
		if (!ObjectContainer.getInstance(LayerDefinationManager.class)
				.layerExists("ext")) {
			ObjectContainer.getInstance(LayerDefinationManager.class)
					.initExntensionLayerDefination();
			ObjectContainer.getInstance(LayerManager.class).initSolutionExntensionLayer();
		}

		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = new File(tempDir, UUID.randomUUID().toString());
			sourceTempDir.mkdirs();
			File appPackageFile = registryManager
					.getLocalAppPackagePath(applicationId);
			// The stored package's encrypted <id>.app is decrypted and fully unzipped so that
			// model/<id>.got can be read as a file.
			ZipUtils.unZipFiles(appPackageFile, applicationId + ".app", sourceTempDir);
			appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			ZipUtils.unZipFiles(appPackageFile, sourceTempDir);
			File applicationGOTFile = new File(sourceTempDir, "model/" + applicationId + ".got");

			List<File> solutionPluginGOTFiles = new ArrayList<>();
			Collection<File> solutionPluginFiles = ObjectContainer
					.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
			// Each installed plugin is unpacked into a directory named after its file, and the
			// first .got file under that directory's model folder is used. Locator entries that
			// are not regular files are skipped.
			for (File solutionPluginFile : solutionPluginFiles) {
				if (solutionPluginFile.isFile()) {
					ZipUtils.unZipFiles(solutionPluginFile,
							new File(sourceTempDir, solutionPluginFile.getName()));
					File solutionPluginGOTFile = (new File(sourceTempDir, solutionPluginFile.getName() + "/model"))
							.listFiles(new FileFilter() {
								public boolean accept(File file) {
									return file.getName().endsWith(".got");
								}
							})[0];
					solutionPluginGOTFiles.add(solutionPluginGOTFile);
				}
			}

			// Source and target share the application and plugin GOT files; the only difference is
			// the extension model added to the target below.
			ApplicationDatadictionary sourceDatadictionary = new ApplicationDatadictionary();
			sourceDatadictionary.addGOTFile(applicationGOTFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				sourceDatadictionary.addGOTFile(solutionPluginGOTFile);
			}

			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(applicationGOTFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				targetDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			File targetTempDir = new File(tempDir, UUID.randomUUID().toString());
			targetTempDir.mkdirs();
			ZipUtils.unZipFiles(extensionFile, targetTempDir);
			// The extension's model must be named after the application id, which
			// validateSolutionExtensionFile has already checked.
			File solutionExtensionGOTFile = new File(targetTempDir, "model/" + applicationId + ".got");
			targetDatadictionary.addGOTFile(solutionExtensionGOTFile);

			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		} finally {
			if (tempDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {
				}
			}
		}
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
				.getInstance(SolutionExtensionLocator.class);
		// Each application has one extension file, whose name depends only on the application id,
		// for example crm.app.ext.
		File solutionExtensionPath = new File(solutionExtensionLocator.getSolutionExtensionsRoot(),
				applicationId + ".app.ext");
		try {
			if (solutionExtensionPath.exists())
				solutionExtensionPath.delete(); 
			FileUtils.copyFile(extensionFile, solutionExtensionPath);
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
		}
		if (running)
			loadLocalApp(applicationId); 
	}

	/**
	 * Requires a non-null, existing, readable file ending in .app.ext. Its archive must contain
	 * model/<id>.got, binary/<id>.ext.jar and a binary/lib/ entry. The method then unzips the file
	 * and checks that Extension.xml inside the .got archive names this application as
	 * solutionName. Every failure except a null file becomes an ApplicationException.
	 */
	private void validateSolutionExtensionFile(String applicationId, File extensionFile) {
		Objects.requireNonNull(extensionFile, "应用扩展文件不允许为空");
		if (!extensionFile.exists() || !extensionFile.isFile())
			throw new ApplicationException(String.format("应用%s扩展文件不存在：%s",
					applicationId, extensionFile.getName()));
		if (!extensionFile.getName().endsWith(".app.ext")) {
			throw new ApplicationException(String.format("无效的应用扩展文件格式：%s",
					extensionFile.getName()));
		}
		if (!extensionFile.canRead()) {
			throw new ApplicationException(String.format("应用扩展文件无法解析：%s",
					extensionFile.getName()));
		}
		// The structure checks read entry names only, without extracting anything.
		try (ZipFile zipFile = new ZipFile(extensionFile)){
			if (zipFile.getEntry("model/" + applicationId + ".got") == null)
				throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的模型文件",
						extensionFile.getName()));
			if (zipFile.getEntry("binary/" + applicationId + ".ext.jar") == null)
				throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的代码文件",
						extensionFile.getName()));
			// Looks up binary/lib/ as an explicit directory entry, so an archive that stores lib
			// files without a separate directory entry fails this check.
			if (zipFile.getEntry("binary/lib/") == null)
				throw new ApplicationException(String.format("应用扩展包%s结构错误，缺少有效的代码文件",
						extensionFile.getName()));
		}catch (IOException e) {
			throw new ApplicationException(String.format("应用%s扩展包文件%s解析错误",
					applicationId, extensionFile.getName()), e);
		}

		File tempDir = FileUtils.mkTempDir();
		try {
			ZipUtils.unZipFiles(extensionFile, tempDir);
			// The model .got file is itself a zip archive that holds Extension.xml.
			try (ZipFile zip = new ZipFile(new File(tempDir, "model/" + applicationId + ".got")))
			{
				ZipEntry entry = zip.getEntry("Extension.xml");
				if (entry == null)
					throw new ApplicationException(String.format("应用扩展包结构错误，缺少配置文件%s", "Extension.xml"));
				SAXReader reader = new SAXReader();
				disableExternalEntities(reader);
				Document document = reader.read(zip.getInputStream(entry));
				// For application crm, an Extension.xml whose solutionName is anything other than
				// crm is rejected.
				if (!applicationId.equals(document.getRootElement().elementText("solutionName")))
					throw new ApplicationException(String.format("应用扩展包应用编号不匹配：%s，%s",
							applicationId, document.getRootElement().elementText("solutionName")));
			}
		} catch (IOException | DocumentException e) {
			throw new ApplicationException(
					String.format("解析应用扩展包错误：%s", extensionFile.getName()), e);
		} finally {
			if (tempDir != null && tempDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Upgrades an installed Local application from a new package while keeping its plugins and
	 * extension. The source model is the stored package plus the installed plugins and extension;
	 * the target model is the new package plus the same plugins and extension. After the merge,
	 * the stored package is overwritten and the registry's name and version are updated. The
	 * application is then restarted if it was running, and a restart failure is only logged.
	 */
	@Override
	@Deprecated
	public void updateApplication(File applicationFile) {
		validateApplicationFile(applicationFile);
		Element applicationDescription = readApplicationDescription(applicationFile);
		String applicationId = applicationDescription.elementText("id");
		// An upgrade requires an existing registration; the id comes from the new package's
		// descriptor.
		if (!ObjectContainer.getInstance(ApplicationRegistry.class).isRegistered(applicationId)) {
			throw new ERPException(String.format("应用%s未安装，无法进行应用升级", applicationId));
		}
		boolean running = false;
		File tempWorkDir = FileUtils.mkTempDir();
		try {
			ZipUtils.unZipFiles(applicationFile, tempWorkDir);
			
			ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
			String name = applicationDescription.elementText("name");
			String version = applicationDescription.elementText("version");
			if (!registryManager.isRegistered(applicationId)) {
				throw new ERPException(String.format("应用%s未安装，无法进行应用升级", applicationId));
			}
			ApplicationImpl application = (ApplicationImpl) registryManager.loadApplication(applicationId);
			if (application.getType() != Application.Type.Local) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("已注册应用%s类型错误，无法升级", applicationId));
			}
			// The running state is read from the registry and decides whether to restart after the
			// upgrade.
			running = registryManager.isRuning(applicationId);
			if (running) {
				unloadLocalApp(applicationId);
			}
			
			File originalResourceTmpDir = new File(tempWorkDir, UUID.randomUUID().toString());
			ZipUtils.unZipFiles(registryManager.getLocalAppPackagePath(applicationId), 
					applicationId + ".app", originalResourceTmpDir);
			// The key for the stored package is derived from the registered id, name and version.
			// The string id&name&version, for example crm&CRM&1.0, is MD5-hashed to hex, and that
			// hex string is SHA-256-hashed to hex. The decrypted bytes then overwrite the file in
			// place.
			String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex(String.format("%s&%s&%s", 
					application.getId(), application.getName(), application.getVersion())));
			File solutionPackageFile = new File(originalResourceTmpDir, application.getId() + ".app");
			byte[] solutionData = AESUtils.decrypt(FileUtils.readFileToByteArray(solutionPackageFile), secretKey);
			FileUtils.writeByteArrayToFile(solutionPackageFile, solutionData, false);
			
			ApplicationDatadictionary sourceDatadictionary = new ApplicationDatadictionary();
			ZipUtils.unZipFiles(solutionPackageFile, null, originalResourceTmpDir);
			File sourceSolutionGotPackageFile = new File(originalResourceTmpDir, "/model/" + application.getId() + ".got");
			// The source model starts with the currently stored application model.
			sourceDatadictionary.addGOTFile(sourceSolutionGotPackageFile);

			List<File> solutionPluginGOTFiles = new ArrayList<>();
			Collection<File> solutionPluginFiles = ObjectContainer
					.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
			for (File solutionPluginFile : solutionPluginFiles) {
				if (solutionPluginFile.isFile()) {
					// Each plugin gets its own UUID subdirectory, so equally named entries from
					// different plugins cannot collide.
					File solutionPluginTempDir = FileUtils.mkUUIDSubDir(tempWorkDir);
					ZipUtils.unZipFiles(solutionPluginFile, solutionPluginTempDir);
					File solutionPluginGOTFile = (new File(solutionPluginTempDir, "/model")).listFiles(new FileFilter() {
						public boolean accept(File file) {
							return file.getName().endsWith(".got");
						}
					})[0];
					solutionPluginGOTFiles.add(solutionPluginGOTFile);
				}
			}
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				sourceDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			File extensionGOTFile = null;
			File solutionExtensionFile = ObjectContainer
					.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(applicationId);
			// The extension takes part only when the locator returns an existing regular file.
			if (solutionExtensionFile != null && solutionExtensionFile.exists() && solutionExtensionFile.isFile()) {
				File solutionExtensionTempDir = FileUtils.mkUUIDSubDir(tempWorkDir);
				ZipUtils.unZipFiles(solutionExtensionFile, solutionExtensionTempDir);
				extensionGOTFile = new File(solutionExtensionTempDir,
						"/model/" + applicationId + ".got");
			}
			if (extensionGOTFile != null) {
				sourceDatadictionary.addGOTFile(extensionGOTFile);
			}
			
			File updateResourceTmpDir = new File(tempWorkDir, UUID.randomUUID().toString());
			ZipUtils.unZipFiles(applicationFile, applicationId + ".app", updateResourceTmpDir);
			solutionPackageFile = new File(updateResourceTmpDir, application.getId() + ".app");
			// The new package is decrypted with the name and version from its own descriptor, not
			// the registered ones.
			ApplicationSecurityUtils.decryptFile(application.getId(), name, version, solutionPackageFile);

			ZipUtils.unZipFiles(solutionPackageFile, null, updateResourceTmpDir);
			File solutionGotPackageFile = new File(updateResourceTmpDir, "/model/" + application.getId() + ".got");

			// The target model is the new application model with the same plugin and extension
			// models as the source, so only the application's own changes are migrated.
			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(solutionGotPackageFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				targetDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			if (extensionGOTFile != null) {
				targetDatadictionary.addGOTFile(extensionGOTFile);
			}
			mergeDBSchema(sourceDatadictionary, targetDatadictionary);

			// Files and registry change only after the merge has succeeded. A failing merge leaves
			// the old package and registration in place, with the application unloaded.
			FileUtils.copyFile(applicationFile, registryManager.getLocalAppPackagePath(application.getId()));
			application.setName(applicationDescription.elementText("name"));
			application.setVersion(applicationDescription.elementText("version"));
			registryManager.updateApplication(application);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("解析应用更新包文件异常：%s", applicationFile.getName()), e);
		} finally {
			try {
				FileUtils.deleteDirectory(tempWorkDir);
			} catch (IOException e) {
			}
		}

		Application application = ObjectContainer.getInstance(ApplicationRegistry.class)
				.loadApplication(applicationId);
		// Restart failures are logged and not rethrown, so the upgrade still counts as done.
		if (running)
			try {
				loadLocalApp(applicationId);
			} catch (Exception e) {
				log.warn(String.format("应用%s加载错误", application.getId()), e);
			}
	}

	/**
	 * Replaces an already installed plugin. The plugin name from the new file must match an
	 * existing <plugins root>/<id>/<name>.plugin. The migration compares the application plus the
	 * old plugin model with the application plus the new plugin model; other installed plugins and
	 * the extension take part in neither. The stored plugin file is then overwritten and the
	 * application restarted if it was running.
	 */
	@Override
	@Deprecated
	public void updateApplicationPlugin(String applicationId, File applicationPluginFile) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装，无法安装插件", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持安装插件", applicationId));
		}
		String solutionPluginName = validateSolutionPluginPackageFile(applicationId, applicationPluginFile);
		File sourceApplicationPluginFile = new File(
				ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot(),
				applicationId + "/" + solutionPluginName + ".plugin");
		if (!sourceApplicationPluginFile.exists()) {
			throw new ApplicationException(String.format("应用%s插件%s文件缺失，无法更新",
					applicationId, solutionPluginName));
		}

		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}

		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = FileUtils.mkUUIDSubDir(tempDir);
			File appPackageFile = registryManager
					.getLocalAppPackagePath(applicationId);
			ZipUtils.unZipFiles(appPackageFile, applicationId + ".app", sourceTempDir);
			appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			// Unzipped into a "solution" subdirectory so that the application model and the plugin
			// model below cannot overwrite each other.
			ZipUtils.unZipFiles(appPackageFile, null, new File(sourceTempDir, "/solution"));
			File applicationGOTFile = new File(sourceTempDir, "/solution/model/" + applicationId + ".got");

			ZipUtils.unZipFiles(sourceApplicationPluginFile, new File(sourceTempDir, "/solutionPlugin"));
			// The old plugin's model is expected at model/<plugin name>.got inside the plugin
			// archive.
			File sourcePluginGOTFile = new File(sourceTempDir,
					"/solutionPlugin/model/" + solutionPluginName + ".got");

			ApplicationDatadictionary sourceDatadictionary = new ApplicationDatadictionary();
			sourceDatadictionary.addGOTFile(applicationGOTFile);
			sourceDatadictionary.addGOTFile(sourcePluginGOTFile);

			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(applicationGOTFile);

			File targetTempDir = FileUtils.mkUUIDSubDir(tempDir);
			ZipUtils.unZipFiles(applicationPluginFile, null, targetTempDir);
			// The same naming rule applies to the new plugin, using the name returned by
			// validation.
			File solutionPluginGOTFile = new File(targetTempDir, "model/" + solutionPluginName + ".got");
			targetDatadictionary.addGOTFile(solutionPluginGOTFile);
			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}
		SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
		File solutionPluginPath = new File(solutionPluginLocator.getSolutionPluginsRoot(),
				applicationId + "/" + solutionPluginName + ".plugin");
		try {
			if (solutionPluginPath.exists())
				solutionPluginPath.delete(); 
			FileUtils.copyFile(applicationPluginFile, solutionPluginPath);
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s插件错误", applicationId), e);
		} 
		if (running)
			loadLocalApp(applicationId); 
	}

	/**
	 * Replaces the installed extension of a Local application. The source is the application plus
	 * installed plugins plus the current extension; the target is the same with the new extension
	 * instead. The migration therefore covers only the extension's own changes. The current
	 * extension file must exist; the new file then overwrites it, and the application is restarted
	 * if it was running.
	 */
	@Override
	@Deprecated
	public void updateExtension(String applicationId, File extensionFile) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装，无法安装扩展", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持安装扩展", applicationId));
		}
		validateSolutionExtensionFile(applicationId, extensionFile);
		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}
		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = FileUtils.mkUUIDSubDir(tempDir);
			File appPackageFile = registryManager
					.getLocalAppPackagePath(applicationId);
			ZipUtils.unZipFiles(appPackageFile, applicationId + ".app", sourceTempDir);
			appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			ZipUtils.unZipFiles(appPackageFile, sourceTempDir);
			File applicationGOTFile = new File(sourceTempDir, "model/" + applicationId + ".got");

			List<File> solutionPluginGOTFiles = new ArrayList<>();
			Collection<File> solutionPluginFiles = ObjectContainer
					.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
			for (File solutionPluginFile : solutionPluginFiles) {
				if (solutionPluginFile.isFile()) {
					ZipUtils.unZipFiles(solutionPluginFile,
							new File(sourceTempDir, solutionPluginFile.getName()));
					File solutionPluginGOTFile = (new File(sourceTempDir, solutionPluginFile.getName() + "/model"))
							.listFiles(new FileFilter() {
								public boolean accept(File file) {
									return file.getName().endsWith(".got");
								}
							})[0];
					solutionPluginGOTFiles.add(solutionPluginGOTFile);
				}
			}

			File currentExtensionFile = ObjectContainer
					.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(applicationId);
			// Checked only after the application was unloaded and the package decrypted, so this
			// failure leaves the application stopped.
			if (currentExtensionFile == null || !currentExtensionFile.exists()) {
				throw new ApplicationException(String.format("应用%s扩展文件不存在", applicationId));
			}
			// The current extension is extracted below the source directory, into its own UUID
			// subdirectory.
			File sourceExtensionTempDir = FileUtils.mkUUIDSubDir(sourceTempDir);
			ZipUtils.unZipFiles(currentExtensionFile, sourceExtensionTempDir);
			File sourceExtensionGOTFile = new File(sourceExtensionTempDir,
					"model/" + applicationId + ".got");

			ApplicationDatadictionary currentDatadictionary = new ApplicationDatadictionary();
			currentDatadictionary.addGOTFile(applicationGOTFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				currentDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			currentDatadictionary.addGOTFile(sourceExtensionGOTFile);

			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(applicationGOTFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				targetDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			File targetTempDir = FileUtils.mkUUIDSubDir(tempDir);
			ZipUtils.unZipFiles(extensionFile, targetTempDir);
			File solutionExtensionGOTFile = new File(targetTempDir, "model/" + applicationId + ".got");
			targetDatadictionary.addGOTFile(solutionExtensionGOTFile);
			mergeDBSchema(currentDatadictionary, targetDatadictionary);
		} finally {
			if (tempDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {}
			}
		}

		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File solutionExtensionPath = new File(solutionExtensionLocator.getSolutionExtensionsRoot(),
				applicationId + ".app.ext");
		try {
			if (solutionExtensionPath.exists())
				solutionExtensionPath.delete(); 
			FileUtils.copyFile(extensionFile, solutionExtensionPath);
		} catch (IOException e) {
			throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
		} 
		if (running)
			loadLocalApp(applicationId); 
	}

	/**
	 * Updates any combination of application package, plugin files and extension in one migration.
	 * Every input is validated, and the resulting model is assembled and checked for broken
	 * references before the application is stopped, so a rejected update leaves a running
	 * application running. The database is then migrated from the installed model to the new one.
	 * The installed model is the stored package, installed plugins and stored extension, plus the
	 * platform layers. Finally the new files replace the stored ones and the registry's name and
	 * version are updated.
	 */
	@Override
	public void updateApplication(String applicationId, File applicationFile, Collection<File> applicationPluginFiles,
			File applicationExtensionFile) {
		ApplicationRegistry applicationRegistry = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		if (StringUtils.isBlank(applicationId))
			throw new ERPException("应用编号不允许为空");
		if (!applicationRegistry.isRegistered(applicationId))
			throw new ERPException(String.format("应用未安装【%s】", applicationId));
		// At least one of the three inputs must be given; an empty plugin collection counts as
		// none.
		if (applicationFile == null && (applicationPluginFiles == null || applicationPluginFiles.isEmpty())
				&& applicationExtensionFile == null)
			throw new ERPException("更新文件不允许为空");
		ApplicationImpl application = null;
		if (applicationFile != null) {
			validateApplicationFile(applicationFile);
			Element applicationDescription = readApplicationDescription(applicationFile);
			String id = applicationDescription.elementText("id");
			// The new package must carry the same id as the application being updated; for
			// example, a package for crm cannot update erp.
			if (!applicationId.equals(id)) {
				throw new ERPException(String.format("应用文件【%s】与更新应用【%s】不匹配：%s",
						id, applicationId, applicationFile.getName()));
			}
			// application stays null when no package is given. It is used again only in the branch
			// that copies a new package.
			application = (ApplicationImpl) applicationRegistry
					.loadApplication(applicationId);
			if (application.getType() != Application.Type.Local) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("已注册应用%s类型错误，无法升级", applicationId));
			}
		}
		if (applicationPluginFiles != null && !applicationPluginFiles.isEmpty()) {
			applicationPluginFiles.forEach(applicationPluginFile -> validateSolutionPluginPackageFile(applicationId,
					applicationPluginFile));
		}
		if (applicationExtensionFile != null) {
			validateSolutionExtensionFile(applicationId, applicationExtensionFile);
		}
		
		// The new model per entity type, keyed by entity id. It is filled from the solution, then
		// the plugins, then the extension.
		Map<EntityType, Map<String, String>> targetSolutionDocuments = new HashMap<>();
		
		SolutionDefinition solutionDefinition;
		try {
			// Without a new package the stored one is resolved, so plugin or extension updates are
			// checked against the installed solution.
			if(applicationFile == null) {
				File applicationPackageFile = applicationRegistry.getLocalAppPackagePath(applicationId);
				solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolution(applicationPackageFile);
			}else {
				solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolution(applicationFile);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("解析应用文件错误：%s", (applicationFile != null ? applicationFile
							: applicationRegistry.getLocalAppPackagePath(applicationId)).getName()), e);
		}
		//方案
		EntityType.stream().forEach(entityType -> {
			// Copied for every entity type, not only tables, data types and enums, because the
			// reference check below covers all types.
			Map<String, String> documentMap = solutionDefinition.getEntityDocumentMap(entityType);
			targetSolutionDocuments.put(entityType, new HashMap<>(documentMap));
		});
		
		//应用插件定义
		Map<String, SolutionPluginDefinition> solutionPluginDefinitions = new HashMap<>();
		// Keyed by plugin name. New plugin files go in first, and an installed plugin is added
		// only if no new file has its name, so a new file replaces the installed plugin of the
		// same name.
		if (applicationPluginFiles != null) {
			for (File applicationPluginFile : applicationPluginFiles) {
				try {
					SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
					SolutionPluginDefinition solutionPluginDefinition = solutionPluginResolver.resolveSolutionPlugin(applicationPluginFile);
					solutionPluginDefinitions.put(solutionPluginDefinition.getName(), solutionPluginDefinition);
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("解析应用插件错误：%s", applicationPluginFile.getName()), e);
				}
			}
		}
		//其他应用插件
		Collection<File> solutionPluginFiles = ObjectContainer
				.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			try {
				SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
				SolutionPluginDefinition solutionPluginDefinition = solutionPluginResolver.resolveSolutionPlugin(solutionPluginFile);
				if(!solutionPluginDefinitions.containsKey(solutionPluginDefinition.getName())) {
					solutionPluginDefinitions.put(solutionPluginDefinition.getName(), solutionPluginDefinition);
				}
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("解析应用插件错误：%s", solutionPluginFile.getName()), e);
			}
		}
		//合并插件
		solutionPluginDefinitions.entrySet().forEach(entry -> {
			// For each plugin, its documents are laid over the current map and its increment is
			// then merged into the same map. Plugins are visited in HashMap order, so no order
			// between plugins is guaranteed.
			EntityType.stream().forEach(entityType -> {
					Map<String, String> documentMap = entry.getValue().getEntityDocumentMap(entityType);
					if(documentMap != null && !documentMap.isEmpty()) {
						targetSolutionDocuments.get(entityType).putAll(documentMap);
					}
					solutionDefinition.mergeSolutionPluginIncrement(targetSolutionDocuments.get(entityType), 
							entry.getValue());
			});
		});
		
		//应用扩展定义
		SolutionExtensionDefinition solutionExtensionDefinition = null;
		// A new extension replaces the stored one. Without a new file, the stored extension, if
		// its file exists, stays part of the model.
		if (applicationExtensionFile == null) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
					.getInstance(SolutionExtensionLocator.class);
			File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(applicationId);
			if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
				try {
					solutionExtensionDefinition = ObjectContainer
							.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionFile);
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("应用扩展解析错误：%s", solutionExtensionFile.getName()), e);
				}
			}
		} else {
			try {
				solutionExtensionDefinition = ObjectContainer
						.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(applicationExtensionFile);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("应用扩展解析错误：%s", applicationExtensionFile.getName()), e);
			}
		}
		if(solutionExtensionDefinition != null) {
			for(EntityType entityType : EntityType.values()) {
				Map<String, String> documentMap = solutionExtensionDefinition.getEntityDocumentMap(entityType);
				// Extension documents are applied last, so they override equal ids from the
				// solution and the plugins.
				targetSolutionDocuments.get(entityType).putAll(documentMap);
			}
		}
		
		//刷新数据和关联(实体属性和内部节点)
		Element solutionGOTElement = GOTXmlHelper.obtainGOTElement();
		targetSolutionDocuments.entrySet().forEach(entry -> {
			// Each entity type has a container element, found by its type XPath; entity documents
			// are placed under it.
			Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entry.getKey().getEntityTypeXPath());
			entry.getValue().entrySet().forEach(entityEntry -> {
				// Looks up an entity element by type name and id, for example ./Table[@id='T1'].
				// An existing element is removed so that each id appears only once.
				Element entityElement = (Element) entitysElement.selectSingleNode(String.format("./%s[@id='%s']", 
						entry.getKey().name(), entityEntry.getKey()));
				if(entityElement != null) {
					entitysElement.remove(entityElement);
				}
				Document document = FileUtils.parseStringToDocument(entityEntry.getValue());
				// The parsed root belongs to its own document and is detached before being added,
				// because dom4j does not let a node have two parents.
				entitysElement.add(document.getRootElement().detach());
			});
		});
		// Concurrent maps are used because entity types and entities are checked on parallel
		// streams. Each entity builds its message in its own StringBuilder.
		Map<EntityType, Map<String, String>> solutionRefError = new ConcurrentHashMap<>();
		EntityType.stream().parallel().forEach(entityType -> {
			Map<String,String> entityRefError = new ConcurrentHashMap<>();
			Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entityType.getEntityTypeXPath());
			List<Element> entityElements = entitysElement.elements(entityType.name());
			entityElements.parallelStream().forEach(entityElement -> {
				StringBuilder errorMessage = new StringBuilder();
				// Finds every element with a refentityid attribute inside the entity, at any
				// depth.
				List<Element> refPropertys = entityElement.selectNodes(".//*[@refentityid]");
				for(Element refProperty : refPropertys) {
					// The grandparent of the referencing property is the element that owns it.
					// When that element is the entity itself, the message names an entity
					// property; otherwise it names an inner node.
					Element refPropertyHostElement = refProperty.getParent().getParent();
					String refentityid = refProperty.attributeValue("refentityid");
					String refEntityXPath = GOTHelper.getEntityType(refentityid).getEntityXPathById(refentityid);
					Element refEntity = null;
					// An id containing a dot is looked up in the assembled new model. Any other id
					// is looked up in the running platform's GOTManager, whose entity XML is
					// parsed for the check.
					if(refentityid.contains(".")) {
						refEntity = (Element) solutionGOTElement.selectSingleNode(refEntityXPath);
					}else {
						GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class)
								.getEntity(refentityid);
						if(entity != null) {
							refEntity = FileUtils.parseStringToDocument(entity.getEntityXml()).getRootElement();
						}
					}
					
					if(refEntity == null) {
						if(refPropertyHostElement == entityElement) {
							errorMessage.append(String.format("实体属性【%s】关联实体节点【%s】不存在", 
									refProperty.elementText("Name"), refentityid))
							.append(System.lineSeparator());
						}else {
							errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体节点【%s】不存在",
									refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"),
											refProperty.elementText("Name"), refentityid))
							.append(System.lineSeparator());
						}
						
					}
					else if(refProperty.attribute("refinnerid") == null) {
						// For a whole-entity reference, the property value must equal the
						// referenced entity's name attribute.
						if(!refEntity.attributeValue("name").equals(refProperty.elementText("Value"))) {
							if(refPropertyHostElement == entityElement) {
								errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致", 
										refProperty.elementText("Name"), refProperty.elementText("Value"), 
										refEntity.getName(), refentityid, refEntity.attributeValue("name")))
								.append(System.lineSeparator());
							}else {
								errorMessage.append(String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致",
										refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"),
												refProperty.elementText("Name"), refProperty.elementText("Value"), 
												refEntity.getName(), refentityid, refEntity.attributeValue("name")))
								.append(System.lineSeparator());
							}
						}
						
					}else {
						// For an inner-node reference, the node with the given id must exist in
						// the referenced entity, and by default its name must equal the property
						// value.
						String refinnerid = refProperty.attributeValue("refinnerid");
						Element refInnerElement = (Element) refEntity.selectSingleNode(String.format(".//*[@id='%s']",
								refinnerid));
						if(refInnerElement == null) {
							if(refPropertyHostElement == entityElement) {
								errorMessage.append(String.format("实体属性【%s】关联实体内部节点【%s %s】不存在", 
										refProperty.elementText("Name"), refentityid, refinnerid));
							}else {
								errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体内部节点【%s %s】不存在",
										refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"),
												refProperty.elementText("Name"), refentityid, refinnerid));
							}
						}else if(!refInnerElement.attributeValue("name").equals(refProperty.elementText("Value"))) {
							// Name mismatches are tolerated for Component fields when the value
							// names one of the component's array items, as traced below.
							boolean valueMatch = true;
							// A Component TableField names a DataType in its Extends property. On
							// a FormDataSourceField or FormItem host, a value such as addr.city
							// matches when the field is named addr and that DataType has an array
							// item named city.
							if("TableField".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type"))) {
								Element extendsDataType = null;
								String extendsDataTypeId = GOTDom4jUtils.getPropertyRefEntityId(refInnerElement, "Extends");
								String xpath = EntityType.DataType.getEntityXPathById(extendsDataTypeId);
								if(extendsDataTypeId.contains(".")) {
									extendsDataType = (Element) solutionGOTElement.selectSingleNode(xpath);
								}else {
									GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class)
											.getDataType(extendsDataTypeId);
									if(dataType != null) {
										extendsDataType = FileUtils.parseStringToDocument(dataType.getEntityXml()).getRootElement();
									}
								}
								// If the extended DataType is not found in the model it was looked
								// up in, valueMatch stays true and no error is recorded.
								if(extendsDataType != null) {
									if("FormDataSourceField".equals(refProperty.getParent().getParent().getName()) 
											|| "FormItem".equals(refProperty.getParent().getParent().getName())) {
										List<Element> dataTypeArrayItems = extendsDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
										valueMatch = dataTypeArrayItems.stream().anyMatch(dataTypeArrayItem -> {
											String name = String.format("%s.%s", 
													refInnerElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name"));
											return name.equals(refProperty.elementText("Value"));
										});
									}else {
										valueMatch = false;
									}
								}
							}else if("DataType".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type"))){
								// When a Component DataType is referenced directly, only a
								// FormItem host may use the item form, for example value addr.city
								// for DataType addr with item city. Any other host counts as a
								// mismatch.
								if("FormItem".equals(refProperty.getParent().getParent().getName())) {
									List<Element> dataTypeArrayItems = refInnerElement.selectNodes("./DataTypeArray/DataTypeArrayItem");
									valueMatch = dataTypeArrayItems.stream().anyMatch(dataTypeArrayItem -> {
										String name = String.format("%s.%s", 
												refInnerElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name"));
										return name.equals(refProperty.elementText("Value"));
									});
								}else {
									valueMatch = false;
								}
							}else {
								// Any other kind of inner node must match by name exactly.
								valueMatch = false;
							}
							if(!valueMatch) {
								if(refPropertyHostElement == entityElement) {
									errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致", 
											refProperty.elementText("Name"), refProperty.elementText("Value"), 
											refEntity.getName(), refentityid, refEntity.attributeValue("name"), 
											refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name")))
									.append(System.lineSeparator());
								}else {
									errorMessage.append(String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致",
											refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"),
													refProperty.elementText("Name"), refProperty.elementText("Value"), 
													refEntity.getName(), refentityid, refEntity.attributeValue("name"), 
													refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name")))
									.append(System.lineSeparator());
								}
							}
						}
					}
				}
				if(errorMessage.length() > 0) {
					// Only entities with at least one problem are recorded, keyed by their id.
					entityRefError.put(entityElement.attributeValue("id"), errorMessage.toString());
				}
			});
			if(!entityRefError.isEmpty()) {
				solutionRefError.put(entityType, entityRefError);
			}
		});
		if (!solutionRefError.isEmpty()) {
			// The cause carries the full map as fastjson JSON, from entity type to entity id to
			// message.
			throw new ERPException(ERPExceptionType.ERROR, "更新应用与当前运行环境不兼容", new IllegalArgumentException(JSONObject.toJSONString(solutionRefError)));
		}

		// The application is stopped only now, after all checks have passed.
		boolean running = applicationRegistry.isRuning(applicationId);
		if (running) {
			unloadLocalApp(applicationId);
		}
		
		//现有数据模型
		//方案
		MemoryDatadictionary sourceDatadictionary = new MemoryDatadictionary();
		// The source model is rebuilt from the stored files, independently of the new inputs.
		File sourceSolutionFile = applicationRegistry.getLocalAppPackagePath(applicationId);
		SolutionDefinition sourceSolution;
		try {
			sourceSolution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(sourceSolutionFile);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("解析方案文件错误：%s", sourceSolutionFile.getAbsolutePath()), e);
		}
		//方案插件
		List<SolutionPluginDefinition> sourceSolutionPluginDefinitions = new ArrayList<>();
		// Every installed plugin belongs to the source model, including any that is about to be
		// replaced.
		ObjectContainer
				.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId).forEach(pluginFile -> {
					try {
						SolutionPluginDefinition pluginDefinition = ObjectContainer
								.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(pluginFile);
						sourceSolutionPluginDefinitions.add(pluginDefinition);
					} catch (IOException e) {
						throw new ERPException(ERPExceptionType.ERROR, 
								String.format("解析方案插件错误：%s", pluginFile.getAbsolutePath()), e);
					}
		});
		//方案扩展
		File solutionExtensionFile = (ObjectContainer
				.getInstance(SolutionExtensionLocator.class)).getSolutionExtensionFile(applicationId);
		SolutionExtensionDefinition sourceSolutionExtensionDefinition = null;
		if(solutionExtensionFile != null && solutionExtensionFile.exists()) {
			try {
				sourceSolutionExtensionDefinition = ObjectContainer
						.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionFile);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("解析应用扩展错误：%s", solutionExtensionFile.getAbsolutePath()), e);
			}
		}
		
		
		// Only tables, data types and enums feed the schema merge. For each type, the solution
		// documents receive each plugin's increment; plugin documents and the stored extension are
		// then laid over them.
		for(EntityType entityType : EntityType.values()) {
			if(entityType == EntityType.Enum || entityType == EntityType.DataType || entityType == EntityType.Table) {
				Map<String, String> entityDocuments = new HashMap<>();
				entityDocuments.putAll(sourceSolution.getEntityDocumentMap(entityType));
				sourceSolutionPluginDefinitions.forEach(pluginDefinition -> sourceSolution.mergeSolutionPluginIncrement(entityDocuments, pluginDefinition));
				sourceSolutionPluginDefinitions.forEach(pluginDefinition -> entityDocuments.putAll(pluginDefinition.getEntityDocumentMap(entityType)));
				if(sourceSolutionExtensionDefinition != null) {
					entityDocuments.putAll(sourceSolutionExtensionDefinition.getEntityDocumentMap(entityType));
				}
				String[] entityDocumentArray = entityDocuments.values().toArray(new String[entityDocuments.size()]);
				if(entityType == EntityType.Enum) {
					sourceDatadictionary.addEnumDocuments(entityDocumentArray);
				}else if(entityType == EntityType.DataType) {
					sourceDatadictionary.addDataTypeDocuments(entityDocumentArray);
				}else if(entityType == EntityType.Table) {
					sourceDatadictionary.addTableDocuments(entityDocumentArray);
				}
			}
		}
		
		//定义层
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// Platform layer documents are added to the source in a separate call, after the
		// application's documents.
		EntityType.stream()
			.filter(entityType -> (entityType == EntityType.Enum || entityType == EntityType.DataType || entityType == EntityType.Table))
			.forEach(entityType -> {
				Map<String, String> entityDocuments = new HashMap<>();
				entityDocuments.putAll(layerDefinationManager.getLayer("sys").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("obj").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("iny").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("ent").getEntityDocumentMap(entityType));
				String[] entityDocumentArray = entityDocuments.values().toArray(new String[entityDocuments.size()]);
				if(entityType == EntityType.Enum) {
					sourceDatadictionary.addEnumDocuments(entityDocumentArray);
				}else if(entityType == EntityType.DataType) {
					sourceDatadictionary.addDataTypeDocuments(entityDocumentArray);
				}else if(entityType == EntityType.Table) {
					sourceDatadictionary.addTableDocuments(entityDocumentArray);
				}
			});

		//新的数据模型
		MemoryDatadictionary targetDatadictionary = new MemoryDatadictionary();
		//定义层
		EntityType.stream()
			.filter(entityType -> (entityType == EntityType.Enum || entityType == EntityType.DataType || entityType == EntityType.Table))
			.forEach(entityType -> {
				// The target combines the platform layers and the new model in one map, so on an
				// equal id the new model's document wins over the platform's.
				Map<String, String> entityDocuments = new HashMap<>();
				entityDocuments.putAll(layerDefinationManager.getLayer("sys").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("obj").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("iny").getEntityDocumentMap(entityType));
				entityDocuments.putAll(layerDefinationManager.getLayer("ent").getEntityDocumentMap(entityType));
				entityDocuments.putAll(targetSolutionDocuments.get(entityType));
				String[] entityDocumentArray = entityDocuments.values().toArray(new String[entityDocuments.size()]);
				if(entityType == EntityType.Enum) {
					targetDatadictionary.addEnumDocuments(entityDocumentArray);
				}else if(entityType == EntityType.DataType) {
					targetDatadictionary.addDataTypeDocuments(entityDocumentArray);
				}else if(entityType == EntityType.Table) {
					targetDatadictionary.addTableDocuments(entityDocumentArray);
				}
			});
		
		// The migration runs before any file is replaced. mergeDBSchema commits per data area, so
		// if copying the files below fails, the databases have already been changed.
		mergeDBSchema(sourceDatadictionary, targetDatadictionary);


		// application is non-null here, because it was set when the package was validated above.
		if(applicationFile != null) {
			Element applicationDescription = readApplicationDescription(applicationFile);
			File target = applicationRegistry.getLocalAppPackagePath(application.getId());
			try {
				FileUtils.copyFile(applicationFile, target);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("更新应用文件资源错误：%s", target.getAbsolutePath()), e);
			}
			application.setName(applicationDescription.elementText("name"));
			application.setVersion(applicationDescription.elementText("version"));
			applicationRegistry.updateApplication(application);
		}
		if (applicationPluginFiles != null) {
			applicationPluginFiles.forEach(applicationPluginFile -> {
				SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
				// Validation runs again only to read the plugin name for the stored file path.
				File solutionPluginPath = new File(solutionPluginLocator.getSolutionPluginsRoot(),
						applicationId + "/" + validateSolutionPluginPackageFile(applicationId, applicationPluginFile) + ".plugin");
				try {
					if (solutionPluginPath.exists())
						solutionPluginPath.delete();
					FileUtils.copyFile(applicationPluginFile, solutionPluginPath);
				} catch (IOException e) {
					throw new ApplicationException(String.format("安装应用%s插件错误", applicationId), e);
				}
			});
		}
		// The extension is stored under the fixed name <id>.app.ext, replacing any earlier one.
		if (applicationExtensionFile != null) {
			SolutionExtensionLocator solutionExtensionLocator = ObjectContainer
					.getInstance(SolutionExtensionLocator.class);
			File solutionExtensionPath = new File(solutionExtensionLocator.getSolutionExtensionsRoot(),
					applicationId + ".app.ext");
			try {
				if (solutionExtensionPath.exists())
					solutionExtensionPath.delete();
				FileUtils.copyFile(applicationExtensionFile, solutionExtensionPath);
			} catch (IOException e) {
				throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
			}
		}
		if (running)
			loadLocalApp(applicationId);
	}

	/**
	 * Removes an installed Local application. It stops the application if it is running, then
	 * merges its application, plugin and extension models into an empty dictionary, which removes
	 * that model from every data area. It then deletes the stored package, plugin files and
	 * extension file, and finally removes the registration. A failed migration leaves the files
	 * and registration untouched, with the application stopped.
	 */
	@Override
	public void uninstallApplication(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("卸载失败：应用%s未安装", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ERPException("应用类型不支持卸载");
		}
		if (application.isRuning()) {
			unloadLocalApp(applicationId);
		}
		File tempWorkDir = FileUtils.mkTempDir();
		try {
			File localAppPackagePath = registryManager.getLocalAppPackagePath(application.getId());
			// Unpacks the whole stored package with ZipUtil, not only the <id>.app entry.
			ZipUtil.unZipFiles(localAppPackagePath.getAbsolutePath(), tempWorkDir.getAbsolutePath());
			File solutionPackageFile = new File(tempWorkDir, application.getId() + ".app");
			ApplicationSecurityUtils.decryptFile(application.getId(), application.getName(),
					application.getVersion(), solutionPackageFile);
			ApplicationDatadictionary applicationDatadictionary = new ApplicationDatadictionary();
			ZipUtils.unZipFiles(solutionPackageFile, tempWorkDir);
			File solutionGOTPackageFile = new File(tempWorkDir, "/model/" + application.getId() + ".got");
			applicationDatadictionary.addGOTFile(solutionGOTPackageFile);

			
			Collection<File> solutionPluginFiles = ObjectContainer
					.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
			for (File solutionPluginFile : solutionPluginFiles) {
				if (solutionPluginFile.isFile()) {
					File solutionPluginTempDir = FileUtils.mkUUIDSubDir(tempWorkDir);
					ZipUtils.unZipFiles(solutionPluginFile, solutionPluginTempDir);
					File solutionPluginGOTPackageFile = (new File(solutionPluginTempDir, "/model")).listFiles(new FileFilter() {
						public boolean accept(File file) {
							return file.getName().endsWith(".got");
						}
					})[0];
					applicationDatadictionary.addGOTFile(solutionPluginGOTPackageFile);
				}
			}

			File solutionExtensionFile = ObjectContainer
					.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(applicationId);
			// An extension located as a regular file is unzipped. Otherwise the locator's path is
			// treated as a directory, and its model/got file is read.
			if (solutionExtensionFile != null) {
				if (solutionExtensionFile.isFile()) {
					File solutionExtensionTempDir = FileUtils.mkUUIDSubDir(tempWorkDir);
					ZipUtils.unZipFiles(solutionExtensionFile, solutionExtensionTempDir);
					File gotPackageFile = new File(solutionExtensionTempDir, "/model/"
							+ applicationId + ".got");
					applicationDatadictionary.addGOTFile(gotPackageFile);
				} else {
					applicationDatadictionary.addGOTFile(new File(solutionExtensionFile, "/model/got"));
				}
			}
			// The target is empty, so everything in the combined model is treated as removed in
			// each data area.
			mergeDBSchema(applicationDatadictionary, new ApplicationDatadictionary());
		} catch (IOException e) {
			throw new ApplicationException(
					String.format("卸载Local应用%s错误", application.getId()), e);
		} finally {
			if (tempWorkDir != null && tempWorkDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempWorkDir);
				} catch (IOException e) {
				}
			}
		}

		File localAppPackagePath = registryManager.getLocalAppPackagePath(applicationId);
		// File deletions ignore their boolean results; the registration is removed last.
		if (localAppPackagePath.isFile() && localAppPackagePath.exists()) {
			localAppPackagePath.delete();
		}
		Collection<File> solutionPluginFiles = ObjectContainer
				.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
		for (File solutionPluginFile : solutionPluginFiles) {
			if (solutionPluginFile.isFile()) {
				solutionPluginFile.delete();
			}
		}
		File solutionExtensionFile = ObjectContainer
				.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(applicationId);
		if (solutionExtensionFile != null && solutionExtensionFile.isFile()) {
			solutionExtensionFile.delete();
		}
		registryManager.removeApplication(applicationId);
	}

	/**
	 * Removes one plugin by name. Its file <plugins root>/<id>/<plugin id>.plugin must exist. The
	 * migration goes from the application plus that plugin to the application alone; then the file
	 * is deleted and the application restarted if it was running. Other installed plugins and the
	 * extension are in neither model.
	 */
	@Override
	public void uninstallApplicationPlugin(String applicationId, String applicationPluginId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null) {
			throw new ApplicationException(String.format("应用%s未安装", applicationId));
		}
		if (application.getType() != Type.Local) {
			throw new ApplicationException(String.format("应用%s所属类型不支持插件", applicationId));
		}
		File sourceApplicationPluginFile = new File(
				ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot(),
				applicationId + "/" + applicationPluginId + ".plugin");
		if (!sourceApplicationPluginFile.exists()) {
			throw new ApplicationException(String.format("应用%s插件%s文件缺失，无法卸载",
					applicationId, applicationPluginId));
		}

		boolean running = application.isRuning();
		if (running) {
			unloadLocalApp(applicationId);
		}

		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = new File(tempDir, UUID.randomUUID().toString());
			sourceTempDir.mkdirs();
			File appPackageFile = registryManager
					.getLocalAppPackagePath(applicationId);
			ZipUtils.unZipFiles(appPackageFile, applicationId + ".app", sourceTempDir);
			appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			ZipUtils.unZipFiles(appPackageFile, null, new File(sourceTempDir, "/solution"));
			File applicationGOTFile = new File(sourceTempDir, "/solution/model/" + applicationId + ".got");

			ZipUtils.unZipFiles(sourceApplicationPluginFile, new File(sourceTempDir, "/solutionPlugin"));
			// The plugin's model is expected at model/<plugin id>.got, so the id passed in must
			// equal the plugin's model file name.
			File sourcePluginGOTFile = new File(sourceTempDir,
					"/solutionPlugin/model/" + applicationPluginId + ".got");

			ApplicationDatadictionary sourceDatadictionary = new ApplicationDatadictionary();
			sourceDatadictionary.addGOTFile(applicationGOTFile);
			sourceDatadictionary.addGOTFile(sourcePluginGOTFile);

			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(applicationGOTFile);

			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		} finally {
			try {
				FileUtils.deleteDirectory(tempDir);
			} catch (IOException e) {
			}
		}
		if (sourceApplicationPluginFile.exists())
			sourceApplicationPluginFile.delete(); 
		if (running)
			loadLocalApp(applicationId); 
	}

	/**
	 * Removes the extension of a Local application, returning silently when the application is
	 * unknown or not Local. It requires both that the current layer is "ext" and that the
	 * extension manager knows the application. The source is the application, plugins and
	 * extension, and the target drops the extension. Afterwards the extension file is deleted with
	 * Files.delete, which throws if it is missing, and the application is restarted if it was
	 * running.
	 */
	@Override
	public void uninstallApplicationExtension(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(applicationId);
		if (application == null || application.getType() != Type.Local)
			return;
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		if (!layerDefinationManager.getCurrentLayer().getLayerName().equals("ext")) {
			throw new ApplicationException(String.format("应用%s不存在扩展", applicationId));
		}
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		if (!solutionExtensionDefinitionManager.solutionExtensionExists(applicationId)) {
			throw new ApplicationException(String.format("应用%s不存在扩展", applicationId));
		}
		boolean running = application.isRuning();
		if (running) {
			try {
				// Unlike the other methods, a failed unload is only logged here, and the removal
				// continues.
				unloadLocalApp(applicationId);
			} catch (Exception e) {
				log.warn(String.format("停止扩展%s错误", applicationId), e);
			}
		}
		File tempDir = FileUtils.mkTempDir();
		try {
			File sourceTempDir = new File(tempDir, UUID.randomUUID().toString());
			sourceTempDir.mkdirs();
			File appPackageFile = registryManager
					.getLocalAppPackagePath(applicationId);
			ZipUtils.unZipFiles(appPackageFile, applicationId + ".app", sourceTempDir);
			appPackageFile = new File(sourceTempDir, applicationId + ".app");
			ApplicationSecurityUtils.decryptFile(applicationId, application.getName(),
					application.getVersion(), appPackageFile);
			// Only model/<id>.got is extracted, and the next line expects it directly under
			// sourceTempDir.
			ZipUtils.unZipFiles(appPackageFile, "model/" + applicationId + ".got", sourceTempDir);
			File applicationGOTFile = new File(sourceTempDir, applicationId + ".got");

			List<File> solutionPluginGOTFiles = new ArrayList<>();
			Collection<File> solutionPluginFiles = ObjectContainer
					.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(applicationId);
			for (File solutionPluginFile : solutionPluginFiles) {
				if (solutionPluginFile.isFile()) {
					File solutionPluginTempDir = FileUtils.mkUUIDSubDir(tempDir);
					ZipUtils.unZipFiles(solutionPluginFile, solutionPluginTempDir);
					File solutionPluginGOTFile = (new File(solutionPluginTempDir, "/model")).listFiles(new FileFilter() {
						public boolean accept(File file) {
							return file.getName().endsWith(".got");
						}
					})[0];
					solutionPluginGOTFiles.add(solutionPluginGOTFile);
				}
			}

			File currentExtensionFile = ObjectContainer
					.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(applicationId);
			if (currentExtensionFile == null || !currentExtensionFile.exists()) {
				throw new ApplicationException(String.format("应用%s扩展文件不存在", applicationId));
			}
			File extensionGOTFile;
			if (currentExtensionFile.isFile()) {
				// The same single-entry extraction is used for the extension model, into a
				// SolutionExtension subdirectory.
				ZipUtils.unZipFiles(currentExtensionFile,"model/"+applicationId+".got", new File(sourceTempDir, "SolutionExtension"));
				extensionGOTFile = new File(sourceTempDir, "SolutionExtension/" + applicationId + ".got");
			} else {
				// An extension in directory form keeps its model at model/got.
				extensionGOTFile = new File(currentExtensionFile, "/model/got");
			}
			ApplicationDatadictionary sourceDatadictionary = new ApplicationDatadictionary();
			sourceDatadictionary.addGOTFile(applicationGOTFile);

			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				sourceDatadictionary.addGOTFile(solutionPluginGOTFile);
			}
			sourceDatadictionary.addGOTFile(extensionGOTFile);

			ApplicationDatadictionary targetDatadictionary = new ApplicationDatadictionary();
			targetDatadictionary.addGOTFile(applicationGOTFile);
			for (File solutionPluginGOTFile : solutionPluginGOTFiles) {
				targetDatadictionary.addGOTFile(solutionPluginGOTFile);
			}

			mergeDBSchema(sourceDatadictionary, targetDatadictionary);
		} finally {
			if (tempDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {
				}
			}
		}
		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
		File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(applicationId);
		try {
			Files.delete(solutionExtensionFile.toPath());
		} catch (Exception e) {
			throw new ApplicationException(String.format("安装应用%s扩展文件错误", applicationId), e);
		}
		if (running)
			loadLocalApp(applicationId); 
	}

	/**
	 * Migrates every data area from the source model to the target model in two passes. The first
	 * pass checks existing data against the change in each data area. It throws at the first area
	 * that reports messages, before any structure is altered anywhere. The second pass, per data
	 * area, compares the models, applies the structural changes to the differing tables and
	 * commits in its own transaction. With no data areas, nothing happens.
	 */
	private void mergeDBSchema(Datadictionary source, Datadictionary target) {
		Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class)
				.getDataAreas();
		MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();
		// No table-name patterns are excluded when reading the databases.
		Collection<String> ignoreReaderRegexs = Collections.EMPTY_LIST;
		// Shared across data areas, but a non-empty buffer throws right after that area's check,
		// so a thrown message holds only one area's problems.
		StringBuffer errorBuffer = new StringBuffer();
		for (DataArea dataArea : dataAreas) {
			log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), ignoreReaderRegexs);
			try {
				mergeDatabase.validateDatabaseData(source, target, database, new ProgressMonitorAdapter() {
					public void onWorked(String tableId, String tableName, String message) {
						// Each reported data problem becomes one line of table name and message.
						errorBuffer.append(String.format("%s:%s", tableName, message)).append(System.getProperty("line.separator"));
					}
					
					public void onException(Throwable e) {
						// A failure reported by the validator is turned into an ERPException that
						// names the data area.
						throw new ERPException(String.format("账套【%s】数据兼容性校验失败", dataArea.getName()), e);
					}
				});
				if (errorBuffer.length() > 0) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("账套【%s】数据兼容性不符合升级要求：%s",
									dataArea.getName(), errorBuffer.toString()));
				}
			} finally {
				// The connection is closed for each data area whether the check passed or not.
				if (database != null) {
					database.close();
					database = null;
				}
			}
		}

		for (DataArea dataArea : dataAreas) {
			Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), ignoreReaderRegexs);
			try {
				database.beginTransaction();
				log.debug(String.format("账套【%s】数据库结构差异分析", dataArea.getName()));
				// The diff is computed from the two models alone, without the database. The
				// reported table ids limit modifyDatabase to those tables.
				Set<String> diffTables = new HashSet<>();
				mergeDatabase.compareGotDatabase(source, target, new ProgressMonitorAdapter() {
					public void onWorked(String tableId, String tableName, String message) {
						diffTables.add(tableId);
					}
					
					public void onException(Throwable e) {
						throw new ERPException(String.format("账套【%s】数据库结构分析异常", dataArea.getName()), e);
					}
				});

				log.debug(String.format("账套【%s】数据库结构拟合", dataArea.getName()));
				mergeDatabase.modifyDatabase(diffTables, source, target, database, new ProgressMonitorAdapter() {
					public void onWorked(String tableId, String tableName, String message) {
						log.debug(message);
					}
					
					public void onException(Throwable e) {
						throw new ERPException(String.format("账套【%s】数据库结构拟合失败", dataArea.getName()), e);
					}
				});
				// Each data area commits on its own. If a later area fails, the areas already
				// processed keep their changes.
				database.commitTransaction();
			} catch (Throwable e) {
				// Rollback errors are ignored so that the original failure is the one rethrown. An
				// ERPException passes through unchanged; anything else is wrapped.
				try {
					database.rollbackTransaction();
				}catch(Exception ex) {}
				if(e instanceof ERPException) {
					throw e;
				}
				throw new ERPException("数据库结构拟合错误", e);
			} finally {
				if (database != null) {
					database.close();
					database = null;
				}
			}
		}
	}

	/**
	 * Marks an installed application as disabled, unloading it first when it is Local and running.
	 * An application that is already disabled is left as it is, and an unknown id throws.
	 */
	@Override
	public void disableApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", appId));
		}
		if (application.getStatus() == Application.State.Disable) {
			return;
		}
		if (application.getType() == Type.Local && registryManager.isRuning(appId)) {
			unloadLocalApp(appId);
		}
		registryManager.disableApplication(appId);
	}

	/**
	 * Enables and starts an installed application. It returns at once if the application is
	 * already enabled and running. Otherwise it enables the application if needed, and loads it
	 * when it is Local and stopped. The license is not checked here.
	 */
	@Override
	public void enableApplication(String appId) {
		ApplicationRegistry registryManager = ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", appId));
		}
		if (application.getStatus() == Application.State.Enable && registryManager.isRuning(appId)) {
			return;
		}
		if (application.getStatus() != Application.State.Enable) {
			registryManager.enableApplication(appId);
		}
		// Non-Local applications are only marked enabled; they are never loaded here.
		if (application.getType() == Type.Local && !registryManager.isRuning(appId)) {
			loadLocalApp(appId);
		}
	}

	/**
	 * Validates and stores a new license key for a Local application, and starts the application
	 * if it is enabled but not running. For other application types the call does nothing. An
	 * invalid key throws from validateLicense before anything is stored.
	 */
	@Override
	public void changeLicenseKey(String appId, String license) {
		ApplicationRegistry registryManager = (ApplicationRegistry) ObjectContainer
				.getInstance(ApplicationRegistry.class);
		Application application = registryManager.loadApplication(appId);
		if (application == null) {
			throw new ERPException(String.format("应用%s未安装", new Object[] { appId }));
		}
		if (application.getType() == Type.Local) {
			LicenseManager.validateLicense(application, license);
			registryManager.changeLicenseKey(appId, license);
			if (application.getStatus() == Application.State.Enable
					&& !registryManager.isRuning(application.getId())) {
				loadLocalApp(appId);
			}
		}
	}

	/**
	 * Starts a Local application unless the registry already reports it running. The solution
	 * loader loads it, and the calling thread's context class loader is switched to the current
	 * layer class loader. The Spring MVC context is then refreshed using the application's class
	 * loader from the "app" layer. The context class loader change stays on the calling thread
	 * after the method returns.
	 */
	private void loadLocalApp(String applicationId) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		if (!registryManager.isRuning(applicationId)) {
			ObjectContainer.getInstance(SolutionLoader.class).loadSolution(applicationId);
			LayerClassLoader currentLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader();
			Thread.currentThread().setContextClassLoader((ClassLoader) currentLayerClassLoader);
			LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
			LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(applicationId);
			refreshWebApplicationContext(appClassLoader);
		}
	}

	/**
	 * Stops a Local application. It captures the application's class loader from the "app" layer
	 * and unloads the solution. Once the server has started, it clears the caches tied to that
	 * class loader and refreshes the Spring MVC context. Any failure becomes an ERPException. In
	 * every case a garbage collection is requested and the thread sleeps for one second before
	 * returning.
	 */
	private void unloadLocalApp(String applicationId) {
		try {
			LayerClassLoader layerClassLoader = ObjectContainer
					.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
			// Fetched before unloadSolution, so the Spring caches tied to this class loader can
			// still be cleared afterwards.
			LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(applicationId);
			ObjectContainer.getInstance(SolutionLoader.class).unloadSolution(applicationId);
			// Before the server has started there is no web context to refresh, so only the
			// solution is unloaded.
			if (ServerStat.getStat().isStarted()) {
				refreshWebApplicationContext(appClassLoader);
			}
		} catch (Throwable e) {
			throw new ERPException(ERPExceptionType.ERROR, 
					String.format("应用停用错误：%s", applicationId), e);
		} finally {
			// System.gc is only a request to the JVM. Together with the 1000 ms sleep, it adds
			// about one second to every unload; an interrupt during the sleep is swallowed.
			System.gc();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Refreshes the Spring web context registered by the FrameworkServlet named mvc. It first
	 * clears reflection and introspection caches for the given application class loader and points
	 * the context's resource loading at the current layer class loader. If no such context exists,
	 * or it is not configurable, nothing happens.
	 */
	private void refreshWebApplicationContext(LayerAppClassLoader appClassLoader) {
		ServletContext servletContext = ObjectContainer
				.getInstance(ServletContextManager.class).getServletContext();
		// SERVLET_CONTEXT_PREFIX plus the servlet name is the servlet-context attribute under
		// which a FrameworkServlet publishes its own context; here the servlet is named mvc.
		String attributeName = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "mvc";
		WebApplicationContext webApplicationContext = WebApplicationContextUtils
				.getWebApplicationContext(servletContext, attributeName);
		if (webApplicationContext instanceof ConfigurableApplicationContext) {
			clearSpringCache(appClassLoader);
			if (webApplicationContext instanceof DefaultResourceLoader) {
				DefaultResourceLoader resourceLoader = (DefaultResourceLoader) webApplicationContext;
				LayerClassLoader classLoader = ObjectContainer
						.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader();
				// Set before the refresh so that the classes and resources loaded by the refresh
				// resolve through the layer class loaders.
				resourceLoader.setClassLoader((ClassLoader) classLoader);
			}
			((ConfigurableApplicationContext) webApplicationContext).refresh();
		}
	}

	/**
	 * Drops cached annotation, reflection and bean-introspection data so that a refresh does not
	 * reuse metadata of classes from a removed or replaced application class loader.
	 * CachedIntrospectionResults is cleared for the given loader, and errors from the JDK
	 * Introspector flush are ignored.
	 */
	private void clearSpringCache(LayerAppClassLoader appClassLoader) {
		AnnotationUtils.clearCache();
		ReflectionUtils.clearCache();
		CachedIntrospectionResults.clearClassLoader(appClassLoader);
		try {
			Introspector.flushCaches();
		} catch (Exception exception) {}
	}
}
