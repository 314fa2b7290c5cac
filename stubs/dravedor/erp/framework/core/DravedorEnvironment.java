/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

public class DravedorEnvironment {
	private Configuration configuration;

	/** Config.xml of the home folder; an empty configuration when there is none. */
	public synchronized Configuration getConfiguration() {
		if (configuration == null) {
			File configFile = new File(FrameworkEnvironment.getDravedorDir(), "Config.xml");
			configuration = new Configuration(configFile.isFile() ? FileUtils.readFileToDocument(configFile).getRootElement() : null);
		}
		return configuration;
	}
}
