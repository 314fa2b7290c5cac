/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.license;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

/** The platform licence's customer comes from Config.xml: license/customer. */
public final class LicenseManager {

	public static DravedorLicense getLicense(String name) {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("license");
		String customer = section == null ? null : section.getProperty("customer");
		return new DravedorLicense(customer == null ? "" : customer);
	}
}
