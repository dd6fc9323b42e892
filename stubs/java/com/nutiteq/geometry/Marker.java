/* Stand-in for the Nutiteq 3D map SDK (a renderer): a marker at a map position. */
package com.nutiteq.geometry;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.MarkerStyle;
import com.nutiteq.ui.Label;

public class Marker extends VectorElement {

	private MapPos mMapPos;

	public Marker(MapPos mapPos, Label label, MarkerStyle style, Object userData) {
		super(label, userData);
		mMapPos = mapPos;
	}

	public void setMapPos(MapPos mapPos) {
		mMapPos = mapPos;
	}

	public MapPos getMapPos() {
		return mMapPos;
	}
}
