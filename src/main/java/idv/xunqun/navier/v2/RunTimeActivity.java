/*
 * Builds a text summary of the trip handed over in the extras: the panel name, the start point,
 * each destination and the route length in km. It works with both Google and HERE route JSON.
 */
package idv.xunqun.navier.v2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import idv.xunqun.navier.R;
import idv.xunqun.navier.content.Latlng;
import idv.xunqun.navier.content.LayoutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The navigation screen: the chosen panel with the trip that the planner hands on ("layout",
 * "curr", "dest" and "route").
 */
public class RunTimeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The layout and curr extras must be present, since both are used without a null check.
		LayoutItem layout = (LayoutItem) extras.getSerializable("layout");
		Latlng curr = (Latlng) extras.getSerializable("curr");

		StringBuilder text = new StringBuilder();
		text.append(getString(R.string.navierruntime_panel, layout.name)).append('\n');
		text.append(getString(R.string.navierruntime_from, curr.getLat(), curr.getLng()));
		// If the dest or route JSON fails to parse, a route-not-found line is added after any
		// destinations already written.
		try {
			JSONArray dest = new JSONArray(extras.getString("dest"));
			for (int i = 0; i < dest.length(); i++)
				text.append('\n').append(getString(R.string.navierruntime_to,
						dest.getJSONObject(i).getDouble("lat"), dest.getJSONObject(i).getDouble("lng")));
			double metres = routeLength(new JSONObject(extras.getString("route")));
			// Metres are shown as km, so 4600 becomes 4.6.
			text.append('\n').append(getString(R.string.navierruntime_length, metres / 1000));
		} catch (JSONException e) {
			text.append('\n').append(getString(R.string.navierdesinfo_routenotfound));
		}

		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}

	/** The length in metres of a Google directions reply's first route, or of one HERE route. */
	private static double routeLength(JSONObject route) throws JSONException {
		// A HERE route has a summary and no routes key. A Google reply sums the legs of its first
		// route; legs of 1200 and 3400 give 4600 metres.
		if (!route.has("routes"))
			return route.getJSONObject("summary").getDouble("distance");
		JSONArray legs = route.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		double metres = 0;
		for (int i = 0; i < legs.length(); i++)
			metres += legs.getJSONObject(i).getJSONObject("distance").getDouble("value");
		return metres;
	}
}
