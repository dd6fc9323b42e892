/*
 * Looks up the street address of a map point on a background thread and hands it to the handler on
 * the main thread. A null address means failure, and the handler gets false.
 */
package idv.xunqun.navier.http;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Asks Google's geocoding service for the address of a point.
 */
public class GeocodingTask extends AsyncTask<Void, Void, String> {

	public interface GeocodingTaskHandler {
		void onGeocodingComplete(boolean result, String addrText);
	}

	private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";

	private final GeocodingTaskHandler mHandler;
	private final GeoPoint mPoint;

	public GeocodingTask(GeocodingTaskHandler handler, GeoPoint point) {
		mHandler = handler;
		mPoint = point;
	}

	/** The address, or null when there is none or the request failed. */
	@Override
	protected String doInBackground(Void... params) {
		try {
			// GeoPoint holds integer microdegrees, so 25033964 becomes 25.033964 in the query.
			JSONObject reply = new JSONObject(GlobalHttpClient.request(new HttpGet(GEOCODE_URL
					+ "?latlng=" + mPoint.getLatitudeE6() / 1e6 + "," + mPoint.getLongitudeE6() / 1e6)));
			// Every status other than OK gives null, including a reply with no results.
			if (!reply.getString("status").equals("OK"))
				return null;
			// Only the first result's formatted address is used.
			return reply.getJSONArray("results").getJSONObject(0).getString("formatted_address");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String address) {
		mHandler.onGeocodingComplete(address != null, address);
	}
}
