/* Stand-in for the Nutiteq 3D map SDK (a renderer): receives the map's touch events. */
package com.nutiteq.ui;

import com.nutiteq.geometry.VectorElement;

public abstract class MapListener {

	public abstract void onLabelClicked(VectorElement element, boolean longClick);

	public abstract void onVectorElementClicked(VectorElement element, double x, double y,
			boolean longClick);

	public abstract void onMapClicked(double x, double y, boolean longClick);

	public abstract void onMapMoved();
}
