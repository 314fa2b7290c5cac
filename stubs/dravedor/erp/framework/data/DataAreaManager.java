/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Data areas named in Config.xml dataareas/names (comma separated), one "dat" by default. */
public class DataAreaManager {

	public Collection<DataArea> getDataAreas() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("dataareas");
		String names = section == null ? null : section.getProperty("names");
		List<DataArea> dataAreas = new ArrayList<>();
		for (String name : (names == null ? "dat" : names).split(",")) {
			dataAreas.add(new DataArea(name.trim()));
		}
		return dataAreas;
	}
}
