/* Stand-in for the Nutiteq 3D map SDK (a renderer): where map tiles come from. */
package com.nutiteq.rasterdatasources;

import com.nutiteq.projections.Projection;

public abstract class RasterDataSource {

	private final Projection mProjection;

	protected RasterDataSource(Projection projection) {
		mProjection = projection;
	}

	public Projection getProjection() {
		return mProjection;
	}
}
