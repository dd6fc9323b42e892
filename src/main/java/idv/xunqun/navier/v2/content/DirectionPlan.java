package idv.xunqun.navier.v2.content;

import idv.xunqun.navier.content.Latlng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stops of a planned trip, as the navigation screen takes them.
 */
public class DirectionPlan {

	/** The stops as a JSON array of {"lat", "lng"}. */
	public static String wayPointToJsonString(ArrayList<Latlng> wayPoints) throws JSONException {
		JSONArray array = new JSONArray();
		for (Latlng point : wayPoints)
			array.put(new JSONObject().put("lat", point.getLat()).put("lng", point.getLng()));
		return array.toString();
	}
}
