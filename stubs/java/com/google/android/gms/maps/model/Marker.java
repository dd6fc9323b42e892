/* Stand-in for Google Maps: a marker that the map keeps until it is removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

	private final List<Marker> mMapMarkers;
	private LatLng mPosition;
	private final String mTitle;
	private String mSnippet;
	public final BitmapDescriptor icon;
	public final boolean draggable;

	/** Made by GoogleMap.addMarker, which keeps it in the map's markers. */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		mMapMarkers = mapMarkers;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		icon = options.icon;
		draggable = options.draggable;
		mapMarkers.add(this);
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void remove() {
		mMapMarkers.remove(this);
	}
}
