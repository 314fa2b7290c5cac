/*
 * Checks and applies an upgrade bundle made of a zip of `.lyr` layer archives plus optional
 * application packages, `.plugin` files and `.app.ext` files. `updateModel` first checks every
 * input. It then unpacks the layers and resolves them, and resolves each installed application
 * together with its plugins and extension, letting a same-named upgrade file take the place of the
 * installed one. The combined model then goes through a reference check
 * (`validateGOTCompatibility`) and a database schema merge over all data areas (`mergeDBSchema`).
 * Only after both succeed does `updateFileResources` copy the new files into place. Each step gets
 * its shared services from `ObjectContainer`, collects problems into a message and throws one
 * `ERPException`, and deletes the temporary directories it made in `finally` blocks.
 */
package com.calvito.core.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvito.Application;
import com.calvito.ApplicationConstants;
import com.calvito.core.ApplicationRegistry;
import com.calvito.core.BusinessModelManager;
import com.calvito.util.GOTXmlHelper;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.MemoryDatadictionary;
import info.dravedor.got.merge.MergeDatabase;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Holds no state apart from the logger, so each call works only on its arguments and on services
 * looked up from `ObjectContainer` at the moment they are needed.
 */
public class BusinessModelManagerImpl implements BusinessModelManager {

    private static Logger log = Logger.getLogger(BusinessModelManagerImpl.class);

    /**
     * The steps run in a fixed order. All four validators run before any temporary directory is
     * made. The model checks and the per-data-area schema merge then run inside the try block.
     * Files are deployed only if that block finishes without throwing, so a failed check leaves
     * the installed files untouched. `lyrsFile` is required, while each of the three collections
     * may be null or empty.
     */
    @Override
    public void updateModel(File lyrsFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) {
        validateBusinessFile(lyrsFile);
        validateSolutionFile(solutionFiles);
        validateSolutionPluginFiles(solutionPluginFiles);
        validateSolutionExtensionFiles(solutionExtensionFiles);

        // Created only once every validator has passed. The `finally` below removes it whether
        // resolution succeeds or throws.
        File tempDir = FileUtils.mkTempDir();
        try {
            List<LayerDefination> layerDefinations = new ArrayList<>();
            List<SolutionDefinition> solutionDefinitions = new ArrayList<>();
            List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<>();
            List<SolutionExtensionDefinition> solutionExtensionDefinitions = new ArrayList<>();

            // 层链解析
            ZipUtils.unZipFiles(lyrsFile, tempDir);
            // Each `.lyr` entry is unpacked into a subdirectory named by its three-letter code,
            // and then every top-level file is deleted. This leaves the layer directories as what
            // `resolveLayers` reads.
            for (File lyrFile : tempDir.listFiles()) {
                if (lyrFile.getName().endsWith(".lyr")) {
                    // `validateBusinessFile` has already required names of the form
                    // `layer_xxx.lyr` (compared in lower case), so characters 6 to 8 are the layer
                    // code. For example, `layer_sys.lyr` gives `sys`, because `layer_` is six
                    // characters long.
                    File layerDir = new File(tempDir, lyrFile.getName().substring(6, 9));
                    layerDir.mkdirs();
                    ZipUtils.unZipFiles(lyrFile, layerDir);
                }
                lyrFile.delete();
            }
            try {
                // Gives one definition per unpacked layer directory. The order of this list
                // matters later: `validateGOTCompatibility` lets the entry nearest the front of
                // the list win when two layers define the same entity id.
                LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
                layerDefinations = layerResolver.resolveLayers(tempDir.getAbsolutePath());
            } catch (IOException e) {
                // Any I/O failure while resolving layers is reported under the name of the whole
                // upgrade archive, not of the single layer.
                throw new ERPException(ERPExceptionType.ERROR, String.format("业务底座文件层链解析错误：%s", lyrsFile.getName()), e);
            }

            // 方案包解析
            ObjectContainer.getInstance(ApplicationRegistry.class).loadApplications().stream().forEach(application -> {
                // 已安装方案
                String solutionName = application.getId();
                // Starts from the installed package of each registered application. When upgrade
                // packages are given, a file named exactly `<application id>` plus
                // `PACKAGE_SUFFIX` replaces it. Otherwise the local package path is looked up
                // again. Upgrade packages that match no registered application are never reached
                // here, and `validateSolutionFile` rejects them beforehand anyway.
                File solutionFile = ObjectContainer.getInstance(ApplicationRegistry.class).getLocalAppPackagePath(solutionName);

                // 以升级包为准
                if (solutionFiles != null) {
                    String solutionFileName = String.format("%s%s", solutionName, ApplicationConstants.PACKAGE_SUFFIX);
                    // `findFirst` means that if two upgrade files carry the same name, the first
                    // one in the collection's iteration order is used.
                    Optional<File> solutionFileOptional = solutionFiles.stream().filter(file -> {
                        return solutionFileName.equals(file.getName());
                    }).findFirst();
                    if (solutionFileOptional.isPresent()) {
                        solutionFile = solutionFileOptional.get();
                    } else {
                        solutionFile = ObjectContainer.getInstance(ApplicationRegistry.class).getLocalAppPackagePath(solutionName);
                    }
                }

                // 解析方案包
                if (solutionFile != null) {
                    SolutionDefinition solutionDefinition = null;
                    try {
                        // A resolve failure aborts the whole forEach over applications by throwing
                        // out of the lambda. The temporary directory is still removed by the outer
                        // `finally`.
                        solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
                    } catch (IOException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用文件错误：%s", solutionFile.getAbsolutePath()), e);
                    }
                    solutionDefinitions.add(solutionDefinition);

                    SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
                    // Only plugins the locator already knows for this application are resolved. An
                    // upgrade `.plugin` file takes the place of an installed one when the two file
                    // names are equal. `validateSolutionPluginFiles` has already required every
                    // upgrade plugin to match an installed plugin file.
                    solutionPluginLocator.getSolutionPluginFiles(solutionDefinition.getSolutionName()).forEach(pluginFile -> {
                        File solutionPluginFile = pluginFile;
                        // 已安装插件以升级文件为准
                        if (solutionPluginFiles != null && !solutionPluginFiles.isEmpty()) {
                            Optional<File> solutionPluginFileOptional = solutionPluginFiles.stream().filter(file -> {
                                return pluginFile.getName().equals(file.getName());
                            }).findFirst();
                            if (solutionPluginFileOptional.isPresent()) {
                                solutionPluginFile = solutionPluginFileOptional.get();
                            }
                        }

                        // 解析插件文件
                        if (solutionPluginFile != null) {
                            SolutionPluginDefinition solutionPluginDefinition = null;
                            try {
                                // Resolves either the installed plugin file or its upgrade
                                // replacement. An I/O error is wrapped with the path of whichever
                                // file was actually read.
                                solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(solutionPluginFile);
                            } catch (IOException e) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("解析插件文件错误：%s", solutionPluginFile.getAbsolutePath()), e);
                            }
                            solutionPluginDefinitions.add(solutionPluginDefinition);
                        }
                    });

                    // 扩展包解析
                    SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
                    // An application has at most one extension file here. When the locator returns
                    // null, no extension is resolved for it, even if one was uploaded. The
                    // validator refuses uploads that have no installed counterpart.
                    File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(solutionDefinition.getSolutionName());
                    if (solutionExtensionFile != null) {
                        if (solutionExtensionFiles != null && !solutionExtensionFiles.isEmpty()) {
                            String solutionExtensionFileName = solutionExtensionFile.getName();
                            Optional<File> solutionExtensionFileOptional = solutionExtensionFiles.stream().filter(file -> {
                                return file.getName().equals(solutionExtensionFileName);
                            }).findFirst();
                            if (solutionExtensionFileOptional.isPresent()) {
                                solutionExtensionFile = solutionExtensionFileOptional.get();
                            }
                        }

                        SolutionExtensionDefinition solutionExtensionDefinition = null;
                        try {
                            // Resolves the upgrade copy when a same-named `.app.ext` was supplied,
                            // and the installed file otherwise.
                            solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtension(solutionExtensionFile);
                        } catch (IOException e) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("解析扩展文件错误：%s", solutionExtensionFile.getAbsolutePath()), e);
                        }
                        solutionExtensionDefinitions.add(solutionExtensionDefinition);
                    }
                }
            });

            // GOT兼容性校验
            validateGOTCompatibility(layerDefinations, solutionDefinitions, solutionPluginDefinitions, solutionExtensionDefinitions);

            // 数据兼容性校验、更新数据结构
            mergeDBSchema(layerDefinations, solutionDefinitions, solutionPluginDefinitions, solutionExtensionDefinitions);
        } finally {
            // Runs even when resolution or one of the checks threw. Failures to delete are
            // ignored, so cleanup can never hide the real error.
            if (tempDir != null && tempDir.exists()) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                    // nothing
                }
            }
        }

        // 业务底座文件部署安装
        updateFileResources(lyrsFile, solutionFiles, solutionPluginFiles, solutionExtensionFiles);
        // Reached only after the schema merge and the file deployment have both completed without
        // an exception.
        log.info("数字化底座更新完成");
    }

    /**
     * Rejects the layer archive unless it exists as a regular file and contains at least one
     * `.lyr` entry. Each `.lyr` entry must also match the naming pattern, hold exactly one `.got`
     * file under `model`, have a `Layer.xml` whose root `name` is `sys`, `obj`, `iny` or `ent`,
     * and name a layer the running system already has. Problems from all entries are collected one
     * per line and thrown together, so a single call reports every bad entry.
     */
    private void validateBusinessFile(File lyrsFile) {
        if (lyrsFile == null || !lyrsFile.exists() || !lyrsFile.isFile()) {
            throw new ERPException(ERPExceptionType.ERROR, "无效的业务底座文件，文件不存在或文件无法读取");
        }

        File tempDir = FileUtils.mkTempDir();
        try {
            ZipUtils.unZipFiles(lyrsFile, tempDir);
            Collection<File> lyrFiles = FileUtils.listFiles(tempDir, new String[]{"lyr"}, false);

            // An archive with no `.lyr` entries fails at once, before any per-entry messages are
            // collected.
            if (lyrFiles.size() == 0) {
                throw new ERPException(ERPExceptionType.ERROR, "无效的业务底座文件，文件内容为空");
            }
            StringBuilder errorMessage = new StringBuilder();
            // Inside this lambda `return` only skips to the next entry. It works like `continue`,
            // so one bad layer does not hide errors in the others.
            lyrFiles.stream().forEach(lyrFile -> {
                String entryName = lyrFile.getName();

                // 业务底座内容条目正则验证
                String layerPathRegular = "^layer_[a-zA-Z0-9]{3}\\.lyr$";
                // The name is lowercased before matching, so `Layer_SYS.LYR` passes.
                // `layer_sy.lyr` fails because the pattern needs exactly three letters or digits
                // between `layer_` and `.lyr`.
                if (!entryName.toLowerCase().matches(layerPathRegular)) {
                    errorMessage.append(String.format("内容条目【%s】不是一个有效的二进制层", entryName)).append(System.lineSeparator());
                    return;
                }

                // 验证业务层
                File layerTempDir = FileUtils.mkTempDir();
                try {
                    ZipUtils.unZipFiles(lyrFile, layerTempDir);
                    // The layer's model is expected in a `model` subfolder of the unpacked layer.
                    File layerORMDir = new File(layerTempDir, "model");
                    Collection<File> files = FileUtils.listFiles(layerORMDir, new String[]{"got"}, false);
                    // Both zero and more than one `.got` file are rejected, because the code below
                    // reads the single element of this collection.
                    if (files.size() != 1) {
                        errorMessage.append(String.format("业务底座内容条目【%s】不是有效的二进制层, 不存在或存在多个GOT文件", lyrFile.getName())).append(System.lineSeparator());
                        return;
                    }

                    // 验证业务层
                    try (ZipFile zipFile = new ZipFile(files.toArray(new File[1])[0])) {
                        // The `.got` file is itself a zip, and its `Layer.xml` entry names the
                        // layer.
                        ZipEntry entry = zipFile.getEntry("Layer.xml");
                        if (entry == null) {
                            errorMessage.append(String.format("业务底座内容条目【%s】不是有效的二进制层, 不存在层描述文件【%s】", lyrFile.getName(), "Layer.xml")).append(System.lineSeparator());
                            return;
                        }

                        // Uses the reader from `createSAXReader`, which does not load external
                        // DTDs or entities, on this uploaded XML.
                        Document document = createSAXReader(false).read(zipFile.getInputStream(entry));
                        String layerName = document.getRootElement().elementText("name");
                        // A layer name other than these four is reported even when the archive
                        // name looked valid. For example, `layer_abc.lyr` passes the regex but
                        // fails here unless its `Layer.xml` names one of the four.
                        if (!"sys".equals(layerName) &&
                                !"obj".equals(layerName) &&
                                !"iny".equals(layerName) &&
                                !"ent".equals(layerName)) {
                            errorMessage.append(String.format("内容条目【%s】不是有效的业务对象层", entryName)).append(System.lineSeparator());
                            return;
                        }

                        // 当前运行环境是否存在该层
                        try {
                            // A null result and an `ERPException` from `getLayer` are both
                            // reported as a layer that does not exist in the running system.
                            LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
                            if (layerDefination == null) {
                                errorMessage.append(String.format("当前运行环境不存在【%s】层", layerName)).append(System.lineSeparator());
                                return;
                            }
                        } catch (ERPException e) {
                            errorMessage.append(String.format("当前运行环境不存在【%s】层", layerName)).append(System.lineSeparator());
                            return;
                        }
                    }
                } catch (IOException | DocumentException e) {
                    // Read and parse errors are logged with their stack trace and also added to
                    // the combined message. Processing then moves on to the next entry.
                    log.warn(String.format("解析业务底座内容条目【%s】错误", lyrFile.getName()), e);
                    errorMessage.append(String.format("解析业务底座内容条目【%s】错误", lyrFile.getName())).append(System.lineSeparator());
                    return;
                } finally {
                    // Each layer gets its own temporary directory, deleted here. Failures to
                    // delete are ignored.
                    if (layerTempDir != null && layerTempDir.exists()) {
                        try {
                            FileUtils.deleteDirectory(layerTempDir);
                        } catch (IOException e) {
                            // nothing
                        }
                    }
                }
            });
            // `trim` drops the trailing line separator from the last message before the combined
            // error is thrown.
            if (errorMessage.length() > 0) {
                throw new ERPException(ERPExceptionType.ERROR, new StringBuilder("业务底座文件错误：").append(errorMessage.toString().trim()).toString());
            }
        } finally {
            if (tempDir != null && tempDir.exists()) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Null or empty input means no applications are being upgraded. Otherwise each file name must
     * end with `PACKAGE_SUFFIX` (ignoring case), and the name without the suffix must be a
     * registered application id. All failures are reported together.
     */
    private void validateSolutionFile(Collection<File> solutionFiles) {
        if (solutionFiles == null || solutionFiles.isEmpty()) {
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        solutionFiles.stream().forEach(solutionFile -> {
            String solutionFileName = solutionFile.getName();
            // 文件类型检查
            if (!solutionFileName.toLowerCase().endsWith(ApplicationConstants.PACKAGE_SUFFIX)) {
                errorMessage.append(String.format("应用文件【%s】格式错误，仅支持【%s】文件", solutionFileName, ApplicationConstants.PACKAGE_SUFFIX)).append(System.lineSeparator());
                return;
            }
            // 已安装方案检查
            String solutionName = solutionFileName.substring(0, solutionFileName.length() - ApplicationConstants.PACKAGE_SUFFIX.length());
            // The id is the file name with the suffix length cut off the end. An unknown id is
            // reported, but the loop still goes on to the remaining files.
            Application application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(solutionName);
            if (application == null) {
                errorMessage.append(String.format("当前运行环境不存在【%s】应用", solutionName)).append(System.lineSeparator());
            }
        });
        if (errorMessage.length() > 0) {
            throw new ERPException(ERPExceptionType.ERROR, new StringBuilder("应用文件错误：").append(errorMessage.toString().trim()).toString());
        }
    }

    /**
     * Null or empty input is accepted. Each plugin must end in `.plugin` and unzip to a `model`
     * folder with exactly one `.got` zip. That zip must hold an `ApplicationPlugin.xml` naming a
     * registered application, and a plugin of the same name must already be installed under it. An
     * upgrade can therefore replace plugins but not add them.
     */
    private void validateSolutionPluginFiles(Collection<File> solutionPluginFiles) {
        if (solutionPluginFiles == null || solutionPluginFiles.isEmpty()) {
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        solutionPluginFiles.stream().forEach(solutionPluginFile -> {
            String solutionPluginFileName = solutionPluginFile.getName();
            // 文件类型检查
            if (!solutionPluginFileName.toLowerCase().endsWith(".plugin")) {
                errorMessage.append(String.format("插件文件【%s】格式错误，仅支持【%s】文件", solutionPluginFileName, ".plugin")).append(System.lineSeparator());
                return;
            }
            // 文件格式正确性
            File solutionTempDir = FileUtils.mkTempDir();
            try {
                ZipUtils.unZipFiles(solutionPluginFile, solutionTempDir);
                Collection<File> files = FileUtils.listFiles(new File(solutionTempDir, "model"), new String[]{"got"}, false);
                if (files.size() != 1) {
                    errorMessage.append(String.format("插件文件【%s】格式错误，不存在或存在多个got包", solutionPluginFileName));
                    return;
                }
                // 验证插件描述
                try (ZipFile zipFile = new ZipFile(files.toArray(new File[1])[0])) {
                    // The descriptor supplies two values: `solutionName`, the owning application,
                    // and `name`, the plugin's own name.
                    ZipEntry entry = zipFile.getEntry("ApplicationPlugin.xml");
                    if (entry == null) {
                        errorMessage.append(String.format("插件文件【%s】格式错误，不存在应用描述文件", solutionPluginFileName));
                        return;
                    }
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        Document document = createSAXReader(false).read(inputStream);
                        String solutionName = document.getRootElement().elementText("solutionName");
                        String solutionPluginName = document.getRootElement().elementText("name");
                        // 已安装方案检查
                        Application application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(solutionName);
                        if (application == null) {
                            errorMessage.append(String.format("当前环境不存在插件【%s】基于的应用【%s】", solutionPluginName, solutionName)).append(System.lineSeparator());
                        } else {
                            File solutionPluginsRootDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot();
                            // Builds the installed path as `<plugins
                            // root>/<solutionName>/<name>.plugin`. For example, application `crm`
                            // and plugin `audit` give `<root>/crm/audit.plugin`.
                            File packageFile = new File(solutionPluginsRootDir, String.format("%s/%s%s", solutionName, solutionPluginName, ".plugin"));
                            if (!packageFile.exists()) {
                                errorMessage.append(String.format("当前环境未安装插件【%s】", solutionPluginName, solutionName)).append(System.lineSeparator());
                            }
                        }
                    }
                }
            } catch (IOException | DocumentException e) {
                // The error is logged with its stack trace, while the collected message carries
                // only the exception text.
                log.warn(new StringBuilder("插件文件解析错误：").append(solutionPluginFile.getName()).toString(), e);
                errorMessage.append(String.format("插件【%s】文件解析错误：%s", solutionPluginFileName, e.getMessage())).append(System.lineSeparator());
                return;
            } finally {
                // The per-plugin temporary directory is removed whatever the outcome. Delete
                // errors are ignored.
                if (solutionTempDir != null && solutionTempDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(solutionTempDir);
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
        });
        if (errorMessage.length() > 0) {
            throw new ERPException(ERPExceptionType.ERROR, new StringBuilder("插件文件错误：").append(errorMessage.toString().trim()).toString());
        }
    }

    /**
     * Same checks as for plugins, but for `.app.ext` files carrying an `Extension.xml`. Only the
     * owning application's name is read from it, and the installed file is expected directly under
     * the extensions root as `<solutionName>.app.ext`. For example, `crm` gives
     * `<root>/crm.app.ext`.
     */
    private void validateSolutionExtensionFiles(Collection<File> solutionExtensionFiles) {
        if (solutionExtensionFiles == null || solutionExtensionFiles.isEmpty()) {
            return;
        }
        StringBuilder errorMessage = new StringBuilder();
        solutionExtensionFiles.stream().forEach(solutionExtensionFile -> {
            String solutionExtensionFileName = solutionExtensionFile.getName();
            // 文件类型检查
            if (!solutionExtensionFileName.toLowerCase().endsWith(".app.ext")) {
                errorMessage.append(String.format("扩展文件【%s】格式错误，仅支持【%s】文件", solutionExtensionFileName, ".app.ext")).append(System.lineSeparator());
                return;
            }

            // 文件格式正确性
            File solutionExtensionTempDir = FileUtils.mkTempDir();
            try {
                ZipUtils.unZipFiles(solutionExtensionFile, solutionExtensionTempDir);
                Collection<File> files = FileUtils.listFiles(new File(solutionExtensionTempDir, "model"), new String[]{"got"}, false);
                if (files.size() != 1) {
                    errorMessage.append(String.format("扩展文件【%s】格式错误，不存在或存在多个got包", solutionExtensionFileName));
                    return;
                }

                // 验证GOT
                try (ZipFile zipFile = new ZipFile(files.toArray(new File[1])[0])) {
                    ZipEntry entry = zipFile.getEntry("Extension.xml");
                    if (entry == null) {
                        errorMessage.append(String.format("扩展文件【%s】格式错误，不存在扩展描述文件", solutionExtensionFileName));
                        return;
                    }
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        Document document = createSAXReader(false).read(inputStream);
                        String solutionName = document.getRootElement().elementText("solutionName");
                        // 已安装方案检查
                        Application application = ObjectContainer.getInstance(ApplicationRegistry.class).loadApplication(solutionName);
                        if (application == null) {
                            errorMessage.append(String.format("当前环境不存在扩展【%s】基于的应用", solutionName)).append(System.lineSeparator());
                        } else {
                            File solutionExtensionsRootDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
                            // There is no per-application subfolder here, unlike plugins, because
                            // an application has a single extension file.
                            File packageFile = new File(solutionExtensionsRootDir, String.format("%s%s", solutionName, ".app.ext"));
                            if (!packageFile.exists()) {
                                errorMessage.append(String.format("当前环境未安装扩展【%s】", solutionName)).append(System.lineSeparator());
                            }
                        }
                    }
                }
            } catch (IOException | DocumentException e) {
                log.warn(new StringBuilder("扩展文件解析错误：").append(solutionExtensionFile.getName()).toString(), e);
                errorMessage.append(String.format("扩展【%s】文件解析错误：%s", solutionExtensionFileName, e.getMessage())).append(System.lineSeparator());
                return;
            } finally {
                if (solutionExtensionTempDir != null && solutionExtensionTempDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(solutionExtensionTempDir);
                    } catch (IOException e) {
                        // nothing
                    }
                }
            }
        });
        if (errorMessage.length() > 0) {
            throw new ERPException(ERPExceptionType.ERROR, new StringBuilder("扩展文件错误：").append(errorMessage.toString().trim()).toString());
        }
    }

    /**
     * Builds two in-memory XML models: one from the layers, and one per application from its
     * package, plugins and extension. It then checks that every element carrying `refentityid`
     * points at an existing entity (and inner node, if one is named) whose name equals the
     * property's `Value`. Errors are gathered for all applications and thrown as one JSON-shaped
     * cause.
     */
    private void validateGOTCompatibility(List<LayerDefination> layerDefinations,
                                          List<SolutionDefinition> solutionDefinitions,
                                          List<SolutionPluginDefinition> solutionPluginDefinitions,
                                          List<SolutionExtensionDefinition> solutionExtensionDefinitions) {

        // 按层前序聚合
        Map<EntityType, Map<String, String>> entityDocuments = new HashMap<>();

        // Walks the layers from last to first and uses `putAll`, so a later write replaces an
        // earlier one. With three layers, index 2 is written first and index 0 last. The layer at
        // the front of the list therefore wins for any id defined more than once.
        for (int i = layerDefinations.size(); i > 0; i--) {
            LayerDefination layerDefination = layerDefinations.get(i - 1);
            EntityType.stream().forEach(entityType -> {
                Map<String, String> documents = layerDefination.getEntityDocumentMap(entityType);
                if (!entityDocuments.containsKey(entityType)) {
                    entityDocuments.put(entityType, new HashMap<>());
                }
                entityDocuments.get(entityType).putAll(documents);
            });
        }

        // 模板GOT基础对象
        Element layerGOTElement = GOTXmlHelper.obtainGOTElement();
        // Copies each entity document into the template tree. An element with the same id is
        // removed first, so each id appears once. The parsed root is detached before adding
        // because dom4j will not add a node that still belongs to another document.
        entityDocuments.entrySet().forEach(entry -> {
            Element entitysElement = (Element) layerGOTElement.selectSingleNode(entry.getKey().getEntityTypeXPath());
            entry.getValue().entrySet().forEach(entityEntry -> {
                // The XPath is built from the entity type's enum name and the id. For example,
                // type `Table` with id `X` gives `./Table[@id='X']`.
                Element entityElement = (Element) entitysElement.selectSingleNode(String.format("./%s[@id='%s']", entry.getKey().name(), entityEntry.getKey()));
                if (entityElement != null) {
                    entitysElement.remove(entityElement);
                }
                Document document = FileUtils.parseStringToDocument(entityEntry.getValue());
                // 统一使用got模板的根实体路径
                entitysElement.add(document.getRootElement().detach());
            });
        });

        // 校验引用关系
        Map<String, Map<EntityType, Map<String, Map<String, String>>>> solutionsRefError = new HashMap<>();
        // Each application is checked against its own view of the model. The package's documents
        // go in first, then those of its plugins, then those of its extension. Because each step
        // uses `putAll`, a later source overrides an earlier one for the same id.
        solutionDefinitions.forEach(solutionDefinition -> {
            // 方案与插件增量聚合
            Map<EntityType, Map<String, String>> solutionEntityDocuments = new HashMap<>();
            EntityType.stream().forEach(entityType -> {
                Map<String, String> documentMap = solutionDefinition.getEntityDocumentMap(entityType);
                if (!solutionEntityDocuments.containsKey(entityType)) {
                    solutionEntityDocuments.put(entityType, new HashMap<>());
                }
                solutionEntityDocuments.get(entityType).putAll(documentMap);
            });
            solutionPluginDefinitions.stream().filter(solutionPluginDefinition -> {
                return solutionDefinition.getSolutionName().equals(solutionPluginDefinition.getSolutionName());
            }).forEach(solutionPluginDefinition -> {
                EntityType.stream().forEach(entityType -> {
                    Map<String, String> documentMap = solutionPluginDefinition.getEntityDocumentMap(entityType);
                    if (!solutionEntityDocuments.containsKey(entityType)) {
                        solutionEntityDocuments.put(entityType, new HashMap<>());
                    }
                    solutionEntityDocuments.get(entityType).putAll(documentMap);
                    // Called once per entity type, right after that plugin's documents of that
                    // type were added to the application's map.
                    solutionDefinition.mergeSolutionPluginIncrement(solutionEntityDocuments.get(entityType), solutionPluginDefinition);
                });
            });
            solutionExtensionDefinitions.stream().filter(solutionExtensionDefinition -> {
                return solutionDefinition.getSolutionName().equals(solutionExtensionDefinition.getSolutionName());
            }).forEach(solutionExtensionDefinition -> {
                EntityType.stream().forEach(entityType -> {
                    Map<String, String> documentMap = solutionExtensionDefinition.getEntityDocumentMap(entityType);
                    if (!solutionEntityDocuments.containsKey(entityType)) {
                        solutionEntityDocuments.put(entityType, new HashMap<>());
                    }
                    solutionEntityDocuments.get(entityType).putAll(documentMap);
                });
            });

            // 方案GOT基础对象
            Element solutionGOTElement = GOTXmlHelper.obtainGOTElement();
            // Builds the application's own tree in the same remove-then-add way as the layer tree.
            // Ids from plugins and extensions therefore appear once, with their final content.
            solutionEntityDocuments.entrySet().forEach(entry -> {
                Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entry.getKey().getEntityTypeXPath());
                entry.getValue().entrySet().forEach(entityEntry -> {
                    Element entityElement = (Element) entitysElement.selectSingleNode(String.format("./%s[@id='%s']", entry.getKey().name(), entityEntry.getKey()));
                    if (entityElement != null) {
                        entitysElement.remove(entityElement);
                    }
                    Document document = FileUtils.parseStringToDocument(entityEntry.getValue());
                    // 统一使用got模板的根实体路径
                    entitysElement.add(document.getRootElement().detach());
                });
            });

            // 引用关系校验（并行流写入，需线程安全的Map）
            Map<EntityType, Map<String, Map<String, String>>> solutionRefError = Collections.synchronizedMap(new HashMap<>());
            // Entity types are checked in parallel, and so are the entities within each type. The
            // two trees are only read from here on, and results go into the synchronized maps.
            EntityType.stream().parallel().forEach(entityType -> {
                Map<String, Map<String, String>> entityRefError = Collections.synchronizedMap(new HashMap<>());

                Element entitysElement = (Element) solutionGOTElement.selectSingleNode(entityType.getEntityTypeXPath());
                List<Element> entityElements = entitysElement.elements(entityType.name());
                // Each entity builds its own message buffer, so the parallel tasks never write to
                // the same `StringBuilder`.
                entityElements.parallelStream().forEach(entityElement -> {
                    StringBuilder errorMessage = new StringBuilder();
                    // Finds every descendant at any depth that has a `refentityid` attribute.
                    // These include properties of the entity itself and properties of its inner
                    // nodes.
                    List<Element> refPropertys = entityElement.selectNodes(".//*[@refentityid]");
                    for (Element refProperty : refPropertys) {
                        // The grandparent of a property is taken as its owner. When that owner is
                        // the entity element itself, the message speaks of an entity property.
                        // Otherwise it names the inner node by element name and `name` attribute.
                        Element refPropertyHostElement = refProperty.getParent().getParent();
                        String refentityid = refProperty.attributeValue("refentityid");

                        // 引用者是否存在
                        String refEntityXPath = GOTHelper.getEntityType(refentityid).getEntityXPathById(refentityid);

                        // Where the target is looked up depends only on whether the id contains a
                        // dot. An id like `a.b` is searched in this application's tree, and an id
                        // without a dot in the layer tree.
                        Element refEntity;
                        if (refentityid.contains(".")) {
                            refEntity = (Element) solutionGOTElement.selectSingleNode(refEntityXPath);
                        } else {
                            refEntity = (Element) layerGOTElement.selectSingleNode(refEntityXPath);
                        }
                        // A missing target is reported, and none of the name checks that follow
                        // are tried for this property.
                        if (refEntity == null) {
                            if (refPropertyHostElement == entityElement) {
                                errorMessage.append(String.format("实体属性【%s】关联实体节点【%s】不存在", refProperty.elementText("Name"), refentityid)).append(System.lineSeparator());
                            } else {
                                errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体节点【%s】不存在", refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"), refProperty.elementText("Name"), refentityid)).append(System.lineSeparator());
                            }
                            continue;
                        }

                        // Without `refinnerid` the reference is to the entity as a whole. The
                        // property's `Value` must then equal the target's `name` attribute
                        // exactly.
                        if (refProperty.attribute("refinnerid") == null) {
                            if (!refEntity.attributeValue("name").equals(refProperty.elementText("Value"))) {
                                if (refPropertyHostElement == entityElement) {
                                    errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致", refProperty.elementText("Name"), refProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name"))).append(System.lineSeparator());
                                } else {
                                    errorMessage.append(String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体节点【%s %s】名称不一致", refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"), refProperty.elementText("Name"), refProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name"))).append(System.lineSeparator());
                                }
                            }
                            continue;
                        }

                        // 引用内部节点校验
                        String refinnerid = refProperty.attributeValue("refinnerid");
                        // The inner node can sit at any depth inside the target entity. It is
                        // matched by its `id` attribute.
                        Element refInnerElement = (Element) refEntity.selectSingleNode(String.format(".//*[@id='%s']", refinnerid));
                        if (refInnerElement == null) {
                            if (refPropertyHostElement == entityElement) {
                                errorMessage.append(String.format("实体属性【%s】关联实体内部节点【%s %s】不存在", refProperty.elementText("Name"), refentityid, refinnerid));
                            } else {
                                errorMessage.append(String.format("内部节点【%s %s】属性【%s】关联实体内部节点【%s %s】不存在", refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"), refProperty.elementText("Name"), refentityid, refinnerid));
                            }
                            continue;
                        }

                        // A name mismatch is accepted in one case only: the inner node is a
                        // `Component` `TableField` or `DataType`, and the value has the form
                        // `<inner name>.<array item name>`. For example, inner node `Address` with
                        // array item `City` accepts `Address.City`.
                        if (!refInnerElement.attributeValue("name").equals(refProperty.elementText("Value"))) {
                            // 组合类型的字段或数据类型允许引用其数组项
                            boolean valueMatch = true;
                            if ("TableField".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type"))) {
                                // For a component field, the array items come from the data type
                                // named in its `Extends` property, found by the same dot rule. If
                                // that data type cannot be found, `valueMatch` stays true and no
                                // mismatch is reported.
                                String extendsDataTypeId = GOTDom4jUtils.getPropertyRefEntityId(refInnerElement, "Extends");
                                String xpath = EntityType.DataType.getEntityXPathById(extendsDataTypeId);
                                Element extendsDataType;
                                if (extendsDataTypeId.contains(".")) {
                                    extendsDataType = (Element) solutionGOTElement.selectSingleNode(xpath);
                                } else {
                                    extendsDataType = (Element) layerGOTElement.selectSingleNode(xpath);
                                }
                                if (extendsDataType != null) {
                                    List<Element> dataTypeArrayItems = extendsDataType.selectNodes("./DataTypeArray/DataTypeArrayItem");
                                    valueMatch = dataTypeArrayItems.stream().anyMatch(dataTypeArrayItem -> {
                                        String name = String.format("%s.%s", refInnerElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name"));
                                        return name.equals(refProperty.elementText("Value"));
                                    });
                                }
                            } else if ("DataType".equals(refInnerElement.getName()) && "Component".equals(refInnerElement.attributeValue("type"))) {
                                List<Element> dataTypeArrayItems = refInnerElement.selectNodes("./DataTypeArray/DataTypeArrayItem");
                                valueMatch = dataTypeArrayItems.stream().anyMatch(dataTypeArrayItem -> {
                                    String name = String.format("%s.%s", refInnerElement.attributeValue("name"), dataTypeArrayItem.attributeValue("name"));
                                    return name.equals(refProperty.elementText("Value"));
                                });
                            } else {
                                // For any other kind of inner node, a differing name is always an
                                // error.
                                valueMatch = false;
                            }

                            if (!valueMatch) {
                                if (refPropertyHostElement == entityElement) {
                                    errorMessage.append(String.format("实体属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致", refProperty.elementText("Name"), refProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name"), refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name"))).append(System.lineSeparator());
                                } else {
                                    errorMessage.append(String.format("内部节点【%s %s】属性【%s】值【%s】与关联【%s】类型实体【%s %s】内部节点【%s %s】名称【%s】不一致", refPropertyHostElement.getName(), refPropertyHostElement.attributeValue("name"), refProperty.elementText("Name"), refProperty.elementText("Value"), refEntity.getName(), refentityid, refEntity.attributeValue("name"), refInnerElement.getName(), refinnerid, refInnerElement.attributeValue("name"))).append(System.lineSeparator());
                                }
                            }
                        }
                    }

                    // Only entities with at least one problem are recorded. The entry is keyed by
                    // the entity's `id` and carries the message plus the entity's created and
                    // modified layer.
                    if (errorMessage.length() > 0) {
                        Map<String, String> errorMap = new HashMap<>();
                        errorMap.put("message", errorMessage.toString());
                        errorMap.put("createdLayer", GOTDom4jUtils.getCreatedLayer(entityElement));
                        errorMap.put("modifiedLayer", GOTDom4jUtils.getModifiedLayer(entityElement));
                        entityRefError.put(entityElement.attributeValue("id"), errorMap);
                    }
                });
                if (!entityRefError.isEmpty()) {
                    solutionRefError.put(entityType, entityRefError);
                }
            });
            // An application is added to the overall result only when at least one of its entity
            // types produced errors.
            if (!solutionRefError.isEmpty()) {
                solutionsRefError.put(solutionDefinition.getSolutionName(), solutionRefError);
            }
        });

        // The cause's message is JSON of the form application name, then entity type, then entity
        // id, then `message`, `createdLayer` and `modifiedLayer`.
        if (!solutionsRefError.isEmpty()) {
            throw new ERPException(ERPExceptionType.ERROR, "升级资源文件与当前运行环境不兼容", new IllegalArgumentException(JSONObject.toJSONString(solutionsRefError)));
        }
    }

    /**
     * Compares the installed model (source) with the upgraded model (target) as data dictionaries
     * of enums, data types and tables. It then makes three passes over every data area. The first
     * two passes only check, so no database is altered unless every area passes both. In the third
     * pass each area is changed in its own transaction, so a failure there does not undo areas
     * that were already committed.
     */
    private void mergeDBSchema(List<LayerDefination> layerDefinations,
                               List<SolutionDefinition> solutionDefinitions,
                               List<SolutionPluginDefinition> solutionPluginDefinitions,
                               List<SolutionExtensionDefinition> solutionExtensionDefinitions) {

        MemoryDatadictionary targetDatadictionary = new MemoryDatadictionary();
        // The target model comes from the freshly resolved upgrade definitions. The per-type maps
        // read on the next lines exist because `aggregationGOTModel` creates one for every entity
        // type while walking the layers.
        Map<EntityType, Map<String, String>> targetEntityDocuments = aggregationGOTModel(layerDefinations, solutionDefinitions, solutionPluginDefinitions, solutionExtensionDefinitions);
        targetEntityDocuments.get(EntityType.Enum).values().forEach(s -> targetDatadictionary.addEnumDocuments(s));
        targetEntityDocuments.get(EntityType.DataType).values().forEach(s -> targetDatadictionary.addDataTypeDocuments(s));
        targetEntityDocuments.get(EntityType.Table).values().forEach(s -> targetDatadictionary.addTableDocuments(s));

        List<LayerDefination> sourceLayerDefinations = new ArrayList<>();
        List<SolutionDefinition> sourceSolutionDefinitions = new ArrayList<>();
        List<SolutionPluginDefinition> sourceSolutionPluginDefinitions = new ArrayList<>();
        List<SolutionExtensionDefinition> sourceSolutionExtensionDefinitions = new ArrayList<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        // The source model always uses these four installed layers, in this order. Because
        // aggregation keeps the first definition of an id, `ent` overrides `iny`, which overrides
        // `obj`, which overrides `sys`.
        sourceLayerDefinations.add(layerDefinationManager.getLayer("ent"));
        sourceLayerDefinations.add(layerDefinationManager.getLayer("iny"));
        sourceLayerDefinations.add(layerDefinationManager.getLayer("obj"));
        sourceLayerDefinations.add(layerDefinationManager.getLayer("sys"));

        ObjectContainer.getInstance(ApplicationRegistry.class).loadApplications().stream().forEach(application -> {
            String solutionName;
            solutionName = application.getId();
            File solutionFile = ObjectContainer.getInstance(ApplicationRegistry.class).getLocalAppPackagePath(solutionName);
            // Applications whose local package file is missing are left out of the source model,
            // not treated as errors.
            if (!solutionFile.exists()) {
                return;
            }

            SolutionDefinition solutionDefinition;
            try {
                solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(solutionFile);
            } catch (IOException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案文件错误：%s", solutionFile.getAbsolutePath()), e);
            }
            sourceSolutionDefinitions.add(solutionDefinition);

            SolutionPluginLocator solutionPluginLocator = ObjectContainer.getInstance(SolutionPluginLocator.class);
            // Here every installed plugin and extension is resolved as it is now, with no upgrade
            // substitution. This is what makes these lists describe the current state.
            solutionPluginLocator.getSolutionPluginFiles(solutionDefinition.getSolutionName()).forEach(solutionPluginFile -> {
                SolutionPluginResolver solutionPluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);

                SolutionPluginDefinition solutionPluginDefinition = null;
                try {
                    solutionPluginDefinition = solutionPluginResolver.resolveSolutionPlugin(solutionPluginFile);
                } catch (IOException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("解析插件文件错误：%s", solutionPluginFile.getAbsolutePath()), e);
                }
                sourceSolutionPluginDefinitions.add(solutionPluginDefinition);
            });

            // 扩展包解析
            SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
            File solutionExtensionFile = solutionExtensionLocator.getSolutionExtensionFile(solutionDefinition.getSolutionName());
            if (solutionExtensionFile != null) {
                SolutionExtensionResolver solutionExtensionResolver = ObjectContainer.getInstance(SolutionExtensionResolver.class);
                SolutionExtensionDefinition solutionExtensionDefinition = null;
                try {
                    solutionExtensionDefinition = solutionExtensionResolver.resolveSolutionExtension(solutionExtensionFile);
                } catch (IOException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("解析扩展文件错误：%s", solutionExtensionFile.getAbsolutePath()), e);
                }
                sourceSolutionExtensionDefinitions.add(solutionExtensionDefinition);
            }
        });

        MemoryDatadictionary sourceDatadictionary = new MemoryDatadictionary();
        Map<EntityType, Map<String, String>> sourceEntityDocuments = aggregationGOTModel(sourceLayerDefinations, sourceSolutionDefinitions, sourceSolutionPluginDefinitions, sourceSolutionExtensionDefinitions);
        sourceEntityDocuments.get(EntityType.Enum).values().forEach(s -> sourceDatadictionary.addEnumDocuments(s));
        sourceEntityDocuments.get(EntityType.DataType).values().forEach(s -> sourceDatadictionary.addDataTypeDocuments(s));
        sourceEntityDocuments.get(EntityType.Table).values().forEach(s -> sourceDatadictionary.addTableDocuments(s));

        // One `MergeDatabase` instance serves all three passes below.
        MergeDatabase mergeDatabase = MergeDatabaseFactory.getInstance();

        // 数据结构兼容
        Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();

        // 数据库结构校验
        for (DataArea dataArea : dataAreas) {
            // First pass: each database must match the installed (source) model. If the current
            // structure has already drifted from it, the upgrade stops here.
            log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
            // A fresh connection is opened for each data area and each pass, and closed in the
            // `finally`.
            Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.EMPTY_LIST);
            try {
                Map<String, List<String>> errorMap = new ConcurrentHashMap<>();
                // Reported items are grouped by table id. When the id is null the table name is
                // used instead and a warning is logged. An exception reported through
                // `onException` is rethrown wrapped, which ends the check for this area.
                mergeDatabase.validateGotDatabase(sourceDatadictionary, database, new ProgressMonitorAdapter() {

                    @Override
                    public void onWorked(String tableId, String tableName, String message) {
                        String key = tableId;
                        if (key == null) {
                            log.warn(String.format("表ID为空：%s %s", tableName, message));
                            key = tableName;
                        }
                        List<String> errorMessageList = errorMap.get(key);
                        if (errorMessageList == null) {
                            errorMessageList = new ArrayList<>();
                            errorMap.put(key, errorMessageList);
                        }
                        errorMessageList.add(message);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        throw new ERPException(String.format("账套【%s】数据结构一致性校验失败", dataArea.getName()), exception);
                    }

                });
                // Any reported item fails the whole upgrade. The cause carries JSON mapping each
                // table to its list of messages.
                if (!errorMap.isEmpty()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("账套【%s】数据结构不一致不符合升级要求", dataArea.getName()), new Exception(JSONObject.toJSONString(errorMap)));
                }
            } finally {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        }

        // 数据兼容校验
        for (DataArea dataArea : dataAreas) {
            // Second pass: both dictionaries and the live database go to `validateDatabaseData`.
            // Messages are grouped by table exactly as in the first pass, and any message stops
            // the upgrade before anything is changed.
            log.debug(String.format("账套【%s】数据兼容校验", dataArea.getName()));
            Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.EMPTY_LIST);
            try {
                Map<String, List<String>> errorMap = new ConcurrentHashMap<>();
                mergeDatabase.validateDatabaseData(sourceDatadictionary, targetDatadictionary, database, new ProgressMonitorAdapter() {

                    @Override
                    public void onWorked(String tableId, String tableName, String message) {
                        String key = tableId;
                        if (key == null) {
                            log.warn(String.format("表ID为空：%s %s", tableName, message));
                            key = tableName;
                        }
                        List<String> errorMessageList = errorMap.get(key);
                        if (errorMessageList == null) {
                            errorMessageList = new ArrayList<>();
                            errorMap.put(key, errorMessageList);
                        }
                        errorMessageList.add(message);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        throw new ERPException(String.format("账套【%s】数据兼容性校验失败", dataArea.getName()), exception);
                    }

                });
                if (!errorMap.isEmpty()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("账套【%s】数据兼容性不符合升级要求", dataArea.getName()), new Exception(JSONObject.toJSONString(errorMap)));
                }
            } finally {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        }

        // 数据库结构合并
        for (DataArea dataArea : dataAreas) {
            // Third pass: the transaction starts before the comparison, so both the analysis and
            // the changes run inside it.
            Database database = DatabaseFactory.createDatabaseFromDataArea(dataArea.getName(), Collections.EMPTY_LIST);
            try {
                database.beginTransaction();
                log.debug(String.format("账套【%s】数据库结构差异分析", dataArea.getName()));

                // 找出差异表
                Set<String> diffTables = new HashSet<>();
                // Collects the ids of the tables reported as differing between source and target.
                // Reports without a table id are only logged, so those tables are left out of
                // `modifyDatabase`.
                mergeDatabase.compareGotDatabase(sourceDatadictionary, targetDatadictionary, new ProgressMonitorAdapter() {

                    @Override
                    public void onWorked(String tableId, String tableName, String message) {
                        if (tableId != null) {
                            diffTables.add(tableId);
                        } else {
                            log.warn(String.format("表ID为空：%s %s", tableName, message));
                        }
                    }

                    @Override
                    public void onException(Throwable exception) {
                        throw new ERPException(String.format("账套【%s】数据库结构分析异常", dataArea.getName()), exception);
                    }

                });

                log.debug(String.format("账套【%s】数据库结构拟合", dataArea.getName()));

                // Applies the source-to-target changes only to the differing tables. Progress
                // messages are just logged at debug level.
                mergeDatabase.modifyDatabase(diffTables, sourceDatadictionary, targetDatadictionary, database, new ProgressMonitorAdapter() {

                    @Override
                    public void onWorked(String tableId, String tableName, String message) {
                        log.debug(message);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        throw new ERPException(String.format("账套【%s】数据库结构拟合失败", dataArea.getName()), exception);
                    }
                });

                // Reached only when both the comparison and the modification finished without
                // throwing.
                database.commitTransaction();
            } catch (Throwable e) {
                // 回滚事务
                try {
                    // A rollback failure is swallowed, so the error that caused the rollback is
                    // the one that propagates.
                    database.rollbackTransaction();
                } catch (Exception rollbackError) {
                    // nothing
                }
                // An `ERPException`, including one thrown from an `onException` callback, keeps
                // its own message. Any other throwable, even an `Error`, is wrapped in a generic
                // merge error.
                if (e instanceof ERPException) {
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
     * Builds one map per entity type from id to document text. From the layers, the first
     * definition of an id in list order is kept. Each application's merged package, plugin and
     * extension documents then overwrite those entries. Applications are applied in list order, so
     * a later application wins over an earlier one for a shared id.
     */
    private Map<EntityType, Map<String, String>> aggregationGOTModel(List<LayerDefination> layerDefinations,
                                                                     List<SolutionDefinition> sourceSolutionDefinitions,
                                                                     List<SolutionPluginDefinition> solutionPluginDefinitions,
                                                                     List<SolutionExtensionDefinition> solutionExtensionDefinitions) {
        Map<EntityType, Map<String, String>> sourceEntityDocuments = new HashMap<>();
        layerDefinations.forEach(layerDefination -> {
            EntityType.stream().forEach(entityType -> {
                Map<String, String> documents = layerDefination.getEntityDocumentMap(entityType);
                if (!sourceEntityDocuments.containsKey(entityType)) {
                    sourceEntityDocuments.put(entityType, new HashMap<>());
                }
                // Only ids not yet present are added, which lets earlier layers take precedence.
                // For example, with layers `ent` then `sys` both defining id `X`, the `ent`
                // document is kept.
                documents.entrySet().stream().filter(entry -> {
                    return !sourceEntityDocuments.get(entityType).containsKey(entry.getKey());
                }).forEach(entry -> {
                    sourceEntityDocuments.get(entityType).put(entry.getKey(), entry.getValue());
                });
            });
        });
        // Each application's documents are first merged in the same order as in
        // `validateGOTCompatibility` (package, plugins, extension), and only then copied over the
        // layer result.
        sourceSolutionDefinitions.forEach(solutionDefinition -> {
                    // 方案与插件增量聚合
                    Map<EntityType, Map<String, String>> solutionEntityDocuments = new HashMap<>();
                    EntityType.stream().forEach(entityType -> {
                        Map<String, String> documentMap = solutionDefinition.getEntityDocumentMap(entityType);
                        if (!solutionEntityDocuments.containsKey(entityType)) {
                            solutionEntityDocuments.put(entityType, new HashMap<>());
                        }
                        solutionEntityDocuments.get(entityType).putAll(documentMap);
                    });
                    solutionPluginDefinitions.stream().filter(solutionPluginDefinition -> {
                        return solutionDefinition.getSolutionName().equals(solutionPluginDefinition.getSolutionName());
                    }).forEach(solutionPluginDefinition -> {
                        EntityType.stream().forEach(entityType -> {
                            Map<String, String> documentMap = solutionPluginDefinition.getEntityDocumentMap(entityType);
                            if (!solutionEntityDocuments.containsKey(entityType)) {
                                solutionEntityDocuments.put(entityType, new HashMap<>());
                            }
                            solutionEntityDocuments.get(entityType).putAll(documentMap);
                            solutionDefinition.mergeSolutionPluginIncrement(solutionEntityDocuments.get(entityType), solutionPluginDefinition);
                        });
                    });
                    solutionExtensionDefinitions.stream().filter(solutionExtensionDefinition -> {
                        return solutionDefinition.getSolutionName().equals(solutionExtensionDefinition.getSolutionName());
                    }).forEach(solutionExtensionDefinition -> {
                                EntityType.stream().forEach(entityType -> {
                                    Map<String, String> documentMap = solutionExtensionDefinition.getEntityDocumentMap(entityType);
                                    if (!solutionEntityDocuments.containsKey(entityType)) {
                                        solutionEntityDocuments.put(entityType, new HashMap<>());
                                    }
                                    solutionEntityDocuments.get(entityType).putAll(documentMap);
                                });
                            }
                    );

                    // 合并到层实体文件
                    solutionEntityDocuments.entrySet().forEach(entry -> {
                        // Needs the map for each entity type to have been created in the layer
                        // loop above. An empty layer list would leave `get` returning null here.
                        sourceEntityDocuments.get(entry.getKey()).putAll(entry.getValue());
                    });
                }
        );
        return sourceEntityDocuments;
    }

    /**
     * Deploys the already-validated files. Each `.lyr` entry is copied into the layers root under
     * its own name. Each application package replaces its local package and updates the registry's
     * name and version. Plugins go into `<plugins root>/<solutionName>`, and extensions go into
     * the extensions root. The first failure throws, and files copied before it stay in place.
     */
    private void updateFileResources(File lyrsFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles, Collection<File> solutionExtensionFiles) {
        File tempDir = FileUtils.mkTempDir();
        try {
            // The archive is unpacked again here, because the directory used by `updateModel` has
            // already been deleted.
            ZipUtils.unZipFiles(lyrsFile, tempDir);

            FileUtils.listFiles(tempDir, new String[]{"lyr"}, false).forEach(lyrFile -> {
                try {
                    File layersRootDir = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();
                    File layerFile = new File(layersRootDir, lyrFile.getName());
                    FileUtils.copyFile(lyrFile, layerFile);
                } catch (IOException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("层文件【%s】部署错误", lyrFile.getName()), e);
                }
            });
            if (solutionFiles != null) {
                solutionFiles.forEach(solutionFile -> {
                    try {
                        // Reading the descriptor before copying means a package without a readable
                        // descriptor fails before its installed file is replaced.
                        Element applicationDescription = readApplicationDescription(solutionFile);
                        SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
                        SolutionDefinition solutionDefinition = solutionResolver.resolveSolution(solutionFile);

                        ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);

                        // The registry's result is cast to `ApplicationImpl` so that its name and
                        // version can be set. `validateSolutionFile` has already required that the
                        // application exists.
                        ApplicationImpl application = (ApplicationImpl) applicationRegistry.loadApplication(solutionDefinition.getSolutionName());

                        // The package is copied over the local path first. The registry entry is
                        // then updated from the new descriptor's `name` and `version`.
                        FileUtils.copyFile(solutionFile, applicationRegistry.getLocalAppPackagePath(application.getId()));

                        application.setName(applicationDescription.elementText("name"));
                        application.setVersion(applicationDescription.elementText("version"));
                        applicationRegistry.updateApplication(application);
                    } catch (IOException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("替换应用文件错误：%s", solutionFile.getName()), e);
                    }
                });
            }
            if (solutionPluginFiles != null) {
                solutionPluginFiles.forEach(solutionPluginFile -> {
                    try {
                        // The plugin is resolved only to learn its owning application, which names
                        // the subfolder it is copied into.
                        SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugin(solutionPluginFile);
                        FileUtils.copyFileToDirectory(solutionPluginFile, new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot(), solutionPluginDefinition.getSolutionName()));
                    } catch (IOException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("替换插件文件错误：%s", solutionPluginFile.getName()), e);
                    }
                });
            }
            if (solutionExtensionFiles != null) {
                solutionExtensionFiles.forEach(solutionExtensionFile -> {
                    try {
                        FileUtils.copyFileToDirectory(solutionExtensionFile, ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot());
                    } catch (IOException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("替换扩展文件错误：%s", solutionExtensionFile.getName()), e);
                    }
                });
            }
        } finally {
            if (tempDir != null && tempDir.exists()) {
                try {
                    FileUtils.deleteDirectory(tempDir);
                } catch (IOException e) {
                    // nothing
                }
            }
        }
    }

    /**
     * Returns the root element of the package's descriptor file. The document has been fully
     * parsed by the time the zip is closed, so the element stays usable. A missing entry, a parse
     * error or an I/O error each become an `ERPException`.
     */
    private Element readApplicationDescription(File applicationFile) {
        try (ZipFile applicationZipFile = new ZipFile(applicationFile)) {
            ZipEntry descriptorEntry = applicationZipFile.getEntry(ApplicationConstants.APPLICATION_DESCRIPTOR_FILE);
            if (descriptorEntry == null) {
                throw new ERPException(String.format("无效的应用程，缺少应用描述信息文件", applicationFile.getName()));
            }

            try (InputStream appDescriptorInput = applicationZipFile.getInputStream(descriptorEntry)) {
                SAXReader saxReader = createSAXReader(false);
                // The descriptor stream is read as UTF-8.
                saxReader.setEncoding("UTF-8");
                Document applicationDocument = saxReader.read(appDescriptorInput);
                return applicationDocument.getRootElement();
            } catch (DocumentException e) {
                throw new ERPException(String.format("解析应用描述信息文件错误", applicationFile.getName()), e);
            }
        } catch (IOException e) {
            throw new ERPException(String.format("应用安装包解析错误：%s", applicationFile.getName()), e);
        }
    }

    // 禁止加载外部实体与外部DTD
    private static SAXReader createSAXReader(boolean validating) {
        // A parser that rejects a feature only causes a logged warning, and the reader is still
        // returned. All three settings share one `try`, so once one fails the ones after it are
        // not attempted. Every call in this class passes `false`.
        SAXReader saxReader = new SAXReader(validating);
        try {
            // Stops the parser from fetching an external DTD even when it is not validating.
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            log.warn("XML解析器不支持禁用外部实体", e);
        }
        return saxReader;
    }
}
