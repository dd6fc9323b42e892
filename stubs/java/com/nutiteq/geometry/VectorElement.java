/* Stand-in for the Nutiteq 3D map SDK (a renderer): an element on the map, with its label. */
package com.nutiteq.geometry;

import com.nutiteq.ui.Label;

public abstract class VectorElement {

	private final Label mLabel;
	public final Object userData;

	protected VectorElement(Label label, Object userData) {
		mLabel = label;
		this.userData = userData;
	}

	public Label getLabel() {
		return mLabel;
	}
}
