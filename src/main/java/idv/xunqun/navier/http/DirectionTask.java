package idv.xunqun.navier.http;

import android.content.Context;
import android.os.AsyncTask;

import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.content.Latlng;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Asks Google's directions service for a route from the origin through the stops in their
 * order, by the stored route type: one leg per stop.
 */
public class DirectionTask extends AsyncTask<Void, Void, String> {

	public interface DirectionTaskHandler {
		/** rawJson: the reply; status: the service's status, or why the request failed. */
		void onDirectionTaskComplete(Boolean ok, String rawJson, String status);
	}

	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

	private final DirectionTaskHandler mHandler;
	private final String mUrl;
	private String mStatus;

	/** requestCode: the callers pass 0; nothing depends on it. */
	public DirectionTask(Context context, DirectionTaskHandler handler, Latlng origin,
			int requestCode, ArrayList<Latlng> stops) {
		mHandler = handler;
		String type = new PreferencesHandler(context).getPREF_TRANS_TYPE();
		String mode = type.equals(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_BICYCLE) ? "bicycling"
				: type.equals(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN) ? "walking"
						: "driving";
		Latlng destination = stops.get(stops.size() - 1);
		StringBuilder url = new StringBuilder(DIRECTIONS_URL).append("?origin=")
				.append(origin.getLat()).append(',').append(origin.getLng()).append("&destination=")
				.append(destination.getLat()).append(',').append(destination.getLng())
				.append("&mode=").append(mode);
		for (int i = 0; i < stops.size() - 1; i++)
			url.append(i == 0 ? "&waypoints=" : "%7C").append(stops.get(i).getLat()).append(',')
					.append(stops.get(i).getLng());
		mUrl = url.toString();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String reply = GlobalHttpClient.request(new HttpGet(mUrl));
			mStatus = new JSONObject(reply).getString("status");
			return reply;
		} catch (Exception e) {
			e.printStackTrace();
			mStatus = e.getMessage();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String reply) {
		mHandler.onDirectionTaskComplete("OK".equals(mStatus), reply, mStatus);
	}
}
