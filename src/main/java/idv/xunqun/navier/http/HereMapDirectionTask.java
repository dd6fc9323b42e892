package idv.xunqun.navier.http;

import android.content.Context;
import android.os.AsyncTask;

import idv.xunqun.navier.PreferencesHandler;
import idv.xunqun.navier.content.Latlng;

import org.apache.http.client.methods.HttpGet;

/**
 * Asks the HERE routing service for a route between two points, by the stored route type.
 */
public class HereMapDirectionTask extends AsyncTask<Void, Void, String> {

	public interface HereMapDirectionTaskListener {
		/** The reply as JSON, with its routes in response.route; null when the request failed. */
		void onDirectionTaskComplete(Boolean ok, String json);
	}

	private static final String ROUTE_URL = "https://route.api.here.com/routing/7.2/calculateroute.json";

	private final HereMapDirectionTaskListener mListener;
	private final String mUrl;

	public HereMapDirectionTask(Context context, HereMapDirectionTaskListener listener,
			Latlng from, Latlng to) {
		mListener = listener;
		String type = new PreferencesHandler(context).getPREF_TRANS_TYPE();
		String mode = "fastest;"
				+ (type.equals(PreferencesHandler.VALUE_OF_PREF_ROUTE_TYPE_FASTEST) ? "car" : type);
		mUrl = ROUTE_URL + "?waypoint0=geo!" + from.getLat() + "," + from.getLng()
				+ "&waypoint1=geo!" + to.getLat() + "," + to.getLng() + "&mode=" + mode;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return GlobalHttpClient.request(new HttpGet(mUrl));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String json) {
		mListener.onDirectionTaskComplete(json != null, json);
	}
}
