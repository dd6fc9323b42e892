/* Stand-in for Google Maps: what a new marker looks like. */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng position;
	boolean draggable;
	BitmapDescriptor icon;
	String title;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	/**
	 * Ignores the anchor, unlike Google Maps, which keeps it for drawing the marker.
	 */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
