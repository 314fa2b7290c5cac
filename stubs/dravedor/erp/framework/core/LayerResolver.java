/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Reads unpacked layer folders (sys, obj, iny, ent, each holding model/<x>.got) and gives them top first. */
public class LayerResolver {

	public List<LayerDefination> resolveLayers(String layersDir) throws IOException {
		List<LayerDefination> layers = new ArrayList<>();
		for (String layerName : LayerDefinationManager.BASE_LAYERS) {
			File layerDir = new File(layersDir, layerName);
			if (layerDir.isDirectory())
				layers.add(0, new LayerDefination(layerName, ModelDefinition.findGotFile(layerDir)));
		}
		return layers;
	}
}
