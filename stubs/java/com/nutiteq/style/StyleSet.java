/* Stand-in for the Nutiteq 3D map SDK (a renderer): styles by the zoom level they start at. */
package com.nutiteq.style;

public class StyleSet<T extends Style> {

	public void setZoomStyle(int minZoom, T style) {
	}
}
