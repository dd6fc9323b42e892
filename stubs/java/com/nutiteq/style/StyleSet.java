/* Stand-in for the Nutiteq 3D map SDK (a renderer): styles by the zoom level they start at. */
package com.nutiteq.style;

import java.util.TreeMap;

public class StyleSet<T extends Style> {

	private final TreeMap<Integer, T> mZoomStyles = new TreeMap<Integer, T>();

	public void setZoomStyle(int minZoom, T style) {
		mZoomStyles.put(minZoom, style);
	}
}
