/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

/** Java class of a class or table entity: <namespace>.layers.<layer>.classes|tables.<code>, loaded in that layer. */
public class LayerClassLocator {

	public Class<?> getLayerClassById(String entityId) {
		try {
			return loadLayerClass(entityId);
		} catch (ClassNotFoundException e) {
			throw new ERPException(String.format("实体【%s】对应的类不存在", entityId), e);
		}
	}

	public Class<?> getLayerClass(LayerClassType classType, String entityId) throws ClassNotFoundException {
		return loadLayerClass(entityId);
	}

	private Class<?> loadLayerClass(String entityId) throws ClassNotFoundException {
		LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		EntityType entityType = entityManager.getEntityType(entityId);
		String layerName = entityManager.getEntityHostingLayer(entityType, entityId);
		LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerName);
		if (classLoader == null)
			throw new ClassNotFoundException(entityId);
		int index = entityId.lastIndexOf('.');
		String className = String.format("%slayers.%s.%s.%s", index < 0 ? "" : entityId.substring(0, index + 1), layerName,
				entityType == EntityType.Table ? LayerClassType.tables : LayerClassType.classes, entityId.substring(index + 1));
		return Class.forName(className, true, classLoader);
	}
}
