/*
 * Reads and writes the app's settings in the default shared preferences, each with its own key and
 * default. Setters use apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a getter called straight after a setter already sees the new value.
 */
package idv.xunqun.navier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class PreferencesHandler {

	/**
	 * DirectionTask turns bicycle into "bicycling", pedestrian into "walking" and anything else
	 * into "driving". HereMapDirectionTask sends "fastest;car" for fastest and "fastest;" plus the
	 * value itself for the other two.
	 */
	public static final String VALUE_OF_PREF_ROUTE_TYPE_FASTEST = "fastest";
	public static final String VALUE_OF_PREF_ROUTE_TYPE_BICYCLE = "bicycle";
	public static final String VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN = "pedestrian";
	/** The route types, in the order of R.array.route_types. */
	public static final String[] ROUTE_TYPES = { VALUE_OF_PREF_ROUTE_TYPE_FASTEST,
			VALUE_OF_PREF_ROUTE_TYPE_BICYCLE, VALUE_OF_PREF_ROUTE_TYPE_PEDESTRIAN };

	/**
	 * These strings are the stored keys, so renaming one leaves values saved under the old key
	 * unread.
	 */
	static final String PREF_SHOWMAPINTRO = "PREF_SHOWMAPINTRO";
	static final String PREF_LATEST_LAT = "PREF_LATEST_LAT";
	static final String PREF_LATEST_LNG = "PREF_LATEST_LNG";
	static final String PREF_TRANS_TYPE = "PREF_TRANS_TYPE";
	static final String PREF_ACCOUNT = "PREF_ACCOUNT";
	static final String PREF_SYNC = "PREF_SYNC";

	/**
	 * Used only to load the default account string.
	 */
	private final Context mContext;
	private final SharedPreferences mPrefs;

	public PreferencesHandler(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getPREF_SHOWMAPINTRO() {
		// Defaults to true, so the intro shows until it is set to false.
		return mPrefs.getBoolean(PREF_SHOWMAPINTRO, true);
	}

	public void setPREF_SHOWMAPINTRO(boolean show) {
		mPrefs.edit().putBoolean(PREF_SHOWMAPINTRO, show).apply();
	}

	public float getPREF_LATEST_LAT() {
		// Gives 0 when nothing is stored, which reads the same as a stored 0. A float keeps about
		// seven significant digits; near 121 degrees that is steps of about 8e-6 degrees.
		return mPrefs.getFloat(PREF_LATEST_LAT, 0f);
	}

	public void setPREF_LATEST_LAT(float lat) {
		mPrefs.edit().putFloat(PREF_LATEST_LAT, lat).apply();
	}

	public float getPREF_LATEST_LNG() {
		return mPrefs.getFloat(PREF_LATEST_LNG, 0f);
	}

	public void setPREF_LATEST_LNG(float lng) {
		mPrefs.edit().putFloat(PREF_LATEST_LNG, lng).apply();
	}

	public String getPREF_TRANS_TYPE() {
		// The stored value is not checked against ROUTE_TYPES. PlanListFragment shows an unknown
		// value as index 0.
		return mPrefs.getString(PREF_TRANS_TYPE, VALUE_OF_PREF_ROUTE_TYPE_FASTEST);
	}

	public void setPREF_TRANS_TYPE(String type) {
		mPrefs.edit().putString(PREF_TRANS_TYPE, type).apply();
	}

	/** The signed-in account, or R.string.PREF_ACCOUNT_DEFAULT when there is none. */
	public String getPREF_ACCOUNT() {
		return mPrefs.getString(PREF_ACCOUNT, mContext.getString(R.string.PREF_ACCOUNT_DEFAULT));
	}

	public boolean getPREF_SYNC() {
		// Defaults to true when the key has never been written.
		return mPrefs.getBoolean(PREF_SYNC, true);
	}
}
