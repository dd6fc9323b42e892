/* Stand-in for the Nutiteq 3D map SDK (a renderer): a layer of markers. */
package com.nutiteq.vectorlayers;

import com.nutiteq.geometry.Marker;
import com.nutiteq.projections.Projection;

public class MarkerLayer extends VectorLayer<Marker> {

	public MarkerLayer(Projection projection) {
		super(projection);
	}
}
