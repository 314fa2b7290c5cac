/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.io.File;

public class LayerDefination extends ModelDefinition {
	private final String layerName;

	LayerDefination(String layerName, File gotFile) {
		super(gotFile, null);
		this.layerName = layerName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getUpperLayer() {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getUpperLayer(layerName);
	}
}
