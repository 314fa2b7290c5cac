/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.ModelDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayeredGOTEntityManager {

	public EntityType getEntityType(String entityId) {
		return GOTHelper.getEntityType(entityId);
	}

	public boolean isSolutionEntityId(String entityId) {
		return entityId.contains(".");
	}

	/** The top layer holding the entity, Dravedor_ERP_No_More_Layer when none does. */
	public String getEntityHostingLayer(EntityType entityType, String entityId) {
		List<LayerDefination> layers = ObjectContainer.getInstance(LayerDefinationManager.class).getLayers();
		Collections.reverse(layers);
		for (LayerDefination layer : layers) {
			List<ModelDefinition> definitions = new ArrayList<>();
			if ("app".equals(layer.getLayerName()))
				definitions.addAll(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions());
			else if ("plg".equals(layer.getLayerName()))
				definitions.addAll(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins());
			else if ("ext".equals(layer.getLayerName()))
				definitions.addAll(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions());
			else
				definitions.add(layer);
			for (ModelDefinition definition : definitions) {
				if (definition.getEntityDocumentMap(entityType).containsKey(entityId))
					return layer.getLayerName();
			}
		}
		return LayerDefinationManager.NO_MORE_LAYER;
	}
}
