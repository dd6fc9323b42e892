/* Stand-in for the Nutiteq 3D map SDK (a renderer): a layer that keeps vector elements. */
package com.nutiteq.vectorlayers;

import com.nutiteq.geometry.VectorElement;
import com.nutiteq.layers.Layer;
import com.nutiteq.projections.Projection;

import java.util.ArrayList;
import java.util.List;

public abstract class VectorLayer<T extends VectorElement> extends Layer {

	private final List<T> mElements = new ArrayList<T>();

	protected VectorLayer(Projection projection) {
		super(projection);
	}

	public void add(T element) {
		mElements.add(element);
	}

	public void remove(T element) {
		mElements.remove(element);
	}

	public void clear() {
		mElements.clear();
	}

	public List<T> getAll() {
		return mElements;
	}
}
