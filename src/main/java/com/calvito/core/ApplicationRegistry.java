/*
 * Stores the registered applications and answers lookups by id or by type. It also keeps license
 * keys, running state, enabled status and the local package file for each application.
 */
package com.calvito.core;

import com.calvito.Application;

import java.io.File;
import java.util.List;

/**
 * 应用注册表
 * 
 *
 */
public interface ApplicationRegistry {

	/**
	 * Other classes here depend on this registry: `ApplicationImpl` reads license keys and running
	 * state from it, `ApplicationDefinitionManagerImpl` counts Local applications, and
	 * `ApplicationLocatorImpl` resolves package files through it.
	 */
	public void registerApplication(Application application);

	public void updateApplication(Application application);

	public void removeApplication(String applicationId);

	public boolean isRegistered(String applicationId);

	public boolean isRuning(String applicationId);

	public Application loadApplication(String applicationId);

	public List<Application> loadApplication(Application.Type type);

	public List<Application> loadApplications();

	public String getLicenseKey(String applicationId);

	public void changeLicenseKey(String applicationId, String licenseKey);

	public void enableApplication(String appId);

	public void disableApplication(String appId);

	public File getLocalAppPackagePath(String appId);

}
