/*
 * Stand-in for the Nutiteq 3D map SDK (a renderer): the map's options. It keeps the map
 * listener; the rendering options have nothing to render and are ignored.
 */
package com.nutiteq.components;

import android.graphics.Bitmap;

import com.nutiteq.ui.MapListener;

public class Options {

	private MapListener mMapListener;

	public void setMapListener(MapListener listener) {
		mMapListener = listener;
	}

	public MapListener getMapListener() {
		return mMapListener;
	}

	public void setPreloading(boolean on) {}
	public void setSeamlessHorizontalPan(boolean on) {}
	public void setTileFading(boolean on) {}
	public void setKineticPanning(boolean on) {}
	public void setDoubleClickZoomIn(boolean on) {}
	public void setDualClickZoomOut(boolean on) {}
	public void setSkyDrawMode(int mode) {}
	public void setSkyOffset(float offset) {}
	public void setSkyBitmap(Bitmap bitmap) {}
	public void setBackgroundPlaneDrawMode(int mode) {}
	public void setBackgroundPlaneBitmap(Bitmap bitmap) {}
	public void setClearColor(int color) {}
	public void setTextureMemoryCacheSize(int bytes) {}
	public void setCompressedMemoryCacheSize(int bytes) {}
	public void setTileZoomLevelBias(float bias) {}
}
