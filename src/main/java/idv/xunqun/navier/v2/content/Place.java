package idv.xunqun.navier.v2.content;

import com.google.android.gms.maps.model.Marker;

/**
 * A place found, chosen or planned, with its marker on the map and, once stored, its row.
 */
public class Place {

	public String name;
	public String address;
	public String description;
	public double latitude;
	public double longitude;
	/** Whether the place already has a row in myplaces. */
	public boolean isStroed;
	public Marker marker;
	/** The length of the route leg that ends here, as the directions reply gives it. */
	public String legDistance;
	public double timestamp;
	public String fingerprint;
	public long id;
}
