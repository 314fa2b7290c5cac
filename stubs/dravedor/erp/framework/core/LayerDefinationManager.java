/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Layers bottom to top: sys, obj, iny, ent (from Layers/), then app, plg, ext once they are made. */
public class LayerDefinationManager {
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";
	static final List<String> BASE_LAYERS = Arrays.asList("sys", "obj", "iny", "ent");
	static final List<String> LAYER_ORDER = Arrays.asList("sys", "obj", "iny", "ent", "app", "plg", "ext");
	private final List<LayerDefination> layers = new ArrayList<>();

	public LayerDefinationManager() {
		LayerLocator layerLocator = ObjectContainer.getInstance(LayerLocator.class);
		for (String layerName : BASE_LAYERS) {
			layers.add(layerLocator.loadLayer(layerName));
		}
	}

	public synchronized LayerDefination getRootLayer() {
		return layers.get(0);
	}

	public synchronized LayerDefination getCurrentLayer() {
		return layers.get(layers.size() - 1);
	}

	public synchronized LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : layers) {
			if (layer.getLayerName().equals(layerName))
				return layer;
		}
		return null;
	}

	public boolean layerExists(String layerName) {
		return getLayer(layerName) != null;
	}

	public synchronized List<LayerDefination> getLayers() {
		return new ArrayList<>(layers);
	}

	synchronized String getUpperLayer(String layerName) {
		for (int i = 0; i < layers.size() - 1; i++) {
			if (layers.get(i).getLayerName().equals(layerName))
				return layers.get(i + 1).getLayerName();
		}
		return NO_MORE_LAYER;
	}

	public void initSolutionLayerDefination() {
		addLayer("app");
	}

	public void initSolutionPluginLayerDefination() {
		addLayer("plg");
	}

	public void initExntensionLayerDefination() {
		addLayer("ext");
	}

	private synchronized void addLayer(String layerName) {
		if (!layerExists(layerName))
			layers.add(layerIndex(layers, layerName, LayerDefination::getLayerName), new LayerDefination(layerName, null));
	}

	/** Where a layer goes in the list to keep the layer order. */
	static <T> int layerIndex(List<T> layers, String layerName, java.util.function.Function<T, String> nameOf) {
		int index = 0;
		while (index < layers.size() && LAYER_ORDER.indexOf(nameOf.apply(layers.get(index))) < LAYER_ORDER.indexOf(layerName))
			index++;
		return index;
	}
}
