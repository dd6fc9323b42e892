/* Stand-in for the Nutiteq 3D map SDK (a renderer). */
package com.nutiteq.style;

public class LineStyle extends Style {

	public static Builder<LineStyle> builder() {
		return new Builder<LineStyle>(new LineStyle());
	}
}
