/*
 * Receives a layers file plus solution, plugin and extension files so the business modelling tool
 * can update the platform model.
 */
package com.calvito.core;

import java.io.File;
import java.util.Collection;

/**
 * 用于平台对接"业务建模"工具
 * 
 *
 */
public interface BusinessModelManager {

	public void updateModel(File lyrsFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles,
			Collection<File> solutionExtensionFiles);

}
