/* Stand-in for the Nutiteq 3D map SDK (a renderer): a map layer in one projection. */
package com.nutiteq.layers;

import com.nutiteq.projections.Projection;

public abstract class Layer {

	private final Projection mProjection;

	protected Layer(Projection projection) {
		mProjection = projection;
	}

	public Projection getProjection() {
		return mProjection;
	}
}
