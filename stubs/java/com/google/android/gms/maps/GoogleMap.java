/*
 * Stand-in for Google Maps' map (a renderer on a device service): it draws nothing, but keeps
 * markers, lines and the camera, and gives the device's last fix as my location. A user's drag
 * of a marker and tap on an info window come in through dragMarker and clickInfoWindow.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final MapFragment mFragment;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0);
	private boolean mMyLocationEnabled;
	private OnMarkerDragListener mDragListener;
	private OnInfoWindowClickListener mInfoWindowListener;

	GoogleMap(MapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(mMarkers, options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(mPolylines, options);
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.position;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Projection getProjection() {
		View view = mFragment.getView();
		return new Projection(mCamera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/** The device's newest last known fix, or null when my location is off or there is none. */
	public Location getMyLocation() {
		if (!mMyLocationEnabled)
			return null;
		LocationManager manager = (LocationManager) mFragment.getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
				newest = fix;
		}
		return newest;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowListener = listener;
	}

	/** A user's drag of a draggable marker to a new position. */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.draggable || mDragListener == null)
			return;
		mDragListener.onMarkerDragStart(marker);
		marker.setPosition(to);
		mDragListener.onMarkerDrag(marker);
		mDragListener.onMarkerDragEnd(marker);
	}

	/** A user's tap on the info window of a marker. */
	public void clickInfoWindow(Marker marker) {
		if (mInfoWindowListener != null)
			mInfoWindowListener.onInfoWindowClick(marker);
	}
}
