/* Stand-in for the Nutiteq 3D map SDK (a renderer): a line through map positions. */
package com.nutiteq.geometry;

import com.nutiteq.components.MapPos;
import com.nutiteq.style.LineStyle;
import com.nutiteq.style.StyleSet;
import com.nutiteq.ui.Label;

import java.util.List;

public class Line extends VectorElement {

	private final List<MapPos> mVertices;

	public Line(List<MapPos> vertices, Label label, StyleSet<LineStyle> styles, Object userData) {
		super(label, userData);
		mVertices = vertices;
	}

	public List<MapPos> getVertexList() {
		return mVertices;
	}
}
