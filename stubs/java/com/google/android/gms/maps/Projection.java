/* Stand-in for Google Maps: screen points to positions, by Web Mercator at the camera. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;
	private final double mWorldPixels;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
		mWorldPixels = 256 * density * Math.pow(2, camera.zoom);
	}

	/**
	 * Ignores the camera's tilt and any rotation, unlike Google Maps, whose projection follows the
	 * tilted, rotated camera.
	 */
	public LatLng fromScreenLocation(Point point) {
		double lat = Math.toRadians(mCamera.target.latitude);
		double x = (mCamera.target.longitude + 180) / 360 + (point.x - mWidth / 2.0) / mWorldPixels;
		double y = 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)
				+ (point.y - mHeight / 2.0) / mWorldPixels;
		return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2),
				x * 360 - 180);
	}
}
