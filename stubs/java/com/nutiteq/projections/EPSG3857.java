/* Stand-in for the Nutiteq 3D map SDK: the spherical Mercator projection, in metres. */
package com.nutiteq.projections;

import com.nutiteq.components.MapPos;

public class EPSG3857 extends Projection {

	private static final double EARTH_RADIUS = 6378137.0;

	@Override
	public MapPos fromWgs84(double lon, double lat) {
		double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		return new MapPos(Math.toRadians(lon) * EARTH_RADIUS, y * EARTH_RADIUS);
	}

	@Override
	public MapPos toWgs84(double x, double y) {
		double lat = 2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2;
		return new MapPos(Math.toDegrees(x / EARTH_RADIUS), Math.toDegrees(lat));
	}
}
