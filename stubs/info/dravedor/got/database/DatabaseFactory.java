/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package info.dravedor.got.database;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.File;
import java.util.Collection;

public final class DatabaseFactory {

	public static Database createDatabaseFromDataArea(String dataAreaName, Collection<String> ignoreReaderRegexs) {
		return new Database(new File(FrameworkEnvironment.getDravedorDir(), "DataAreas/" + dataAreaName + ".xml"));
	}
}
