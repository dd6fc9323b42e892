package idv.xunqun.navier;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Follows the enabled location providers and broadcasts each fix locally, as action
 * "EXTRA_ONLOCATIONCHANGE" with the fix in extra "location".
 */
public class LocationService extends Service implements LocationListener {

	/** Set by Utility.requestLocationServiceUpdate before the service starts. */
	public static LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		for (String provider : locationManager.getProviders(true))
			locationManager.requestLocationUpdates(provider, 1000, 0, this);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("EXTRA_ONLOCATIONCHANGE").putExtra("location", location));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
