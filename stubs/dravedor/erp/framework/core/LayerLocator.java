/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;

/** Layers/layer_<name>.lyr: a zip of model/<x>.got. A base layer without its file is empty. */
public class LayerLocator {

	public File getLayersRoot() {
		File layersRoot = new File(FrameworkEnvironment.getDravedorDir(), "Layers");
		layersRoot.mkdirs();
		return layersRoot;
	}

	LayerDefination loadLayer(String layerName) {
		File layerFile = new File(getLayersRoot(), "layer_" + layerName + ".lyr");
		if (!layerFile.isFile())
			return new LayerDefination(layerName, null);
		try {
			return new LayerDefination(layerName, ModelDefinition.findGotFile(ModelDefinition.unpack(layerFile)));
		} catch (IOException e) {
			throw new ERPException(String.format("层文件解析错误：%s", layerFile.getName()), e);
		}
	}
}
