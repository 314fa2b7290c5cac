/*
 * Widens the framework's check for whether any solutions exist. It answers true when the
 * superclass finds solutions or when the application registry holds at least one Local
 * application.
 */
package com.calvito.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;

import java.util.List;

/**
 * @see SolutionDefinitionManagerImpl
 */
public class ApplicationDefinitionManagerImpl extends SolutionDefinitionManagerImpl {
	@Override
	public boolean haveSolutions() {
		boolean haveSolutions = super.haveSolutions();
		if (haveSolutions) {
			return true;
		}

		/* 判断是否有本地应用 */
		ApplicationRegistry registryManager = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> localApplications = registryManager.loadApplication(Application.Type.Local);
		if (localApplications.size() > 0) {
			return true;
		}
		return false;
	}
}
