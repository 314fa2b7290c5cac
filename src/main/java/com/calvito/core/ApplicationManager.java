/*
 * Declares the operations for an application's life cycle: listing and lookup, installing a
 * package with a license key, adding plugins and extensions, updates, uninstalling, enabling,
 * disabling and changing the license key. Every operation except listing and installing a package
 * names its target by application id. The `Application` objects returned here expose only getters,
 * so any change to an installed application must go through these manager methods. Three of the
 * update methods are marked deprecated, and the four-argument update takes the application, plugin
 * and extension packages together.
 */
package com.calvito.core;

import com.calvito.Application;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Callers receive read-only `Application` views, so state changes such as status or license key go
 * through the id-based methods below.
 */
public interface ApplicationManager {
	public List<Application> getApplicationList();

	public Application getApplication(String applicationId);

	/** 安装应用包 */
	public String installApplication(File applicationPackageFile, String licenseKey);

	/** 为应用安装插件 */
	public void installApplicationPlugin(String applicationId, File pluginPackageFile);

	/** 为应用安装扩展 */
	public void installApplicationExtension(String applicationId, File extPackageFile);

	/** 软件Online更新gpk文件（测试版） */
	@Deprecated
	public void updateApplication(File applicationPackageFile);

	/** 软件Online更新gpk文件（测试版，将被废弃） */
	@Deprecated
	public void updateApplicationPlugin(String applicationId, File pluginPackageFile);

	/** 软件Online更新gpk文件（测试版，将被废弃） */
	@Deprecated
	public void updateExtension(String applicationId, File extPackageFile);

	/**
	 * 软件serviceline更新gpk文件（预留）
	 * 
	 * @param applicationId
	 *            应用id
	 * @param applicationPackageFile
	 *            软件升级包
	 * @param pluginPackageFiles
	 *            插件的升级包
	 * @param extPackageFile
	 *            扩展的升级包
	 */
	public void updateApplication(String applicationId, File applicationPackageFile, Collection<File> pluginPackageFiles,
			File extPackageFile);

	/** 卸载应用 */
	public void uninstallApplication(String applicationId);

	/** 卸载应用的插件 */
	public void uninstallApplicationPlugin(String applicationId, String pluginName);

	/** 卸载应用的扩展 */
	public void uninstallApplicationExtension(String applicationId);

	/**
	 * 禁用应用
	 * 
	 * @param applicationId
	 */
	public void disableApplication(String applicationId);

	/**
	 * 启用应用
	 * 
	 * @param applicationId
	 */
	public void enableApplication(String applicationId);

	/**
	 * 修改授权码
	 * 
	 * @param applicationId
	 * @param licenseKey
	 */
	public void changeLicenseKey(String applicationId, String licenseKey);
}
