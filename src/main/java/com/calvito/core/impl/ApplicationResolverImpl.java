/*
 * Extends the framework's solution resolver so that installed local applications count as
 * solutions alongside the ordinary solution directory. haveSolutions and findSolutionFiles both
 * consult ApplicationRegistry. findSolutionFiles lists enabled local application packages first,
 * then the parent's entries, dropping any whose name is a registered application.
 * resolveSolutionPackage passes .app files to the parent; any other package is unzipped into a
 * temporary directory, its descriptor is read, the application's state and license are checked,
 * and the embedded .app and optional webpage.zip are decrypted with a key derived from the
 * descriptor's id, name and version. Removal of the temporary extraction directory is attempted in
 * a finally block.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.ApplicationConstants;
import com.calvito.core.ApplicationManager;
import com.calvito.core.ApplicationRegistry;
import com.calvito.license.LicenseManager;
import com.calvito.tools.util.AESUtils;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class ApplicationResolverImpl extends SolutionResolverImpl {
	@Override
	public boolean haveSolutions(File solutionRootDir) {
		// Solutions the parent finds short-circuit the check, and the registry is loaded only when
		// it finds none, so an empty solution directory still counts when at least one application
		// is registered.
		if (super.haveSolutions(solutionRootDir))
			return true;
		// 检查应用列表
		ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> applications = applicationRegistry.loadApplications(); // 加载应用列表
		return !applications.isEmpty();
	}

	@Override
	protected List<File> findSolutionFiles(File solutionsDir) {
		List<File> solutionFiles = new ArrayList<File>();
		// 首先列出存储在本地的升级资源包
		ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> applications = applicationRegistry.loadApplications(); // 加载应用列表
		for (Application application : applications) {
			// Only applications that are both Local and Enable contribute packages; every other
			// type or state is skipped before the package path is looked up.
			if (application.getType() != Application.Type.Local || application.getStatus() != Application.State.Enable)
				continue;
			File applicationFile = ObjectContainer.getInstance(ApplicationRegistry.class)
					.getLocalAppPackagePath(application.getId());
			// A null or missing package path is skipped silently, and the file must also pass
			// isSolutionFile, meaning a regular file ending with PACKAGE_SUFFIX or one the parent
			// accepts.
			if (applicationFile != null && applicationFile.exists()) {
				if (isSolutionFile(applicationFile))
					solutionFiles.add(applicationFile);
			}
		}
		// 再列出方案文件
		super.findSolutionFiles(solutionsDir).forEach(file -> {
			// A directory counts only when its name is not a registered application id, since
			// registered applications were already taken from the registry above.
			if (file.isDirectory()) {
				String solutionName = file.getName();
				if (!applicationRegistry.isRegistered(solutionName))
					solutionFiles.add(file);
			} else if (file.getName().endsWith(".app")) {
				// Strips the ".app" suffix, e.g. "sales.app" becomes "sales" for the registry
				// lookup; files with any other ending are not added at all.
				String solutionName = file.getName().substring(0,
						file.getName().length() - ".app".length());
				// The return leaves only this lambda call, acting as a continue for the current
				// file.
				if (applicationRegistry.isRegistered(solutionName))
					return; // 跳过已注册应用
				solutionFiles.add(file);
			}
		});

		return solutionFiles;
	}

	@Override
	public boolean isSolutionFile(File file) {
		// Nonexistent paths and directories are rejected first; a file ending with PACKAGE_SUFFIX
		// is accepted without asking the parent.
		if (file.exists() && file.isFile()) {
			if (file.getName().endsWith(ApplicationConstants.PACKAGE_SUFFIX))
				return true;
			return super.isSolutionFile(file);
		}
		return false;
	}

	@Override
	protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException {
		File solutionFile = new File(solutionPath);
		// Everything that is not a plain .app file is treated as a packaged local application
		// archive.
		if (solutionFile.getName().endsWith(".app")) {
			// .app 方案包直接采用父类的加载逻辑
			return super.resolveSolutionPackage(solutionPath);
		}

		// 本地应用资源包：解压获取App包
		File solutionTempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		// Each call extracts into a fresh random-UUID directory under the framework temp
		// directory, so concurrent resolutions do not share files.
		solutionTempDir.mkdirs();
		try {
			// 解压升级包
			try {
				ZipUtils.unZipFiles(new File(solutionPath), solutionTempDir);
				// 解析Application.xml
				String applicationXML = FileUtils
						.readFileToString(new File(solutionTempDir, ApplicationConstants.APPLICATION_DESCRIPTOR_FILE), "UTF-8");
				SAXReader reader = new SAXReader();
				// 屏蔽外部实体与外部DTD
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document applicationDocument = reader.read(new StringReader(applicationXML));
				Element applicationElement = applicationDocument.getRootElement();
				// elementText returns null for a missing child, and that null then flows into the
				// application lookup and the key string below.
				String applicationId = applicationElement.elementText("id");
				String applicationName = applicationElement.elementText("name");
				String applicationVersion = applicationElement.elementText("version");
				// 获取引用
				ApplicationManager applicationManager = ObjectContainer.getInstance(ApplicationManager.class);
				Application application = applicationManager.getApplication(applicationId);
				// Disabled applications are refused before the license check and before any
				// decryption; a failed license check propagates as a LicenseException, which the
				// IOException/DocumentException handler below does not catch.
				if (application.getStatus() == Application.State.Disable)
					throw new ERPException(String.format("\u5e94\u7528%s\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u542f\u52a8", application.getId()));

				// 验证授权信息
				LicenseManager.validateLicense(application, application.getLicenseKey());
				// 生成解密密钥
				String secretKey = DigestUtils.sha256Hex(DigestUtils
						.md5Hex(String.format("%s&%s&%s", applicationId, applicationName, applicationVersion)));
				// 解密Application Package文件
				File solutionPackageFile = new File(solutionTempDir, application.getId() + ".app");
				// The key is the SHA-256 hex of the MD5 hex of "id&name&version", e.g. id "a",
				// name "b" and version "1.0" hash "a&b&1.0"; the same key decrypts webpage.zip
				// below. The decrypted bytes overwrite the encrypted .app file in place before it
				// is unzipped.
				byte[] solutionData = AESUtils.decrypt(FileUtils.readFileToByteArray(solutionPackageFile), secretKey);
				FileUtils.writeByteArrayToFile(solutionPackageFile, solutionData, false);
				// 解压
				File solutionUnpackDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
				// The decrypted archive is unpacked into a second random temp directory outside
				// solutionTempDir, and resolveSolutionDir builds the definition from that
				// directory.
				ZipUtils.unZipFiles(solutionPackageFile, solutionUnpackDir);
				SolutionDefinition solutionDefinition = resolveSolutionDir(solutionUnpackDir);

				// 解压webpage包
				File webpageFile = new File(solutionTempDir, "webpage.zip");
				// webpage.zip is optional; when present it is decrypted in place like the .app,
				// and its pages replace the contents of apps/<applicationId> under the Dravedor
				// directory.
				if (webpageFile.exists()) {
					// 解密webpage文件
					byte[] webpageData = AESUtils.decrypt(FileUtils.readFileToByteArray(webpageFile), secretKey);
					FileUtils.writeByteArrayToFile(webpageFile, webpageData, false);
					// 解压
					File webpageTargetDir = new File(FrameworkEnvironment.getDravedorDir(),
							"Project/Client/DravedorERP/apps/" + applicationId);
					// A failed delete of the old pages is ignored, so extraction proceeds into
					// whatever remains.
					try {
						if (webpageTargetDir.exists())
							FileUtils.deleteDirectory(webpageTargetDir); // 删除原内容
					} catch (Exception e) {
						// ignore ...
					}
					webpageTargetDir.mkdirs();
					ZipUtils.unZipFiles(webpageFile, "page/", webpageTargetDir);
				}
				// The definition is resolved before the webpage step, so an error while handling
				// the pages still throws instead of returning it.
				return solutionDefinition;
			} catch (IOException | DocumentException e) {
				// Only IO and XML parsing errors are wrapped here with the package path; other
				// runtime exceptions pass through unchanged.
				throw new ERPException(String.format("\u89e3\u6790%s\u65b9\u6848\u65f6\u51fa\u73b0\u9519\u8bef", solutionPath), e);
			}

		} finally {
			try {
				// Cleanup errors are swallowed so they cannot replace the returned result or the
				// exception already in flight.
				FileUtils.deleteDirectory(solutionTempDir);
			} catch (IOException e) {
			}
		}
	}

}
