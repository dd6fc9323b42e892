/* Stand-in for the Nutiteq 3D map SDK (a renderer): a point in map coordinates. */
package com.nutiteq.components;

public class MapPos {

	public final double x;
	public final double y;

	public MapPos(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
