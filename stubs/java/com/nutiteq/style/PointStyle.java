/* Stand-in for the Nutiteq 3D map SDK (a renderer). */
package com.nutiteq.style;

public class PointStyle extends Style {

	public static Builder<PointStyle> builder() {
		return new Builder<PointStyle>(new PointStyle());
	}
}
