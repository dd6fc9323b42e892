/* Stand-in for the Nutiteq 3D map SDK (a renderer): map tiles from a URL; none are fetched. */
package com.nutiteq.rasterdatasources;

import com.nutiteq.projections.Projection;

public class HTTPRasterDataSource extends RasterDataSource {

	public HTTPRasterDataSource(Projection projection, int minZoom, int maxZoom, String url) {
		super(projection);
	}
}
