package idv.xunqun.navier.content;

import java.io.Serializable;

/**
 * A position in degrees, with an optional name, that can be passed between screens.
 */
public class Latlng implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double mLat;
	private final double mLng;
	private String mName;

	public Latlng(double lat, double lng) {
		mLat = lat;
		mLng = lng;
	}

	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
