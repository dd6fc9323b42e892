/*
 * Stand-in for the Nutiteq 3D map SDK's map view (a renderer): it draws no map, but keeps the
 * focus point and zoom, turns screen points into map coordinates, and turns a long press into
 * MapListener.onMapClicked(x, y, true) and a tap on a marker into onVectorElementClicked.
 */
package com.nutiteq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.components.Components;
import com.nutiteq.components.Layers;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.Options;
import com.nutiteq.geometry.Marker;
import com.nutiteq.layers.Layer;
import com.nutiteq.ui.MapListener;
import com.nutiteq.vectorlayers.MarkerLayer;

public class MapView extends View {

	/** Map units across the world at zoom 0, over 256 pixels. */
	private static final double WORLD_SIZE = 2 * Math.PI * 6378137.0;
	private static final float MARKER_TOUCH_RADIUS = 24;

	private Components mComponents;
	private MapPos mFocus = new MapPos(0, 0);
	private float mZoom;
	private final GestureDetector mGestures;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				MapPos pos = screenToWorld(e.getX(), e.getY());
				listener().onMapClicked(pos.x, pos.y, true);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				MapPos pos = screenToWorld(e.getX(), e.getY());
				Marker marker = markerAt(e.getX(), e.getY());
				if (marker != null)
					listener().onVectorElementClicked(marker, pos.x, pos.y, false);
				else
					listener().onMapClicked(pos.x, pos.y, false);
				return true;
			}
		});
	}

	private MapListener listener() {
		return getOptions().getMapListener();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return listener() != null && mGestures.onTouchEvent(event);
	}

	public void setComponents(Components components) {
		mComponents = components;
	}

	public Components getComponents() {
		return mComponents;
	}

	public Layers getLayers() {
		return mComponents.layers;
	}

	public Options getOptions() {
		return mComponents.options;
	}

	public void setFocusPoint(MapPos focus) {
		mFocus = focus;
	}

	/** Moves at once: there is no animation to play. */
	public void setFocusPoint(MapPos focus, int durationMillis) {
		setFocusPoint(focus);
	}

	public MapPos getFocusPoint() {
		return mFocus;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
	}

	public void setMapRotation(float degrees) {
	}

	public void setTilt(float degrees) {
	}

	public void startMapping() {
	}

	public void stopMapping() {
	}

	private double unitsPerPixel() {
		return WORLD_SIZE / (256 * Math.pow(2, mZoom));
	}

	/** The map position under a screen point, seen from straight above. */
	public MapPos screenToWorld(double x, double y) {
		return new MapPos(mFocus.x + (x - getWidth() / 2.0) * unitsPerPixel(),
				mFocus.y - (y - getHeight() / 2.0) * unitsPerPixel());
	}

	private Marker markerAt(float x, float y) {
		float radius = MARKER_TOUCH_RADIUS * getResources().getDisplayMetrics().density;
		for (Layer layer : getLayers().getLayers())
			if (layer instanceof MarkerLayer)
				for (Marker marker : ((MarkerLayer) layer).getAll()) {
					MapPos pos = marker.getMapPos();
					double mx = getWidth() / 2.0 + (pos.x - mFocus.x) / unitsPerPixel();
					double my = getHeight() / 2.0 - (pos.y - mFocus.y) / unitsPerPixel();
					if (Math.hypot(mx - x, my - y) < radius)
						return marker;
				}
		return null;
	}
}
