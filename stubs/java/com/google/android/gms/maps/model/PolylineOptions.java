/* Stand-in for Google Maps: the points and colour of a new line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
