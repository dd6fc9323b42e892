/* Stand-in for Google Maps: the points of a new line (nothing is drawn, so no colour). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
