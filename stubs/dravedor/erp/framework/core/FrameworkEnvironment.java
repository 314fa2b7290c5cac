/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.io.File;

/** Home folder: system property dravedor.home; debug mode: system property dravedor.debug. */
public final class FrameworkEnvironment {

	public static File getDravedorDir() {
		return new File(System.getProperty("dravedor.home", ".")).getAbsoluteFile();
	}

	public static boolean isDebug() {
		return Boolean.getBoolean("dravedor.debug");
	}
}
