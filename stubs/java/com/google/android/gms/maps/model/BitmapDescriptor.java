/* Stand-in for Google Maps: a marker's image, by resource id. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
