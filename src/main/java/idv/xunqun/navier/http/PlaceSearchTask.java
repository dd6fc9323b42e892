/*
 * Runs a place text search on a background thread and gives the listener the list, or null, on the
 * main thread. The static search method holds the whole request and parse. SearchPlacesTask calls
 * it without a location.
 */
package idv.xunqun.navier.http;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import idv.xunqun.navier.v2.content.Place;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches places by name, nearest to a point first.
 */
public class PlaceSearchTask extends AsyncTask<Void, Void, List<Place>> {

	public interface OnPlaceSearchListener {
		/** The places found, or null when the search failed. */
		void onPostExecute(List<Place> result);
	}

	private static final String SEARCH_URL = "https://maps.googleapis.com/maps/api/place/textsearch/json";

	private final String mName;
	private final LatLng mNear;
	private final OnPlaceSearchListener mListener;

	public PlaceSearchTask(String name, LatLng near, OnPlaceSearchListener listener) {
		mName = name;
		mNear = near;
		mListener = listener;
	}

	@Override
	protected List<Place> doInBackground(Void... params) {
		return search(mName, mNear);
	}

	@Override
	protected void onPostExecute(List<Place> result) {
		mListener.onPostExecute(result);
	}

	/** The places whose name matches the text, nearest to near (if given) first; null on failure. */
	static ArrayList<Place> search(String text, LatLng near) {
		try {
			// The text is form-encoded, so "Taipei 101" goes out as "Taipei+101".
			String url = SEARCH_URL + "?query=" + URLEncoder.encode(text, "UTF-8");
			// The location parameter is added only when near is non-null. Ordering of the results
			// is left to the service.
			if (near != null)
				url += "&location=" + near.latitude + "," + near.longitude;
			JSONObject reply = new JSONObject(GlobalHttpClient.request(new HttpGet(url)));
			String status = reply.getString("status");
			// ZERO_RESULTS counts as success and yields an empty list. Any other non-OK status
			// yields null.
			if (!status.equals("OK") && !status.equals("ZERO_RESULTS"))
				return null;
			JSONArray results = reply.getJSONArray("results");
			ArrayList<Place> places = new ArrayList<Place>();
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				// A result without geometry.location throws, which makes the whole search return
				// null, not just skip that result.
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				Place place = new Place();
				place.name = result.getString("name");
				// A result without an address gets an empty string, and the description copies it.
				place.address = result.optString("formatted_address");
				place.description = place.address;
				place.latitude = location.getDouble("lat");
				place.longitude = location.getDouble("lng");
				places.add(place);
			}
			return places;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
