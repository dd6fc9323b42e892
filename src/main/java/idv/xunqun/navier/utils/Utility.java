/*
 * Starts and stops LocationService, and decodes polylines in Google's encoded format into Latlng
 * points.
 */
package idv.xunqun.navier.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import idv.xunqun.navier.LocationService;
import idv.xunqun.navier.content.Latlng;

import java.util.ArrayList;
import java.util.List;

public class Utility {

	/** Starts LocationService; its location manager is set when this returns. */
	public static void requestLocationServiceUpdate(Context context) {
		// The static manager must be set before startService, because the service's onCreate reads
		// it straight away.
		LocationService.locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		context.startService(new Intent(context, LocationService.class));
	}

	public static void requestLocationServiceStop(Context context) {
		context.stopService(new Intent(context, LocationService.class));
	}

	/** The points of a polyline in Google's encoded polyline format. */
	public static List<Latlng> decodePoly(String encoded) {
		List<Latlng> points = new ArrayList<Latlng>();
		int index = 0, lat = 0, lng = 0;
		// Each point is two varints, a latitude delta then a longitude delta. The input must end
		// on a complete point, or charAt runs past the end and throws.
		while (index < encoded.length()) {
			int[] deltas = new int[2];
			for (int d = 0; d < 2; d++) {
				int shift = 0, value = 0, b;
				do {
					// Each char minus 63 gives 5 data bits plus a continuation bit (0x20). For
					// example, '?' gives 0 and ends the value, while '_' gives 32 and continues
					// it.
					b = encoded.charAt(index++) - 63;
					value |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag sign: an odd value v becomes ~(v>>1), so 3 gives -2, and an even value
				// becomes v>>1, so 4 gives 2.
				deltas[d] = (value & 1) != 0 ? ~(value >> 1) : value >> 1;
			}
			lat += deltas[0];
			lng += deltas[1];
			// The running sums are in 1e-5 degrees, so a total of 2500000 becomes 25.0.
			points.add(new Latlng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
