/* Stand-in for the Nutiteq 3D map SDK (a renderer): a layer of map tiles. */
package com.nutiteq.rasterlayers;

import com.nutiteq.layers.Layer;
import com.nutiteq.rasterdatasources.RasterDataSource;

public class RasterLayer extends Layer {

	public RasterLayer(RasterDataSource dataSource, int id) {
		super(dataSource.getProjection());
	}
}
