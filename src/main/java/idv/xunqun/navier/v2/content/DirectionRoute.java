package idv.xunqun.navier.v2.content;

import idv.xunqun.navier.content.Latlng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One route of a HERE routing reply.
 */
public class DirectionRoute {

	/** One leg of the route, between two waypoints. */
	public static class Leg {
		public String _durationString;
		public String _distanString;
		public final List<String> _instructions = new ArrayList<String>();
	}

	public final List<Latlng> _overview_polyline = new ArrayList<Latlng>();
	public final List<Leg> _legList = new ArrayList<Leg>();
	/** The labels of the first and the last waypoint; empty where the service gave none. */
	public String _fromString;
	public String _toString;
	/** The route as the service sent it, for the navigation screen. */
	public String _oriHereJsonString;
	public String mSummary;

	/** Reads one element of the reply's response.route array. */
	public void setHereJson(JSONObject route) throws JSONException {
		_oriHereJsonString = route.toString();
		JSONArray waypoints = route.getJSONArray("waypoint");
		_fromString = waypoints.getJSONObject(0).optString("label");
		_toString = waypoints.getJSONObject(waypoints.length() - 1).optString("label");

		JSONArray shape = route.getJSONArray("shape");
		for (int i = 0; i < shape.length(); i++) {
			String[] point = shape.getString(i).split(",");
			_overview_polyline.add(new Latlng(Double.parseDouble(point[0]), Double
					.parseDouble(point[1])));
		}

		JSONArray legs = route.getJSONArray("leg");
		for (int i = 0; i < legs.length(); i++) {
			JSONObject json = legs.getJSONObject(i);
			Leg leg = new Leg();
			leg._distanString = String.format(Locale.US, "%.1f km", json.getInt("length") / 1000.0);
			leg._durationString = Math.max(1, Math.round(json.getInt("travelTime") / 60.0))
					+ " min";
			JSONArray maneuvers = json.getJSONArray("maneuver");
			for (int j = 0; j < maneuvers.length(); j++)
				leg._instructions.add(maneuvers.getJSONObject(j).getString("instruction"));
			_legList.add(leg);
		}
	}
}
