/* Stand-in for the Nutiteq 3D map SDK (a renderer): a map projection. */
package com.nutiteq.projections;

import com.nutiteq.components.MapPos;

public abstract class Projection {

	/** Map coordinates of a WGS84 longitude and latitude. */
	public abstract MapPos fromWgs84(double lon, double lat);

	/** WGS84 of map coordinates: x is the longitude, y the latitude. */
	public abstract MapPos toWgs84(double x, double y);
}
