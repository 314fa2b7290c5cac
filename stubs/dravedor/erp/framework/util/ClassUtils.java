/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;

public final class ClassUtils {

	/** Loads a class through the top layer's class loader. */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader());
	}
}
