/* Stand-in for the Nutiteq 3D map SDK (a renderer). */
package com.nutiteq.style;

public class MarkerStyle extends Style {

	public static Builder<MarkerStyle> builder() {
		return new Builder<MarkerStyle>(new MarkerStyle());
	}
}
