/* Stand-in for Google Maps: a line that the map keeps until it is removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {

	private final List<Polyline> mMapLines;
	public final List<LatLng> points;

	/** Made by GoogleMap.addPolyline, which keeps it in the map's lines. */
	public Polyline(List<Polyline> mapLines, PolylineOptions options) {
		mMapLines = mapLines;
		points = options.points;
		mapLines.add(this);
	}

	public void remove() {
		mMapLines.remove(this);
	}
}
