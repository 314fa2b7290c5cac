/*
 * Overrides the framework's solution-file lookup so that it treats the solution name as an
 * application id. It returns the registry's local package file only when that path exists and is a
 * regular file. Otherwise it returns `null`.
 */
package com.calvito.core.impl;

import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocatorImpl;

import java.io.File;

/**
 * @see SolutionLocatorImpl
 */
public class ApplicationLocatorImpl extends SolutionLocatorImpl {

	@Override
	public File getSolutionFile(String solutionName) {
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		File applicationPackagePath = registryManager.getLocalAppPackagePath(solutionName);
		if (applicationPackagePath.exists() && applicationPackagePath.isFile()) {
			return applicationPackagePath;
		}
		return null;
	}
}
