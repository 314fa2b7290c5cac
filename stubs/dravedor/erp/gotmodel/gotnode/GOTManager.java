/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ModelDefinition;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The entities of the base layers and of the loaded solutions with their plugins and extensions. */
public class GOTManager {

	public GOT_Entity getEntity(String entityId) {
		return getEntities().get(entityId);
	}

	public GOT_DataType getDataType(String entityId) {
		GOT_Entity entity = getEntity(entityId);
		return entity instanceof GOT_DataType ? (GOT_DataType) entity : null;
	}

	public GOT_Form getForm(String entityId) {
		GOT_Entity entity = getEntity(entityId);
		return entity instanceof GOT_Form ? (GOT_Form) entity : null;
	}

	public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
		List<T> entitys = new ArrayList<>();
		for (GOT_Entity entity : getEntities().values()) {
			if (entityClass.isInstance(entity))
				entitys.add(entityClass.cast(entity));
		}
		return entitys;
	}

	private Map<String, GOT_Entity> getEntities() {
		Map<String, String[]> documents = new LinkedHashMap<>();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerDefinationManager.class).getLayers()) {
			putDocuments(documents, layer, layer.getLayerName());
		}
		ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().forEach(solution -> putDocuments(documents, solution, "app"));
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().forEach(plugin -> putDocuments(documents, plugin, "plg"));
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().forEach(extension -> putDocuments(documents, extension, "ext"));

		Map<String, GOT_Entity> entities = new LinkedHashMap<>();
		for (EntityType entityType : EntityType.values()) {
			documents.forEach((id, document) -> {
				if (entityType.name().equals(document[0]))
					entities.put(id, GOT_Entity.create(entityType, id, document[1], document[2]));
			});
		}
		return entities;
	}

	/** An entity keeps the layer that made it when an upper layer changes it. */
	private void putDocuments(Map<String, String[]> documents, ModelDefinition definition, String layerName) {
		for (EntityType entityType : EntityType.values()) {
			definition.getEntityDocumentMap(entityType).forEach((id, document) -> {
				String[] existing = documents.get(id);
				documents.put(id, new String[] { entityType.name(), document, existing == null ? layerName : existing[2] });
			});
		}
	}
}
