/* Stand-in for the Nutiteq 3D map SDK (a renderer): a layer of lines and other geometry. */
package com.nutiteq.vectorlayers;

import com.nutiteq.geometry.VectorElement;
import com.nutiteq.projections.Projection;

public class GeometryLayer extends VectorLayer<VectorElement> {

	public GeometryLayer(Projection projection) {
		super(projection);
	}
}
