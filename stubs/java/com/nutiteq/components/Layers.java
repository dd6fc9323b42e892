/* Stand-in for the Nutiteq 3D map SDK (a renderer): the base layer and the layers above it. */
package com.nutiteq.components;

import com.nutiteq.layers.Layer;
import com.nutiteq.projections.Projection;

import java.util.ArrayList;
import java.util.List;

public class Layers {

	private Layer mBaseLayer;
	private final List<Layer> mLayers = new ArrayList<Layer>();

	public void setBaseLayer(Layer layer) {
		mBaseLayer = layer;
	}

	public Layer getBaseLayer() {
		return mBaseLayer;
	}

	public Projection getBaseProjection() {
		return mBaseLayer.getProjection();
	}

	public void addLayer(Layer layer) {
		mLayers.add(layer);
	}

	public void removeLayer(Layer layer) {
		mLayers.remove(layer);
	}

	public List<Layer> getLayers() {
		return mLayers;
	}
}
